/*
 * Keeps ladder and vine handling from flattening a player's flying-hook pull or double jump. While
 * a hook pulls a climbing player, the climb handler is skipped and the movement passes through
 * unchanged. The climbing speed limit used during friction movement is also replaced by the
 * player's own vertical velocity. With double jump, that limit is only raised to the current
 * upward speed, never lowered.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.WseeMod;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ClimbingMovementMixin {
    @Inject(method = "handleOnClimbable", at = @At("HEAD"), cancellable = true)
    private void wsee$preserveFlyingHookVelocity(Vec3 movement, CallbackInfoReturnable<Vec3> callback) {
        if ((Object) this instanceof Player player
                && player.onClimbable()
                && WseeMod.isFlyingHookPulling(player)) {
            // Returning early skips the rest of the climb handler, so the fall distance is reset
            // here for the player held by the hook.
            player.resetFallDistance();
            callback.setReturnValue(movement);
        }
    }

    /**
     * require and allow both set to 1 make the injection fail at load unless exactly one 0.2
     * constant is matched in the target method.
     */
    @ModifyConstant(method = "handleRelativeFrictionAndCalculateMovement",
            constant = @Constant(doubleValue = 0.2),
            require = 1,
            allow = 1)
    private double wsee$preserveDoubleJumpAscent(double climbingSpeed) {
        if ((Object) this instanceof Player player && player.onClimbable()) {
            if (WseeMod.isFlyingHookPulling(player)) {
                return player.getDeltaMovement().y;
            }
            // Example: climbing with double jump and vertical velocity 0.5 gives max(0.2, 0.5) =
            // 0.5, so the ascent is kept; with 0.1 the usual 0.2 stays.
            if (WseeMod.hasDoubleJump(player)) {
                return Math.max(climbingSpeed, player.getDeltaMovement().y);
            }
        }
        return climbingSpeed;
    }
}
