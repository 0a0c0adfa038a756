/*
 * Tops up a charged crossbow's projectiles from the inventory, spawns Expansion and Cluster
 * follow-up arrows for a fired arrow, and adjusts arrow damage on hit. Expansion copies are built
 * in spawnFollowups but enter the world later, one per player tick, through onPlayerTick and
 * releaseQueuedShot. A per-shooter tick marker stops several arrows fired in one tick from each
 * queuing follow-ups, and onPlayerTick clears it before releasing. Generated arrows are tracked by
 * UUID for the removeGenerated methods, and logout drops a player's queue and marker.
 */
package cn.bridenex.oatz.projectile;

import cn.bridenex.oatz.enchantment.EnchantmentUtil;
import cn.bridenex.oatz.registry.ModEnchantments;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CrossbowEnchantmentHandler {
    /**
     * Per-shooter FIFO of Expansion arrows that exist as entities but are not yet in the level;
     * due ticks rise along each queue, so only the head is checked.
     */
    private final Map<UUID, ArrayDeque<QueuedProjectile>> delayedCrossbowShots = new HashMap<>();
    /**
     * Game tick of the shooter's first Expansion shot; while an entry exists, further arrows from
     * that shooter queue nothing, and only onPlayerTick and onPlayerLoggedOut remove it.
     */
    private final Map<UUID, Long> expansionShotTicks = new HashMap<>();
    /**
     * UUIDs of arrows created here; each removeGenerated call answers true at most once per UUID
     * because it removes as it checks.
     */
    private final Set<UUID> generatedClusterArrows = new HashSet<>();
    private final Set<UUID> generatedExpansionArrows = new HashSet<>();

    /**
     * Pads a freshly charged Expansion crossbow up to min(4, level + 1) projectiles, one inventory
     * arrow at a time: level 1 gives 2, level 3 or higher gives 4. It stops early when no arrow is
     * left and writes the stack back as the event result.
     */
    public void onUseItemFinish(final LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        final ItemStack crossbow = event.getResultStack();

        if (!(crossbow.getItem() instanceof CrossbowItem)) {
            return;
        }

        final int level = EnchantmentUtil.enchantmentLevel(player, crossbow, ModEnchantments.EXPANSION_ID);

        if (level <= 0) {
            return;
        }

        final ChargedProjectiles charged = crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES,
                ChargedProjectiles.EMPTY);

        if (charged.isEmpty()) {
            return;
        }

        final List<ItemStack> projectiles = new ArrayList<>(charged.itemCopies().toList());
        final int wanted = Math.min(4, level + 1);

        while (projectiles.size() < wanted) {
            final ItemStack extra = this.takeArrow(player);

            if (extra.isEmpty()) {
                break;
            }

            projectiles.add(extra);
        }

        // The list still holds the original charged items, so it is never empty here.
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.ofNonEmpty(projectiles));
        event.setResultStack(crossbow);
    }

    /**
     * Scans slots in index order and takes one item from the first ArrowItem stack, shrinking that
     * stack in place; returns EMPTY when no slot holds arrows.
     */
    private ItemStack takeArrow(final ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);

            if (!(stack.getItem() instanceof ArrowItem)) {
                continue;
            }

            final ItemStack result = stack.copyWithCount(1);
            stack.shrink(1);
            return result;
        }

        return ItemStack.EMPTY;
    }

    public void onPlayerTick(final Player player) {
        // Clearing the marker first lets this player's next Expansion shot queue again; at most
        // one queued arrow is released per tick.
        this.expansionShotTicks.remove(player.getUUID());
        this.releaseQueuedShot(player);
    }

    public boolean removeGeneratedExpansion(final AbstractArrow arrow) {
        return this.generatedExpansionArrows.remove(arrow.getUUID());
    }

    public boolean removeGeneratedCluster(final AbstractArrow arrow) {
        return this.generatedClusterArrows.remove(arrow.getUUID());
    }

    /**
     * Skipped for arrows loaded from disk. Expansion queues copies of the arrow; Cluster lowers
     * its damage and spawns side arrows at once.
     */
    public void spawnFollowups(
            final AbstractArrow arrow,
            final LivingEntity shooter,
            final ItemStack weapon,
            final ServerLevel serverLevel,
            final boolean crossbow,
            final boolean generatedExpansionArrow,
            final boolean loadedFromDisk
    ) {
        if (loadedFromDisk) {
            return;
        }

        final int expansion = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.EXPANSION_ID);

        // Expansion-generated arrows never start a queue of their own, so follow-ups do not chain.
        if (!generatedExpansionArrow && expansion > 0) {
            final UUID shooterId = shooter.getUUID();
            final long tick = serverLevel.getGameTime();

            // putIfAbsent returns null only for the first arrow since the marker was cleared, so a
            // multishot volley queues one set; Expansion 2 fired at tick 100 queues arrows due at
            // 105 and 110.
            if (this.expansionShotTicks.putIfAbsent(shooterId, tick) == null) {
                // 每多一支箭延迟 0.25s，最多追加 3 支。
                final ArrayDeque<QueuedProjectile> queue = this.delayedCrossbowShots
                        .computeIfAbsent(shooterId, id -> new ArrayDeque<>());
                final int extraCount = Math.min(3, expansion);
                final ItemStack projectileStack = arrow.getPickupItemStackOrigin();
                final Vec3 velocity = arrow.getDeltaMovement();

                // The ArrowItem test sits in the loop condition, so a non-arrow pickup stack
                // queues nothing even though the marker is now set.
                for (int i = 1; i <= extraCount && projectileStack.getItem() instanceof ArrowItem arrowItem; i++) {
                    // Each copy takes the original's position, velocity, base damage and crit flag
                    // but is only queued; releaseQueuedShot re-aims and spawns it.
                    final AbstractArrow extra = arrowItem.createArrow(serverLevel, projectileStack, shooter, weapon);
                    extra.setPos(arrow.position());
                    extra.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), 0.0F);
                    extra.setBaseDamage(ProjectileRules.readArrowBaseDamage(arrow));
                    extra.setCritArrow(arrow.isCritArrow());
                    this.generatedExpansionArrows.add(extra.getUUID());
                    queue.add(new QueuedProjectile(extra, tick + i * 5L, crossbow));
                }
            }
        }

        final int cluster = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.CLUSTER_ID);

        if (cluster <= 0 || !(arrow.getPickupItemStackOrigin().getItem() instanceof ArrowItem arrowItem)) {
            return;
        }

        // 原箭保留并降低伤害，额外箭矢按水平夹角散开生成。
        final float damageMultiplier = switch (cluster) {
            case 1 -> 0.70F;
            case 2 -> 0.55F;
            default -> 0.45F;
        };
        // Read before lowering, so the side arrows get the same reduced damage as the original.
        final double baseDamage = ProjectileRules.readArrowBaseDamage(arrow);
        arrow.setBaseDamage(baseDamage * damageMultiplier);

        // count includes the original's slot; skipping index count / 2 leaves exactly cluster side
        // arrows, and count - 1 is at least 1. Level 1 gives only -4°, level 2 gives -3° and +3°,
        // level 3 gives -2°, about -0.67° and +2°.
        final int count = cluster + 1;
        final float angle = (float) Math.toRadians(cluster == 1 ? 4.0D : cluster == 2 ? 3.0D : 2.0D);
        final Vec3 velocity = arrow.getDeltaMovement();
        final double speed = velocity.length();
        final Vec3 base = velocity.normalize();

        for (int i = 0; i < count; i++) {
            if (i == count / 2) {
                continue;
            }
            final double offset = -angle + (2.0D * angle * i / (count - 1));
            final Vec3 direction = rotateAroundY(base, offset);
            // 不加随机偏差，仅按夹角偏转。
            final AbstractArrow extra = arrowItem.createArrow(serverLevel, arrow.getPickupItemStackOrigin(), shooter, weapon);
            extra.setPos(arrow.position());
            extra.shoot(direction.x, direction.y, direction.z, (float) speed, 0.0F);
            extra.setBaseDamage(baseDamage * damageMultiplier);
            extra.setCritArrow(arrow.isCritArrow());
            this.generatedClusterArrows.add(extra.getUUID());
            serverLevel.addFreshEntity(extra);
        }
    }

    /**
     * Rotates x and z by the given radians about the vertical axis, keeps y and re-normalizes; the
     * caller restores the speed.
     */
    private static Vec3 rotateAroundY(final Vec3 vector, final double angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vec3(vector.x * cos - vector.z * sin, vector.y, vector.x * sin + vector.z * cos).normalize();
    }

    /**
     * Fires the queue head once its due tick is reached; if the arrow's owner is no longer this
     * player or it is in another level, the whole queue is dropped instead.
     */
    private void releaseQueuedShot(final Player player) {
        final ArrayDeque<QueuedProjectile> queue = this.delayedCrossbowShots.get(player.getUUID());

        if (queue == null || queue.isEmpty()) {
            return;
        }

        final QueuedProjectile next = queue.peek();

        if (player.level().getGameTime() < next.dueTick()) {
            return;
        }

        final Projectile projectile = next.projectile();

        if (projectile.getOwner() != player || projectile.level() != player.level()) {
            // 所有者或维度已变化时丢弃剩余的排队箭矢。
            this.clearQueuedCrossbowShots(player.getUUID());
            return;
        }

        queue.remove();
        // Speed is the one set when the copy was built, while direction is the player's current
        // look, so follow-ups track the present aim from just below eye height.
        final double speed = projectile.getDeltaMovement().length();
        final Vec3 direction = player.getViewVector(1.0F);
        projectile.setPos(player.getX(), player.getEyeY() - 0.1D, player.getZ());
        projectile.shoot(direction.x, direction.y, direction.z, (float) speed, 0.0F);

        if (player.level().addFreshEntity(projectile)) {
            player.level().playSound(
                    null,
                    player.blockPosition(),
                    next.crossbow() ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );
        }

        if (queue.isEmpty()) {
            this.delayedCrossbowShots.remove(player.getUUID());
        }
    }

    public void onPlayerLoggedOut(final UUID playerId) {
        this.clearQueuedCrossbowShots(playerId);
        this.expansionShotTicks.remove(playerId);
    }

    /**
     * Dropped arrows never reached the level, so their UUIDs also leave the Expansion set.
     */
    private void clearQueuedCrossbowShots(final UUID playerId) {
        final ArrayDeque<QueuedProjectile> removed = this.delayedCrossbowShots.remove(playerId);

        if (removed != null) {
            removed.forEach(shot -> this.generatedExpansionArrows.remove(shot.projectile().getUUID()));
        }
    }

    /**
     * Armor Piercing, for crossbows only, recomputes absorption with armor cut by 10% per level
     * and scales the amount by pierced / normal: if normal leaves 6 and pierced leaves 7.5, an
     * amount of 10 becomes 12.5. The normal > 0 test avoids division by zero and the amount only
     * rises.
     */
    public void modifyArrowDamage(
            final LivingIncomingDamageEvent event,
            final LivingEntity shooter,
            final ItemStack weapon
    ) {
        if (weapon.getItem() instanceof CrossbowItem) {
            final int level = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.ARMOR_PIERCING_ID);

            if (level > 0) {
                final float amount = event.getAmount();
                final float armor = event.getEntity().getArmorValue();
                final float toughness = (float) event.getEntity().getAttributeValue(Attributes.ARMOR_TOUGHNESS);
                final float normal = CombatRules.getDamageAfterAbsorb(
                        event.getEntity(),
                        amount,
                        event.getSource(),
                        armor,
                        toughness
                );
                final float reducedArmor = armor * (1.0F - level * 0.10F);
                final float pierced = CombatRules.getDamageAfterAbsorb(
                        event.getEntity(),
                        amount,
                        event.getSource(),
                        reducedArmor,
                        toughness
                );

                if (normal > 0.0F && pierced > normal) {
                    event.setAmount(amount * pierced / normal);
                }
            }
        }

        // This reset applies to any weapon with Cluster or Expansion, crossbow or not.
        final int cluster = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.CLUSTER_ID);
        final int expansion = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.EXPANSION_ID);

        if (cluster > 0 || expansion > 0) {
            // 重置无敌时间，使多支箭命中同一目标时各自结算伤害。
            event.getEntity().setInvulnerableTime(0);
            event.getEntity().hurtTime = 0;
        }
    }

    /**
     * A queued Expansion arrow, the game tick from which it may fire, and whether to play the
     * crossbow sound rather than the arrow sound.
     */
    private record QueuedProjectile(Projectile projectile, long dueTick, boolean crossbow) {
    }
}
