/*
 * Posts an EntityTickEvent.Pre at the start of each LivingEntity tick. It also lets a
 * LivingFallEvent replace the fall distance passed into causeFallDamage, and the rest of that
 * method then works with the new value.
 */
package cn.bridenex.oatz.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityHooksMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void wsee$tick(CallbackInfo ci) {
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre((LivingEntity) (Object) this));
    }

    @ModifyVariable(method = "causeFallDamage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double wsee$modifyFallDistance(double fallDistance, double originalDistance, float baseDamage,
                                           DamageSource source) {
        // The event takes a float, so the double distance is narrowed on the way in and widened on
        // the way back; a value such as 3.25 survives exactly. Only the distance is read here, not
        // whether the event was canceled.
        LivingFallEvent event = new LivingFallEvent((LivingEntity) (Object) this, (float) fallDistance);
        NeoForge.EVENT_BUS.post(event);
        return event.getDistance();
    }
}
