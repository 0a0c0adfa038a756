/*
 * Decides which of this mod's enchantments may sit on which items. Each enchantment id maps to one
 * or more equipment kinds. A kind is checked against a stack by exact item, by item tag or by item
 * class, and the chest and foot kinds also accept anything whose equippable component targets that
 * slot. The public overload applies these checks to a real stack; the package-level overload takes
 * the kind test as a predicate, so the id-to-kind table can be evaluated without an ItemStack.
 */
package cn.bridenex.oatz.enchantment;

import cn.bridenex.oatz.registry.ModEnchantments;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.equipment.Equippable;

public final class EquipmentRules {
    /**
     * Equipment categories used by the id table; matches defines how each one is recognised on a
     * stack.
     */
    enum Kind {
        SHIELD,
        BOW,
        CROSSBOW,
        SWORD,
        AXE,
        SPEAR,
        TRIDENT,
        MACE,
        HEAD_ARMOR,
        CHEST_ARMOR,
        LEG_ARMOR,
        FOOT_ARMOR,
        FISHING_ROD,
        PICKAXE,
        MELEE_WEAPON_ENCHANTABLE
    }

    private EquipmentRules() {
    }

    public static boolean isValidEnchantmentItem(ItemStack stack, Identifier id) {
        // An empty stack carries nothing, so no enchantment is valid on it.
        if (stack.isEmpty()) {
            return false;
        }
        return isValidEnchantmentItem(id, kind -> matches(stack, kind));
    }

    /**
     * Ids are compared in order and the first match decides; an id not listed here, from any
     * namespace, is never valid. Where an id names several kinds, the stack only has to match one
     * of them, and the || chain stops at the first success.
     */
    static boolean isValidEnchantmentItem(Identifier id, Predicate<Kind> matches) {
        if (id.equals(ModEnchantments.SHIELD_BASH_ID)) {
            return matches.test(Kind.SHIELD);
        }
        if (id.equals(ModEnchantments.DEFLECT_ID)) {
            return matches.test(Kind.SHIELD);
        }
        if (id.equals(ModEnchantments.EXPANSION_ID)
                || id.equals(ModEnchantments.EXPLOSIVE_ARROW_ID)
                || id.equals(ModEnchantments.TRACKING_ID)) {
            return matches.test(Kind.BOW) || matches.test(Kind.CROSSBOW);
        }
        if (id.equals(ModEnchantments.CLUSTER_ID)
                || id.equals(ModEnchantments.ARMOR_PIERCING_ID)) {
            return matches.test(Kind.CROSSBOW);
        }
        if (id.equals(ModEnchantments.BLEEDING_ID)) {
            return matches.test(Kind.SPEAR);
        }
        if (id.equals(ModEnchantments.FROSTBITE_ID)) {
            return matches.test(Kind.SWORD) || matches.test(Kind.SPEAR);
        }
        if (id.equals(ModEnchantments.LONG_EDGE_ID)) {
            return matches.test(Kind.SPEAR);
        }
        if (id.equals(ModEnchantments.SURGE_ID)) {
            return matches.test(Kind.TRIDENT);
        }
        if (id.equals(ModEnchantments.TETHER_ID)
                || id.equals(ModEnchantments.REBOUND_ID)
                || id.equals(ModEnchantments.HYDROSHOCK_ID)) {
            return matches.test(Kind.TRIDENT);
        }
        if (id.equals(ModEnchantments.OVERCHARGE_ID)) {
            return matches.test(Kind.BOW);
        }
        if (id.equals(ModEnchantments.COMBO_STRIKE_ID)) {
            return matches.test(Kind.SWORD);
        }
        if (id.equals(ModEnchantments.ARROW_RAIN_ID)) {
            return matches.test(Kind.BOW);
        }
        if (id.equals(ModEnchantments.BATTLE_MOMENTUM_ID)) {
            // Accepts any item in the melee weapon enchantable tag, plus spears, axes, tridents
            // and maces even when they fall outside that tag.
            return matches.test(Kind.MELEE_WEAPON_ENCHANTABLE)
                    || matches.test(Kind.SPEAR)
                    || matches.test(Kind.AXE)
                    || matches.test(Kind.TRIDENT)
                    || matches.test(Kind.MACE);
        }
        if (id.equals(ModEnchantments.FORCED_MARCH_ID)) {
            return matches.test(Kind.FOOT_ARMOR);
        }
        if (id.equals(ModEnchantments.CLARITY_ID)) {
            return matches.test(Kind.HEAD_ARMOR);
        }
        if (id.equals(ModEnchantments.EXECUTION_ID)) {
            return matches.test(Kind.AXE);
        }
        if (id.equals(ModEnchantments.FALLING_STAR_ID)) {
            return matches.test(Kind.MACE);
        }
        if (id.equals(ModEnchantments.SHOCK_RING_ID)) {
            return matches.test(Kind.MACE);
        }
        if (id.equals(ModEnchantments.REFINING_ID)) {
            return matches.test(Kind.PICKAXE);
        }
        if (id.equals(ModEnchantments.FOUNDATION_ID)) {
            return matches.test(Kind.LEG_ARMOR);
        }
        if (id.equals(ModEnchantments.AIR_FORCE_ID)) {
            return matches.test(Kind.FISHING_ROD);
        }
        if (id.equals(ModEnchantments.FLYING_HOOK_ID)) {
            return matches.test(Kind.FISHING_ROD);
        }
        if (id.equals(ModEnchantments.DOUBLE_JUMP_ID)) {
            return matches.test(Kind.FOOT_ARMOR);
        }
        if (id.equals(ModEnchantments.SHIELD_ID)
                || id.equals(ModEnchantments.HOLY_LIGHT_ID)) {
            return matches.test(Kind.CHEST_ARMOR);
        }
        if (id.equals(ModEnchantments.SWORD_AURA_ID)) {
            return matches.test(Kind.SWORD);
        }
        return false;
    }

