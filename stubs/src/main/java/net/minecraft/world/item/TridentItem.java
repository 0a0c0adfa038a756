// Stand-in for Minecraft's TridentItem: a trident: thrown when released after charging.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Vanilla refuses to start when the trident would break on its next use, or when it has
        // Riptide outside water or rain; this stub always starts.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Released after at least 10 ticks: the trident (worn by 1) is thrown at 2.5 and leaves the inventory. */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player) || getUseDuration(stack, entity) - timeLeft < 10) {
            return false;
        }
        if (level instanceof ServerLevel) {
            stack.hurtAndBreak(1, player, player.getUsedItemHand());
            if (stack.isEmpty()) {
                return false;
            }
            ThrownTrident trident = new ThrownTrident(level, player, stack);
            trident.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 2.5F, 1.0F);
            if (player.hasInfiniteMaterials()) {
                trident.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            } else {
                player.getInventory().removeItem(stack);
            }
            level.addFreshEntity(trident);
        }
        return true;
    }
}
