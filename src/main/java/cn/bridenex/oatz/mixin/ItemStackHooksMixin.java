/*
 * Posts item-use events from ItemStack. A Stop event is sent at the start of releaseUsing with the
 * remaining use time, and a Finish event is sent after finishUsingItem, which may swap the stack
 * that is returned. The Stop event cannot prevent releaseUsing from running.
 */
package cn.bridenex.oatz.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackHooksMixin {
    @Inject(method = "releaseUsing", at = @At("HEAD"))
    private void wsee$release(Level level, LivingEntity entity, int remainingUseTime, CallbackInfo ci) {
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(entity, (ItemStack) (Object) this, remainingUseTime));
    }

    @Inject(method = "finishUsingItem", at = @At("RETURN"), cancellable = true)
    private void wsee$finish(Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        // The event is built with the stack that finishUsingItem produced, which may differ from
        // this stack.
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(entity, cir.getReturnValue());
        NeoForge.EVENT_BUS.post(event);
        // Whatever stack listeners left as the result becomes the method's return value. Setting a
        // return value is only allowed because the injector is marked cancellable.
        cir.setReturnValue(event.getResultStack());
    }
}
