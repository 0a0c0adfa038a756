/*
 * Gives fishing hooks flying-hook state, phase and cast hand, stored in data attachments. Tick,
 * retrieve and removal are routed to WseeMod while the phase is not inactive. Server removal and
 * client removal are both wrapped in begin and end steps. These keep the owner pointing at a newer
 * active hook when an older hook is removed. A depth counter makes nested removal calls act only
 * at the outermost level.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.WseeMod;
import cn.bridenex.oatz.access.FlyingHookAccess;
import cn.bridenex.oatz.movement.FlyingHookCycle;
import cn.bridenex.oatz.registry.MovementAttachments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
public abstract class FlyingHookStateMixin implements FlyingHookAccess {
    /**
     * Nesting count of removal calls on this hook; only the step from 0 to 1 records state and
     * only the step from 1 to 0 restores it.
     */
    @Unique
    private int wsee$removalDepth;

    @Unique
    private Player wsee$removalOwner;

    /**
     * The owner's current active hook at the start of removal, kept only when it is a different
     * hook from this one.
     */
    @Unique
    private FishingHook wsee$newerHook;

    @Override
    public byte wsee$getPhase() {
        return ((FishingHook) (Object) this).getData(MovementAttachments.HOOK_PHASE);
    }

    @Override
    public void wsee$setPhase(byte phase) {
        ((FishingHook) (Object) this).setData(MovementAttachments.HOOK_PHASE, phase);
    }

    @Override
    public boolean wsee$isOffhand() {
        return ((FishingHook) (Object) this).getData(MovementAttachments.HOOK_OFFHAND);
    }

    @Override
    public void wsee$setOffhand(boolean offhand) {
        ((FishingHook) (Object) this).setData(MovementAttachments.HOOK_OFFHAND, offhand);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void wsee$tickFlyingHook(CallbackInfo info) {
        FishingHook hook = (FishingHook) (Object) this;
        // Vanilla tick is cancelled only when WseeMod reports it handled the tick; otherwise
        // vanilla tick still runs in an active phase.
        if (wsee$getPhase() != FlyingHookCycle.INACTIVE && WseeMod.tickFlyingHookEntity(hook)) {
            info.cancel();
        }
    }

    @Inject(method = "retrieve", at = @At("HEAD"), cancellable = true)
    private void wsee$retrieveFlyingHook(ItemStack rod, CallbackInfoReturnable<Integer> callback) {
        if (wsee$getPhase() != FlyingHookCycle.INACTIVE) {
            // Setting the return value cancels vanilla retrieve, so the rod's result comes
            // entirely from WseeMod.
            callback.setReturnValue(WseeMod.retrieveFlyingHook((FishingHook) (Object) this, rod));
        }
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void wsee$clearFlyingHook(Entity.RemovalReason reason, CallbackInfo info) {
        // The newer hook is captured before WseeMod and vanilla removal run, since either may
        // reset owner.fishing.
        wsee$beginRemoval();
        WseeMod.removeFlyingHook((FishingHook) (Object) this);
    }

    @Inject(method = "remove", at = @At("TAIL"))
    private void wsee$preserveNewCast(Entity.RemovalReason reason, CallbackInfo info) {
        wsee$endRemoval();
    }

    @Inject(method = "onClientRemoval", at = @At("HEAD"))
    private void wsee$clearClientFlyingHook(CallbackInfo info) {
        wsee$beginRemoval();
        WseeMod.removeFlyingHook((FishingHook) (Object) this);
    }

    @Inject(method = "onClientRemoval", at = @At("TAIL"))
    private void wsee$preserveNewClientCast(CallbackInfo info) {
        wsee$endRemoval();
    }

    // Remembers a newer active hook of the same owner so that removing this one does not drop it.
    @Unique
    private void wsee$beginRemoval() {
        // Example: if remove runs inside onClientRemoval, the inner call sees depth 1, raises it
        // to 2 and returns without overwriting the saved hook.
        if (wsee$removalDepth++ != 0) {
            return;
        }
        FishingHook hook = (FishingHook) (Object) this;
        Player owner = hook.getPlayerOwner();
        FishingHook current = owner == null ? null : owner.fishing;
        if (current != null && current != hook && ((FlyingHookAccess) current).wsee$getPhase() != FlyingHookCycle.INACTIVE) {
            wsee$removalOwner = owner;
            wsee$newerHook = current;
        }
    }

    @Unique
    private void wsee$endRemoval() {
        // Only the outermost end restores; inner ends just lower the depth.
        if (--wsee$removalDepth != 0) {
            return;
        }
        Player owner = wsee$removalOwner;
        FishingHook newer = wsee$newerHook;
        wsee$removalOwner = null;
        wsee$newerHook = null;
        FishingHook removed = (FishingHook) (Object) this;
        // Restores only if the newer hook is still alive, has the same owner and level, and is
        // still active. The owner's slot must also be empty or still point at the removed hook, so
        // a hook set there in the meantime is never replaced.
        if (owner != null
                && newer != null
                && newer.isAlive()
                && newer.getPlayerOwner() == owner
                && newer.level() == owner.level()
                && ((FlyingHookAccess) newer).wsee$getPhase() != FlyingHookCycle.INACTIVE
                && (owner.fishing == null || owner.fishing == removed)) {
            owner.fishing = newer;
        }
    }
}
