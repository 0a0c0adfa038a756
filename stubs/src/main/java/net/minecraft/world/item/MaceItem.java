// Stand-in for Minecraft's MaceItem: a mace whose smash attack gains damage from the fall.
package net.minecraft.world.item;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }

    public static boolean canSmashAttack(LivingEntity attacker) {
        return attacker.fallDistance > 1.5 && !attacker.isFallFlying();
    }

    /** The vanilla smash bonus: 4 per block for the first 3 blocks, 2 per block up to 8, then 1 per block. */
    @Override
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        if (!(source.getDirectEntity() instanceof LivingEntity attacker) || !canSmashAttack(attacker)) {
            return 0.0F;
        }
        double fall = attacker.fallDistance;
        double bonus = fall <= 3.0 ? 4.0 * fall : fall <= 8.0 ? 12.0 + 2.0 * (fall - 3.0) : 22.0 + fall - 8.0;
        return (float) bonus;
    }
}
