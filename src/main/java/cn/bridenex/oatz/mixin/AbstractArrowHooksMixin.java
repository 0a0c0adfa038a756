/*
 * Runs after an arrow has finished its own block-hit handling, and passes the arrow and the block
 * hit result to WseeMod.handleArrowBlockImpact.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.WseeMod;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class AbstractArrowHooksMixin {
    @Inject(method = "onHitBlock", at = @At("TAIL"))
    private void wsee$blockImpact(BlockHitResult hitResult, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not declared as an
        // AbstractArrow, even though at runtime this is the arrow itself.
        WseeMod.handleArrowBlockImpact((AbstractArrow) (Object) this, hitResult);
    }
}
