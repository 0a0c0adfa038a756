// Stand-in for Minecraft's EnchantmentHelper: reading and changing enchantments, books and the table's picks.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.random.RandomGenerator;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }

    /** The enchantments an anvil or a grindstone sees: the stored ones of a book, else the item's own. */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY);
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = componentType(stack);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(mutable);
        ItemEnchantments result = mutable.toImmutable();
        stack.set(type, result);
        return result;
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(componentType(stack), enchantments);
    }

    public static boolean hasAnyEnchantments(ItemStack stack) {
        return !stack.getEnchantments().isEmpty()
                || !stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemStack createBook(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        updateEnchantments(book, stored -> stored.upgrade(instance.enchantment(), instance.level()));
        return book;
    }

    /**
     * The melee damage after the weapon's damage enchantments: Sharpness adds 0.5 per level plus 0.5
     * (the other vanilla damage effects are not modelled by the host).
     */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        // The level, target and source go unused, so Smite against an undead target adds nothing
        // here; vanilla runs the damage effect of each enchantment on the weapon with that target
        // and source in its context.
        for (var entry : weapon.getEnchantments().entrySet()) {
            if (entry.getKey().is(Enchantments.SHARPNESS)) {
                damage += 0.5F * entry.getValue() + 0.5F;
            }
        }
        return damage;
    }

    /** The level an enchanting table slot offers (slot 0..2), from the number of bookshelves, as vanilla picks it. */
    public static int getEnchantmentCost(RandomGenerator random, int slot, int bookshelves, ItemStack stack) {
        if (!stack.has(DataComponents.ENCHANTABLE)) {
            return 0;
        }
        bookshelves = Math.min(bookshelves, 15);
        int base = random.nextInt(8) + 1 + (bookshelves >> 1) + random.nextInt(bookshelves + 1);
        if (slot == 0) {
            return Math.max(base / 3, 1);
        }
        return slot == 1 ? base * 2 / 3 + 1 : Math.max(base, bookshelves * 2);
    }

    /** The enchantments the table puts on the item for the level, picked by weight as vanilla does. */
    public static List<EnchantmentInstance> selectEnchantment(RandomGenerator random, ItemStack stack, int level,
                                                              Stream<Holder<Enchantment>> possible) {
        List<EnchantmentInstance> picked = new ArrayList<>();
        Integer enchantability = stack.get(DataComponents.ENCHANTABLE);
        if (enchantability == null || enchantability <= 0) {
            return picked;
        }
        level += 1 + random.nextInt(enchantability / 4 + 1) + random.nextInt(enchantability / 4 + 1);
        float spread = (random.nextFloat() + random.nextFloat() - 1.0F) * 0.15F;
        level = Math.max(1, Math.round(level + level * spread));
        List<EnchantmentInstance> available = getAvailableEnchantmentResults(level, stack, possible);
        if (available.isEmpty()) {
            return picked;
        }
        picked.add(pickWeighted(random, available));
        while (random.nextInt(50) <= level) {
            EnchantmentInstance last = picked.get(picked.size() - 1);
            available.removeIf(candidate -> !Enchantment.areCompatible(last.enchantment(), candidate.enchantment()));
            if (available.isEmpty()) {
                break;
            }
            picked.add(pickWeighted(random, available));
            level /= 2;
        }
        return picked;
    }

    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int level, ItemStack stack,
                                                                           Stream<Holder<Enchantment>> possible) {
        List<EnchantmentInstance> results = new ArrayList<>();
        boolean book = stack.is(Items.BOOK);
        possible.filter(holder -> book || holder.value().isPrimaryItem(stack)).forEach(holder -> {
            Enchantment enchantment = holder.value();
            for (int candidate = enchantment.getMaxLevel(); candidate >= enchantment.getMinLevel(); candidate--) {
                if (level >= enchantment.getMinCost(candidate) && level <= enchantment.getMaxCost(candidate)) {
                    results.add(new EnchantmentInstance(holder, candidate));
                    break;
                }
            }
        });
        return results;
    }

    private static EnchantmentInstance pickWeighted(RandomGenerator random, List<EnchantmentInstance> candidates) {
        int total = candidates.stream().mapToInt(c -> c.enchantment().value().getWeight()).sum();
        int roll = total <= 0 ? 0 : random.nextInt(total);
        for (EnchantmentInstance candidate : candidates) {
            roll -= candidate.enchantment().value().getWeight();
            if (roll < 0) {
                return candidate;
            }
        }
        return candidates.get(0);
    }
}