    /**
     * The switch has an arm for every Kind and no default, so a new kind needs an arm here before
     * the switch compiles. Bow, crossbow and mace use instanceof, so subclasses count too, while
     * shield, trident and fishing rod match only those exact vanilla items.
     */
    private static boolean matches(ItemStack stack, Kind kind) {
        return switch (kind) {
            case SHIELD -> stack.is(Items.SHIELD);
            case BOW -> stack.getItem() instanceof BowItem;
            case CROSSBOW -> stack.getItem() instanceof CrossbowItem;
            case SWORD -> stack.is(ItemTags.SWORDS);
            case AXE -> stack.is(ItemTags.AXES);
            case SPEAR -> stack.is(ItemTags.SPEARS);
            case TRIDENT -> stack.is(Items.TRIDENT);
            case MACE -> stack.getItem() instanceof MaceItem;
            case HEAD_ARMOR -> stack.is(ItemTags.HEAD_ARMOR);
            case CHEST_ARMOR -> isChestEquipment(stack);
            case LEG_ARMOR -> stack.is(ItemTags.LEG_ARMOR);
            case FOOT_ARMOR -> isFootEquipment(stack);
            case FISHING_ROD -> stack.is(Items.FISHING_ROD);
            case PICKAXE -> stack.is(ItemTags.PICKAXES);
            case MELEE_WEAPON_ENCHANTABLE -> stack.is(ItemTags.MELEE_WEAPON_ENCHANTABLE);
        };
    }

    /**
     * The chest armor tag is tried first; failing that, an item whose equippable component targets
     * the chest slot still qualifies, and a stack with no such component does not.
     */
    private static boolean isChestEquipment(ItemStack stack) {
        if (stack.is(ItemTags.CHEST_ARMOR)) {
            return true;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == EquipmentSlot.CHEST;
    }

    /**
     * Same two-step test as the chest check, applied to the feet slot; unlike the chest check it
     * is public.
     */
    public static boolean isFootEquipment(ItemStack stack) {
        if (stack.is(ItemTags.FOOT_ARMOR)) {
            return true;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == EquipmentSlot.FEET;
    }
}
