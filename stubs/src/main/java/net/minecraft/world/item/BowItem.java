// Stand-in for Minecraft's BowItem: a bow: drawn while used, shoots an arrow when released.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    public static final int MAX_DRAW_DURATION = 20;

    /** Drawing starts when the player has arrows (or is creative). */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.getProjectile(player.getItemInHand(hand)).isEmpty()) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Released: shoots one arrow at 3 x the draw power (full after 20 ticks; a full draw is a critical arrow). */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        ItemStack ammo = player.getProjectile(stack);
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (ammo.isEmpty() || power < 0.1F) {
            return false;
        }
        // Only creative players keep their arrow here. The game's bow also spares a plain arrow
        // when the bow has Infinity, and it applies Power, Punch and Flame to the arrow. This stub
        // skips all of these.
        if (level instanceof ServerLevel) {
            ItemStack shot = player.hasInfiniteMaterials() ? ammo.copyWithCount(1) : ammo.split(1);
            AbstractArrow arrow = ((ArrowItem) shot.getItem()).createArrow(level, shot, player, stack);
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * 3.0F, 1.0F);
            arrow.setCritArrow(power == 1.0F);
            if (player.hasInfiniteMaterials()) {
                arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            }
            stack.hurtAndBreak(1, player, player.getUsedItemHand());
            level.addFreshEntity(arrow);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS,
                1.0F, 1.0F / (player.getRandom().nextFloat() * 0.4F + 1.2F) + power * 0.5F);
        return true;
    }

    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        return Math.min((seconds * seconds + seconds * 2.0F) / 3.0F, 1.0F);
    }
}
