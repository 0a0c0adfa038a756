// Stand-in for Minecraft's ItemAttributeModifiers component: attribute bonuses an item gives in a slot.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

/** Each entry adds {@code amount} to the attribute (by id, e.g. minecraft:attack_damage) while the item is in {@code slot}. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Identifier attribute, double amount, EquipmentSlot slot) {
    }

    public double total(Identifier attribute, EquipmentSlot slot) {
        return modifiers.stream().filter(e -> e.attribute().equals(attribute) && e.slot() == slot)
                .mapToDouble(Entry::amount).sum();
    }
}
