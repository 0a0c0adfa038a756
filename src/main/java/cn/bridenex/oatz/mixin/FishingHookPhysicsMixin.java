/*
 * Changes a fishing hook's behavior when WseeMod.getFlyingHookLevel reports a level above zero for
 * it. In that case gravity is removed, collision tracing also hits block outline shapes, and the
 * allowed distance to the player comes from WseeMod.flyingHookMaxDistance. At level zero or below,
 * all three hooks fall through to the vanilla behavior.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.WseeMod;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
public abstract class FishingHookPhysicsMixin {
    @Inject(method = "getDefaultGravity", at = @At("HEAD"), cancellable = true)
    private void wsee$removeFlyingHookGravity(CallbackInfoReturnable<Double> cir) {
        FishingHook hook = (FishingHook) (Object) this;
        if (WseeMod.getFlyingHookLevel(hook) > 0) {
            // Zero gravity lets the hook fly in a straight line instead of dropping.
            cir.setReturnValue(0.0);
        }
    }

    /**
     * ClipContext.Block.OUTLINE traces against a block's outline shape instead of its collision
     * shape, so a hook can also hit blocks that have little or no collision box.
     */
    @Redirect(method = "checkCollision", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/projectile/ProjectileUtil;getHitResultOnMoveVector(Lnet/minecraft/world/entity/Entity;Ljava/util/function/Predicate;)Lnet/minecraft/world/phys/HitResult;"))
    private HitResult wsee$includeBlockSidesAndOutlines(Entity projectile, Predicate<Entity> canHitEntity) {
        if (projectile instanceof FishingHook hook && WseeMod.getFlyingHookLevel(hook) > 0) {
            return ProjectileUtil.getHitResultOnMoveVector(projectile, canHitEntity, ClipContext.Block.OUTLINE);
        }
        // Makes the same two-argument call the original code made, so hooks without the level
        // behave as in vanilla.
        return ProjectileUtil.getHitResultOnMoveVector(projectile, canHitEntity);
    }

    @Inject(method = "shouldStopFishing", at = @At("HEAD"), cancellable = true)
    private void wsee$useFlyingHookRange(Player player, CallbackInfoReturnable<Boolean> cir) {
        FishingHook hook = (FishingHook) (Object) this;
        int level = WseeMod.getFlyingHookLevel(hook);
        if (level <= 0) {
            return;
        }

        // A fishing rod in either hand counts, but only the vanilla fishing rod item matches.
        boolean holdsRod = player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD);
        int maxDistance = WseeMod.flyingHookMaxDistance(level);
        // Compares squared distances, so no square root is needed; a max distance of 32 allows a
        // squared distance up to 1024. The cast to double keeps the square from overflowing int.
        if (player.canInteractWithLevel() && holdsRod && hook.distanceToSqr(player) <= (double) maxDistance * maxDistance) {
            cir.setReturnValue(false);
        } else {
            // The hook is discarded here before true is returned, so the caller sees a stopped
            // line whose hook is already removed.
            hook.discard();
            cir.setReturnValue(true);
        }
    }
}
