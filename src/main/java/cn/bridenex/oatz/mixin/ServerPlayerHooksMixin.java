/*
 * Wraps ServerPlayer.hurtServer with a LivingIncomingDamageEvent before the damage and a
 * LivingDamageEvent.Post after it, using its own recorded health and canceled flag. The head
 * variable modifier posts the incoming event and stores both fields, the head inject returns false
 * when the flag is set, and the return inject posts the health actually lost. The cancel check
 * depends on the variable modifier having already run at the method head.
 */
package cn.bridenex.oatz.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerHooksMixin {
    /**
     * Player health at the start of the current hurtServer call; at return it is used to measure
     * the health actually lost.
     */
    @Unique
    private float wsee$healthBeforeDamage;
    /**
     * Canceled result of the latest incoming-damage event for this player; it keeps its value
     * until the next hurtServer call overwrites it.
     */
    @Unique
    private boolean wsee$damageCanceled;

    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float wsee$modifyIncomingDamage(float amount, ServerLevel level, DamageSource source,
                                            float originalAmount) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        this.wsee$healthBeforeDamage = player.getHealth();
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(player, source, amount);
        NeoForge.EVENT_BUS.post(event);
        this.wsee$damageCanceled = event.isCanceled();
        // A listener's negative amount becomes 0; for example, -2 gives 0 and 6 stays 6.
        return Math.max(0.0F, event.getAmount());
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void wsee$cancelDamage(ServerLevel level, DamageSource source, float amount,
                                   CallbackInfoReturnable<Boolean> cir) {
        if (this.wsee$damageCanceled) {
            // Returning false ends hurtServer before any damage logic runs, reporting that the hit
            // did not apply.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void wsee$afterDamage(ServerLevel level, DamageSource source, float amount,
                                  CallbackInfoReturnable<Boolean> cir) {
        // Hits that hurtServer reports as not applied produce no post event.
        if (!cir.getReturnValueZ()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) (Object) this;
        // Reports the health lost rather than the requested amount; for example, 20 before and 17
        // after gives 3. If health went up in between, the result clamps to 0.
        float damage = Math.max(0.0F, this.wsee$healthBeforeDamage - player.getHealth());
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(player, source, damage));
    }
}
