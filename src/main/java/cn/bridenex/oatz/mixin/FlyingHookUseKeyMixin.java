/*
 * On the client, clears the flying-hook use latch as soon as the use key mapping is set to
 * released, so the next press can act without waiting for the next tick.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.access.FlyingHookInputAccess;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyMapping.class)
public abstract class FlyingHookUseKeyMixin {
    @Inject(method = "setDown", at = @At("HEAD"))
    private void wsee$releaseUse(boolean down, CallbackInfo info) {
        if (!down) {
            Minecraft minecraft = Minecraft.getInstance();
            // The identity check limits this to the use mapping; the null checks cover key events
            // before the client or its options exist.
            if (minecraft != null
                    && minecraft.options != null
                    && (Object) this == minecraft.options.keyUse) {
                ((FlyingHookInputAccess) minecraft).wsee$releaseFlyingHookUse();
            }
        }
    }
}
