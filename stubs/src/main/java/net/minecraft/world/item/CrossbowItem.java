// Stand-in for Minecraft's CrossbowItem: a crossbow: charged while used, shoots its charged projectiles.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    private static final int CHARGE_DURATION = 25;

    /** Charged: shoots what it holds. Otherwise charging starts when the player has arrows (or is creative). */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.getItemInHand(hand);
        if (isCharged(crossbow)) {
            performShooting(level, player, hand, crossbow, 3.15F, 1.0F);
            return InteractionResult.CONSUME;
        }
        if (player.getProjectile(crossbow).isEmpty()) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /**
     * Charging: once it has been held for the full charge (25 ticks) the use is finished on the server
     * (finishUsingItem loads it); it stays raised until released, as the game's crossbow does.
     */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (!level.isClientSide() && !isCharged(stack)
                && getUseDuration(stack, entity) - remainingUseDuration >= CHARGE_DURATION) {
            stack.finishUsingItem(level, entity);
        }
    }

    /** Let go after a full charge (25 ticks): the crossbow loads an arrow if it has not yet. */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        float power = (getUseDuration(stack, entity) - timeLeft) / (float) CHARGE_DURATION;
        return power >= 1.0F && !isCharged(stack) && tryLoadProjectiles(entity, stack);
    }

    /** The charge is complete: the crossbow loads one arrow (the host posts LivingEntityUseItemEvent.Finish). */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!isCharged(stack)) {
            tryLoadProjectiles(entity, stack);
        }
        return stack;
    }

    public static boolean isCharged(ItemStack crossbow) {
        return !crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).isEmpty();
    }

    private static boolean tryLoadProjectiles(LivingEntity shooter, ItemStack crossbow) {
        if (!(shooter instanceof Player player)) {
            return false;
        }
        ItemStack ammo = player.getProjectile(crossbow);
        if (ammo.isEmpty()) {
            return false;
        }
        ItemStack loaded = player.hasInfiniteMaterials() ? ammo.copyWithCount(1) : ammo.split(1);
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
        return true;
    }

    /** Shoots every charged projectile in the shooter's facing and empties the crossbow. */
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow,
                                float velocity, float inaccuracy) {
        ChargedProjectiles charged = crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (charged == null || charged.isEmpty() || !(level instanceof ServerLevel)) {
            return;
        }
        for (ItemStack projectile : charged.getItems()) {
            if (!(projectile.getItem() instanceof ArrowItem arrowItem)) {
                continue;
            }
            AbstractArrow arrow = arrowItem.createArrow(level, projectile, shooter, crossbow);
            arrow.setCritArrow(shooter instanceof Player);
            arrow.shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot(), 0.0F, velocity, inaccuracy);
            crossbow.hurtAndBreak(1, shooter, hand);
            level.addFreshEntity(arrow);
        }
        level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
