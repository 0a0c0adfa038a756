/*
 * Before a fishing rod's use runs on the server, records the hand doing the casting whenever the
 * player has no hook out, so the next cast can be linked to that hand.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.WseeMod;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingRodItem.class)
public abstract class FishingRodUseMixin {
    @Inject(method = "use", at = @At("HEAD"))
    private void wsee$rememberCastingHand(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Skipped on the client and whenever a hook already exists, because use then pulls the
        // line in rather than casting.
        if (!level.isClientSide() && player.fishing == null) {
            WseeMod.prepareFlyingHookCast(player, hand);
        }
    }
}
