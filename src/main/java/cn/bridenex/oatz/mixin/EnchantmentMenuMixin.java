/*
 * Runs after an enchanting-table button click and posts a PlayerEnchantItemEvent for the item in
 * the first enchant slot, but only when the click reported success. Nothing reads the event back
 * afterward, so listeners can only observe the enchantment.
 */
package cn.bridenex.oatz.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentMenu.class)
public abstract class EnchantmentMenuMixin {
    @Shadow
    private Container enchantSlots;

    @Inject(method = "clickMenuButton", at = @At("RETURN"))
    private void wsee$validateEnchantment(Player player, int id,
                                          CallbackInfoReturnable<Boolean> cir) {
        // clickMenuButton returns false for a rejected click, and in that case no event is posted.
        if (cir.getReturnValue()) {
            NeoForge.EVENT_BUS.post(new PlayerEnchantItemEvent(player, this.enchantSlots.getItem(0)));
        }
    }
}
