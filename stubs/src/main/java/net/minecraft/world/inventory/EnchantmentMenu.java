// Stand-in for Minecraft's EnchantmentMenu: the enchanting table's three offers and enchanting with lapis and levels.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantmentMenu {
    // Not final: the mod's mixin shadows it as a plain field. Slot 0 is the item, slot 1 the lapis.
    private Container enchantSlots;
    private final Player player;
    private final int bookshelves;
    private final Random random = new Random();
    private long enchantmentSeed = random.nextLong();
    public final int[] costs = new int[3];

    /** A table with the given number of bookshelves around it (vanilla counts up to 15). */
    public EnchantmentMenu(Player player, int bookshelves) {
        this.player = player;
        this.bookshelves = bookshelves;
        SimpleContainer slots = new SimpleContainer(2);
        slots.addListener(this::slotsChanged);
        this.enchantSlots = slots;
    }

    public void setItem(int slot, ItemStack stack) {
        enchantSlots.setItem(slot, stack);
    }

    public ItemStack getItem(int slot) {
        return enchantSlots.getItem(slot);
    }

    /** Recomputes the three offers' levels for the item in slot 0. */
    public void slotsChanged(Container container) {
        ItemStack item = container.getItem(0);
        Random costRandom = new Random(enchantmentSeed);
        for (int slot = 0; slot < 3; slot++) {
            costs[slot] = item.isEmpty() || item.isEnchanted() ? 0
                    : EnchantmentHelper.getEnchantmentCost(costRandom, slot, bookshelves, item);
            if (costs[slot] < slot + 1) {
                costs[slot] = 0;
            }
        }
    }

    /**
     * The enchantments offer {@code id} (0..2) gives: picked by weight from #minecraft:in_enchanting_table for its
     * level. (A caller that wants a table offering given enchantments overrides this.)
     */
    public List<EnchantmentInstance> getEnchantmentList(ItemStack stack, int id, int level) {
        Registry<Enchantment> registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Random pickRandom = new Random(enchantmentSeed + id);
        List<EnchantmentInstance> list = EnchantmentHelper.selectEnchantment(pickRandom, stack, level,
                registry.listElements().filter(holder -> holder.is(EnchantmentTags.IN_ENCHANTING_TABLE))
                        .map(holder -> (Holder<Enchantment>) holder));
        if (stack.is(Items.BOOK) && list.size() > 1) {
            list.remove(pickRandom.nextInt(list.size()));
        }
        return list;
    }

    /**
     * Enchants the item with offer {@code id}: needs id+1 lapis and the offer's level (creative players need
     * neither); takes id+1 lapis and id+1 levels. A book becomes an enchanted book. Returns whether it enchanted.
     */
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length) {
            return false;
        }
        ItemStack item = enchantSlots.getItem(0);
        ItemStack lapis = enchantSlots.getItem(1);
        int lapisNeeded = id + 1;
        boolean creative = player.hasInfiniteMaterials();
        if (item.isEmpty() || costs[id] <= 0
                || !creative && (lapis.getCount() < lapisNeeded || !lapis.is(Items.LAPIS_LAZULI)
                || player.experienceLevel < lapisNeeded || player.experienceLevel < costs[id])) {
            return false;
        }
        List<EnchantmentInstance> enchantments = getEnchantmentList(item, id, costs[id]);
        if (enchantments.isEmpty()) {
            return false;
        }
        ItemStack result = item.is(Items.BOOK) ? new ItemStack(Items.ENCHANTED_BOOK, item.getCount()) : item;
        for (EnchantmentInstance instance : enchantments) {
            EnchantmentHelper.updateEnchantments(result, mutable -> mutable.upgrade(instance.enchantment(), instance.level()));
        }
        if (!creative) {
            player.giveExperienceLevels(-lapisNeeded);
            lapis.shrink(lapisNeeded);
            enchantSlots.setItem(1, lapis.isEmpty() ? ItemStack.EMPTY : lapis);
        }
        enchantSlots.setItem(0, result);
        enchantmentSeed = random.nextLong();
        slotsChanged(enchantSlots);
        return true;
    }
}
