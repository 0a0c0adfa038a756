/*
 * Keeps this mod's enchantments off items that EquipmentRules rejects, both at the anvil and at
 * the enchanting table. Each handler looks up every id in ModEnchantments.OATZ_ENCHANTMENT_IDS in
 * the player's level registry. It then asks EquipmentRules whether the item may carry that
 * enchantment. A rejected anvil result is blocked outright, while an enchanting-table result only
 * loses the enchantments that do not belong.
 */
package cn.bridenex.oatz.enchantment;

import cn.bridenex.oatz.registry.ModEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;

public final class EnchantmentApplicabilityHandler {
    private EnchantmentApplicabilityHandler() {
    }

    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack output = event.getOutput();
        // Enchanted books are skipped so they can still hold any enchantment; the check applies
        // once a book's enchantment is combined onto real gear.
        if (output.isEmpty() || output.is(Items.ENCHANTED_BOOK)) {
            return;
        }

        Registry<Enchantment> enchantments = event.getPlayer().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (Identifier id : ModEnchantments.OATZ_ENCHANTMENT_IDS) {
            // getOrThrow throws if an id is absent from the enchantment registry, so every listed
            // id must be registered.
            Holder<Enchantment> holder = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
            if (EnchantmentHelper.getEnchantmentsForCrafting(output).getLevel(holder) > 0
                    && !EquipmentRules.isValidEnchantmentItem(output, id)) {
                // One disallowed enchantment voids the whole result: the output is cleared, both
                // costs are zeroed, the event is cancelled and the loop stops.
                event.setOutput(ItemStack.EMPTY);
                event.setXpCost(0);
                event.setMaterialCost(0);
                event.setCanceled(true);
                return;
            }
        }
    }

    public static void onPlayerEnchantItem(PlayerEnchantItemEvent event) {
        ItemStack item = event.getEnchantedItem();
        if (item.isEmpty() || item.is(Items.ENCHANTED_BOOK)) {
            return;
        }

        Registry<Enchantment> enchantments = event.getEntity().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // Rather than cancelling, the enchanting result keeps its valid enchantments; setting a
        // level to 0 drops that entry from the stack.
        EnchantmentHelper.updateEnchantments(item, mutable -> {
            for (Identifier id : ModEnchantments.OATZ_ENCHANTMENT_IDS) {
                Holder<Enchantment> holder = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
                if (mutable.getLevel(holder) > 0 && !EquipmentRules.isValidEnchantmentItem(item, id)) {
                    mutable.set(holder, 0);
                }
            }
        });
    }
}
