/*
 * Runs after the anvil computes its result, posts an AnvilUpdateEvent with the player and the
 * current result item, then writes the event's outcome back into result slot 0. A canceled event
 * or an empty output clears the slot, a different output stack replaces it, and otherwise the slot
 * is left unchanged. The player and the result container are reached through
 * ItemCombinerMenuAccess, which ItemCombinerMenuMixin adds to the parent menu class.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.access.ItemCombinerMenuAccess;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin {
    @Inject(method = "createResult", at = @At("TAIL"))
    private void wsee$validateResult(CallbackInfo ci) {
        // AnvilMenu extends ItemCombinerMenu, so this cast reaches the accessor methods mixed into
        // that parent.
        ItemCombinerMenuAccess menu = (ItemCombinerMenuAccess) this;
        Player player = menu.wsee$getPlayer();
        ResultContainer resultSlots = menu.wsee$getResultSlots();
        ItemStack result = resultSlots.getItem(0);
        AnvilUpdateEvent event = new AnvilUpdateEvent(player, result);
        NeoForge.EVENT_BUS.post(event);

        if (event.isCanceled() || event.getOutput().isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
        } else if (event.getOutput() != result) {
            resultSlots.setItem(0, event.getOutput());
        }
    }
}
