// Stand-in for Minecraft's EnchantmentTags: the vanilla enchantment tag keys the host names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Only two of the game's many enchantment tag keys exist here.
 */
public final class EnchantmentTags {
    public static final TagKey<Enchantment> IN_ENCHANTING_TABLE = bind("in_enchanting_table");
    public static final TagKey<Enchantment> CURSE = bind("curse");

    private EnchantmentTags() {
    }

    private static TagKey<Enchantment> bind(String path) {
        return TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(path));
    }
}
