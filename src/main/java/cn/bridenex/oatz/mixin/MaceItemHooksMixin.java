/*
 * Runs before a mace computes its bonus attack damage, and passes the damage source's direct
 * entity, the target and the source to WseeMod.captureFallingStarAttack. The hook only observes,
 * and the bonus is computed unchanged afterward.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.WseeMod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.MaceItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MaceItem.class)
public abstract class MaceItemHooksMixin {
    @Inject(method = "getAttackDamageBonus", at = @At("HEAD"))
    private void wsee$captureFallDistance(Entity target, float baseDamage, DamageSource source,
                                          CallbackInfoReturnable<Float> cir) {
        // The direct entity is the one that physically delivered the hit, which can differ from
        // the source's causing entity.
        WseeMod.captureFallingStarAttack(source.getDirectEntity(), target, source);
    }
}
