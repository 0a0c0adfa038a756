// Stand-in for Minecraft's Enchantment: a data-driven enchantment definition (items, levels, costs, weight).
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike vanilla's record, which also holds effect components, this carries no effects, so no
 * enchantment changes damage, protection or other behaviour through it.
 */
public final class Enchantment {
    private final Component description;
    private final HolderSet<Item> supportedItems;
    private final Optional<HolderSet<Item>> primaryItems;
    private final int weight;
    private final int maxLevel;
    private final Cost minCost;
    private final Cost maxCost;
    private final int anvilCost;
    /**
     * Vanilla keeps equipment slot groups here; this stub keeps plain strings.
     */
    private final List<String> slots;
    private final HolderSet<Enchantment> exclusiveSet;

    public Enchantment(Component description, HolderSet<Item> supportedItems, Optional<HolderSet<Item>> primaryItems,
                       int weight, int maxLevel, Cost minCost, Cost maxCost, int anvilCost, List<String> slots,
                       HolderSet<Enchantment> exclusiveSet) {
        this.description = description;
        this.supportedItems = supportedItems;
        this.primaryItems = primaryItems;
        this.weight = weight;
        this.maxLevel = maxLevel;
        this.minCost = minCost;
        this.maxCost = maxCost;
        this.anvilCost = anvilCost;
        this.slots = List.copyOf(slots);
        this.exclusiveSet = exclusiveSet;
    }

    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }
    }

    public Component description() {
        return description;
    }

    public HolderSet<Item> getSupportedItems() {
        return supportedItems;
    }

    public HolderSet<Enchantment> exclusiveSet() {
        return exclusiveSet;
    }

    public List<String> slots() {
        return slots;
    }

    public int getWeight() {
        return weight;
    }

    public int getMinLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinCost(int level) {
        return minCost.calculate(level);
    }

    public int getMaxCost(int level) {
        return maxCost.calculate(level);
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    public boolean isSupportedItem(ItemStack stack) {
        return supportedItems.contains(stack.getItemHolder());
    }

    public boolean isPrimaryItem(ItemStack stack) {
        return isSupportedItem(stack) && primaryItems.map(set -> set.contains(stack.getItemHolder())).orElse(true);
    }

    public boolean canEnchant(ItemStack stack) {
        return isSupportedItem(stack);
    }

    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        return !first.equals(second)
                && !first.value().exclusiveSet.contains(second)
                && !second.value().exclusiveSet.contains(first);
    }

    /** The name with its level in roman numerals (none for single-level enchantments); curses are red. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description.copy();
        name.withStyle(enchantment.is(EnchantmentTags.CURSE) ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            String key = "enchantment.level." + level;
            // Vanilla always appends the translatable level key, so a level without a translation
            // shows the raw key. This stub writes roman numerals instead: level 14 gives XIV, and
            // 0 gives "0".
            name.append(" ").append(Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(roman(level)));
        }
        return name;
    }

    private static String roman(int number) {
        if (number <= 0 || number > 3999) {
            return Integer.toString(number);
        }
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                out.append(symbols[i]);
                number -= values[i];
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return "Enchantment " + description.getString();
    }
}
