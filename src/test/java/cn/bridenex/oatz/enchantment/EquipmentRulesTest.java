/*
 * Checks EquipmentRules.isValidEnchantmentItem for each mod enchantment against vanilla items that
 * should and should not accept it. Stacks are built from minecraft-namespace ids through the
 * built-in item registry after a one-time boot. assertFits then requires acceptance for every
 * fitting item and rejection for every other one.
 */
package cn.bridenex.oatz.enchantment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bridenex.oatz.registry.ModEnchantments;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.GameLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EquipmentRulesTest {
    /**
     * Runs once before any test in the class, ahead of every registry lookup made by stack.
     */
    @BeforeAll
    static void loadTags() {
        GameLauncher.boot();
    }

    private static void assertFits(Identifier id, List<String> fitting, List<String> other) {
        for (String item : fitting) {
            // Each failure message pairs the enchantment id with the item, so the broken case is
            // named.
            assertTrue(EquipmentRules.isValidEnchantmentItem(stack(item), id), id + " on " + item);
        }
        for (String item : other) {
            assertFalse(EquipmentRules.isValidEnchantmentItem(stack(item), id), id + " on " + item);
        }
    }

    private static ItemStack stack(String item) {
        // Resolves a bare path under the minecraft namespace, so only vanilla item ids can be
        // passed.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(item)));
    }

    @Test
    void eachEnchantmentFitsOnlyItsItemKinds() {
        assertFits(ModEnchantments.FROSTBITE_ID, List.of("iron_sword", "iron_spear"), List.of("iron_axe", "bow"));
        assertFits(ModEnchantments.BATTLE_MOMENTUM_ID, List.of("iron_sword", "iron_spear", "iron_axe", "trident", "mace"),
                List.of("iron_pickaxe", "bow"));
        assertFits(ModEnchantments.EXPANSION_ID, List.of("bow", "crossbow"), List.of("trident"));
        assertFits(ModEnchantments.CLUSTER_ID, List.of("crossbow"), List.of("bow"));
        assertFits(ModEnchantments.SHIELD_ID, List.of("iron_chestplate", "elytra"), List.of("iron_helmet", "shield"));
        assertFits(ModEnchantments.DOUBLE_JUMP_ID, List.of("leather_boots"), List.of("iron_leggings"));
        assertFits(ModEnchantments.CLARITY_ID, List.of("turtle_helmet"), List.of("iron_boots"));
        assertFits(ModEnchantments.REFINING_ID, List.of("diamond_pickaxe"), List.of("diamond_shovel"));
        assertFits(ModEnchantments.FLYING_HOOK_ID, List.of("fishing_rod"), List.of("stick"));
        assertFits(ModEnchantments.SHIELD_BASH_ID, List.of("shield"), List.of("iron_chestplate"));
        // An id with no known enchantment must fit nothing, not even items that other enchantments
        // accept.
        assertFits(Identifier.fromNamespaceAndPath("wsee", "unknown"), List.of(), List.of("iron_sword", "shield"));
        // The fitting list is empty, so this only checks that the air stack is refused.
        assertFits(ModEnchantments.SWORD_AURA_ID, List.of(), List.of("air"));
    }
}
