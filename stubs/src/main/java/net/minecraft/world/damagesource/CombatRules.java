// Stand-in for Minecraft's CombatRules: damage left after armour and protection.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    public static final float MAX_ARMOR = 20.0F;
    public static final float ARMOR_PROTECTION_DIVIDER = 25.0F;

    private CombatRules() {
    }

    /**
     * The entity and source are ignored here. In the game, enchantments on the source's weapon can
     * also change how well the armour counts, which this stub skips.
     */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor,
                                             float armorToughness) {
        float toughness = 2.0F + armorToughness / 4.0F;
        float effectiveArmor = Math.max(armor * 0.2F, Math.min(armor - damage / toughness, MAX_ARMOR));
        return damage * (1.0F - effectiveArmor / ARMOR_PROTECTION_DIVIDER);
    }

    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        float clamped = Math.max(0.0F, Math.min(protection, 20.0F));
        return damage * (1.0F - clamped / 25.0F);
    }
}
