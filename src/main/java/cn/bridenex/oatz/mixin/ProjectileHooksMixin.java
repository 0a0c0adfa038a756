/*
 * Posts an EntityTickEvent.Pre at the start of every projectile tick. Before each hit is processed
 * it also posts a ProjectileImpactEvent, and if that event is canceled, onHit is stopped entirely.
 */
package cn.bridenex.oatz.mixin;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public abstract class ProjectileHooksMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void wsee$tick(CallbackInfo ci) {
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre((Projectile) (Object) this));
    }

    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void wsee$impact(HitResult hitResult, CallbackInfo ci) {
        ProjectileImpactEvent event = new ProjectileImpactEvent((Projectile) (Object) this, hitResult);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            // Cancelling at the head returns from onHit before any of its body runs, so no block
            // or entity hit handling in that method takes place.
            ci.cancel();
        }
    }
}
