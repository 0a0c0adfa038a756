// Stand-in for Minecraft's AnvilMenu: combines an item with a book or a second item of its kind.
package net.minecraft.world.inventory;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class AnvilMenu extends ItemCombinerMenu {
    private static final int TOO_EXPENSIVE = 40;

    private int cost;

    public AnvilMenu(Player player) {
        super(player);
    }

    public int getCost() {
        return cost;
    }

    /**
     * Left + right: the right item's (or book's) enchantments are added to a copy of the left one; equal levels
     * go one up, to the enchantment's maximum. An enchantment the left item cannot take, or one that conflicts
     * with the left's, is left out; if none can be added the result is empty. Two damaged items of one kind
     * also pool their durability (plus 12%).
     */
    @Override
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        cost = 0;
        if (left.isEmpty() || right.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            return;
        }
        ItemStack result = left.copy();
        boolean book = right.is(Items.ENCHANTED_BOOK);
        boolean sameItem = right.is(left.getItem());
        if (!book && !sameItem) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            return;
        }
        if (sameItem && result.isDamageableItem() && result.isDamaged()) {
            int max = result.getMaxDamage();
            int remaining = (max - left.getDamageValue()) + (max - right.getDamageValue()) + max * 12 / 100;
            result.setDamageValue(Math.max(0, max - remaining));
            cost += 2;
        }
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(left));
        boolean anyAdded = false;
        boolean anyRefused = false;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : EnchantmentHelper.getEnchantmentsForCrafting(right).entrySet()) {
            Holder<Enchantment> enchantment = entry.getKey();
            int current = enchantments.getLevel(enchantment);
            int level = current == entry.getValue() ? current + 1 : Math.max(current, entry.getValue());
            boolean fits = enchantment.value().canEnchant(left) || left.is(Items.ENCHANTED_BOOK) || player.hasInfiniteMaterials();
            for (Holder<Enchantment> other : enchantments.keySet()) {
                if (!other.equals(enchantment) && !Enchantment.areCompatible(enchantment, other)) {
                    fits = false;
                    cost++;
                }
            }
            if (!fits) {
                anyRefused = true;
                continue;
            }
            anyAdded = true;
            level = Math.min(level, enchantment.value().getMaxLevel());
            enchantments.set(enchantment, level);
            int anvilCost = enchantment.value().getAnvilCost();
            cost += (book ? Math.max(1, anvilCost / 2) : anvilCost) * level;
        }
        if ((anyRefused && !anyAdded) || cost <= 0 || cost >= TOO_EXPENSIVE && !player.hasInfiniteMaterials()) {
            cost = 0;
            resultSlots.setItem(0, ItemStack.EMPTY);
            return;
        }
        EnchantmentHelper.setEnchantments(result, enchantments.toImmutable());
        resultSlots.setItem(0, result);
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return (player.hasInfiniteMaterials() || player.experienceLevel >= cost) && cost > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) {
            player.giveExperienceLevels(-cost);
        }
        inputSlots.setItem(0, ItemStack.EMPTY);
        inputSlots.setItem(1, ItemStack.EMPTY);
        cost = 0;
    }
}
