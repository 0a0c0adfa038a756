/*
 * Turns the client's use input into a single flying-hook action per press. A latch set on the
 * first handled press cancels further startUseItem calls until the use key is seen released.
 * Release is detected either by the tick check here or through wsee$releaseFlyingHookUse. While
 * the player's hook is in an active phase, the press is sent to the server as a payload naming the
 * hook, its phase and the hand, and vanilla use is cancelled. With no active hook, vanilla use
 * goes ahead so a cast can happen.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.FlyingHookUsePayload;
import cn.bridenex.oatz.WseeMod;
import cn.bridenex.oatz.access.FlyingHookAccess;
import cn.bridenex.oatz.access.FlyingHookInputAccess;
import cn.bridenex.oatz.movement.FlyingHookCycle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class FlyingHookInputMixin implements FlyingHookInputAccess {
    /**
     * True once a press has been handled and until the use key is seen released, or until the
     * player or level is gone.
     */
    @Unique
    private boolean wsee$flyingHookUseConsumed;

    @Override
    public void wsee$releaseFlyingHookUse() {
        wsee$flyingHookUseConsumed = false;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void wsee$releaseUseLatch(CallbackInfo info) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (minecraft.player == null
                || minecraft.level == null
                || !minecraft.options.keyUse.isDown()) {
            wsee$flyingHookUseConsumed = false;
        } else if (minecraft.gui.screen() != null || minecraft.gui.overlay() != null) {
            wsee$flyingHookUseConsumed = true;
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void wsee$useFlyingHookOnce(CallbackInfo info) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null
                || minecraft.gui.overlay() != null) {
            return;
        }

        // The main hand wins when both hands hold a flying hook; hand is null when neither does.
        InteractionHand hand = WseeMod.hasFlyingHook(minecraft.player, minecraft.player.getMainHandItem())
                ? InteractionHand.MAIN_HAND
                : WseeMod.hasFlyingHook(minecraft.player, minecraft.player.getOffhandItem())
                        ? InteractionHand.OFF_HAND
                        : null;
        FishingHook hook = minecraft.player.fishing;
        byte phase = hook == null ? FlyingHookCycle.INACTIVE : ((FlyingHookAccess) hook).wsee$getPhase();
        // An active hook overrides the held-item choice with the hand it was cast from, so the
        // action goes to the rod that owns it.
        if (phase != FlyingHookCycle.INACTIVE) {
            hand = ((FlyingHookAccess) hook).wsee$isOffhand()
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
        }

        // Neither a flying-hook item nor an active hook: vanilla use runs untouched and the latch
        // is left alone.
        if (hand == null && phase == FlyingHookCycle.INACTIVE) {
            return;
        }

        // Repeat calls while the key stays held are cancelled.
        if (wsee$flyingHookUseConsumed) {
            info.cancel();
            return;
        }
        wsee$flyingHookUseConsumed = true;

        // In the inactive phase vanilla use continues, so the latched press casts the hook.
        if (phase != FlyingHookCycle.INACTIVE) {
            if (hand != null) {
                ClientPacketDistributor.sendToServer(
                        new FlyingHookUsePayload(hook.getUUID(), phase, hand == InteractionHand.OFF_HAND)
                );
            }
            info.cancel();
        }
    }
}
