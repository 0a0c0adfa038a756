/*
 * Schedules a circular shower of arrows around the place a recorded shot lands. recordShot stores
 * the shooter, enchantment level, base damage, a weapon copy and the dimension under the arrow's
 * UUID; arm fixes the centre at impact and sets a 10-tick warning followed by the shower's
 * duration. tickStates handles only states whose dimension matches the level passed in: during the
 * warning it follows a hit living target, afterwards it spreads the configured count of arrows
 * over the remaining ticks, and it drops states whose owner, arrow or time is gone. Spawned arrows
 * carry a persistent flag, so their own impacts never arm another shower.
 */
package cn.bridenex.oatz.projectile;

import cn.bridenex.oatz.enchantment.EnchantmentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/** Tracks arrow-rain shots and spawns the falling arrows after impact. */
public final class ArrowRainHandler {
	/**
	 * Persistent-data flag set on every rain arrow; arm returns early for arrows carrying it.
	 */
	public static final String ARROW_RAIN_PROJECTILE_KEY = "wsee_arrow_rain_projectile";

	private static final class ArrowRainState {
		private final UUID owner;
		private final int level;
		private final double damageBase;
		private final ItemStack weapon;
		private final ResourceKey<Level> dimension;
		private Vec3 center;
		private UUID trackingTarget;
		/**
		 * Game-tick deadlines: warningUntil ends the warning, expiresAt ends the shower and
		 * nextSpawnAt is the next tick that may spawn arrows.
		 */
		private long warningUntil;
		private long expiresAt;
		private long nextSpawnAt;
		private int spawned;
		private boolean armed;
		private boolean started;

		private ArrowRainState(UUID owner, int level, double damageBase, ItemStack weapon, ResourceKey<Level> dimension) {
			this.owner = owner;
			this.level = level;
			this.damageBase = damageBase;
			// The copy keeps the stored weapon unaffected by later changes to the stack that was
			// passed in.
			this.weapon = weapon.copy();
			this.dimension = dimension;
		}
	}

	/**
	 * Keyed by the shot arrow's UUID; an entry lives from recordShot until tickStates removes it.
	 */
	private final Map<UUID, ArrowRainState> arrowRainStates = new HashMap<>();

	public void recordShot(AbstractArrow arrow, LivingEntity owner, int level, double baseDamage,
			ItemStack weapon, ServerLevel world) {
		arrowRainStates.put(arrow.getUUID(), new ArrowRainState(owner.getUUID(), level,
				baseDamage, weapon, world.dimension()));
	}

	public void arm(AbstractArrow arrow, ProjectileImpactEvent event, ServerLevel level) {
		if (arrow.getPersistentData().getBoolean(ARROW_RAIN_PROJECTILE_KEY).orElse(false)) return;
		ArrowRainState state = arrowRainStates.get(arrow.getUUID());
		// The armed check means only a shot's first impact starts a shower.
		if (state == null || state.armed || !(arrow.getOwner() instanceof Player)) return;

		Vec3 hitPos = event.getRayTraceResult().getLocation();
		state.center = hitPos;
		if (event.getRayTraceResult() instanceof EntityHitResult entityHitResult
				&& entityHitResult.getEntity() instanceof LivingEntity living) {
			state.trackingTarget = living.getUUID();
			// Aims at the target's mid-height instead of the exact hit point.
			state.center = living.position().add(0, living.getBbHeight() * 0.5, 0);
		}
		long now = level.getGameTime();
		state.warningUntil = now + 10L;
		// Duration is counted from the end of the warning, so a shower lasts 10 plus duration
		// ticks after impact.
		state.expiresAt = state.warningUntil + EnchantmentValues.arrowRainDuration(state.level);
		state.nextSpawnAt = state.warningUntil;
		state.armed = true;

		level.sendParticles(ParticleTypes.ENCHANT, state.center.x, state.center.y + 0.15, state.center.z,
				8 + state.level * 3, EnchantmentValues.arrowRainRadius(state.level), 0.05,
				EnchantmentValues.arrowRainRadius(state.level), 0.01);
		level.playSound(null, BlockPos.containing(state.center), SoundEvents.ENCHANTMENT_TABLE_USE,
				SoundSource.PLAYERS, 0.35F, 0.7F + state.level * 0.08F);
	}

	public void tickStates(ServerLevel level) {
		long now = level.getGameTime();
		// Iterates a copy so entries can be removed inside the loop.
		for (Map.Entry<UUID, ArrowRainState> entry : new ArrayList<>(arrowRainStates.entrySet())) {
			ArrowRainState state = entry.getValue();
			if (!state.dimension.equals(level.dimension())) continue;
			Entity ownerEntity = level.getEntity(state.owner);
			// The owner must be a Player found in this level; otherwise the state is discarded.
			if (!(ownerEntity instanceof Player owner)) {
				arrowRainStates.remove(entry.getKey());
				continue;
			}
			if (!state.armed) {
				// A state that never armed is dropped once its arrow entity is no longer in this
				// level.
				if (level.getEntity(entry.getKey()) == null) arrowRainStates.remove(entry.getKey());
				continue;
			}
			if (now >= state.expiresAt) {
				arrowRainStates.remove(entry.getKey());
				continue;
			}
			// The centre follows the target only until the warning ends and is fixed afterwards.
			if (state.trackingTarget != null && now < state.warningUntil) {
				Entity target = level.getEntity(state.trackingTarget);
				if (target != null && !target.isRemoved())
					state.center = target.position().add(0, target.getBbHeight() * 0.5, 0);
			}
			if (!state.started && now >= state.warningUntil) {
				state.started = true;
				state.nextSpawnAt = now;
				level.playSound(null, BlockPos.containing(state.center), SoundEvents.ARROW_SHOOT,
						SoundSource.PLAYERS, 0.45F, 0.65F);
			}
			if (!state.started || now < state.nextSpawnAt) continue;

			int total = EnchantmentValues.arrowRainCount(state.level);
			int remaining = total - state.spawned;
			int ticksLeft = (int) Math.max(1L, state.expiresAt - now);
			// Spreads the remainder evenly over the ticks left; e.g. 12 arrows with 40 ticks left
			// give ceil(0.3) = 1 this tick.
			int spawnNow = Math.max(1, (int) Math.ceil(remaining / (double) ticksLeft));
			for (int i = 0; i < spawnNow && state.spawned < total; ++i) {
				// A spawn skipped for lack of room still counts toward the total.
				spawnArrowRainArrow(level, owner, state);
				state.spawned++;
			}
			// Integer division sets the gap, e.g. duration 40 and 12 arrows give 3 ticks, never
			// less than 1.
			state.nextSpawnAt = now + Math.max(1L, EnchantmentValues.arrowRainDuration(state.level) / total);
			// Removes the state on the last tick once every arrow is out; otherwise the expiry
			// check removes it later.
			if (state.spawned >= total && now + 1L >= state.expiresAt) arrowRainStates.remove(entry.getKey());
		}
	}

	private void spawnArrowRainArrow(ServerLevel level, Player owner, ArrowRainState state) {
		double radius = EnchantmentValues.arrowRainRadius(state.level);
		double angle = owner.getRandom().nextDouble() * Math.PI * 2.0;
		// The square root spreads points evenly over the disk's area instead of bunching them at
		// the centre.
		double distance = radius * Math.sqrt(owner.getRandom().nextDouble());
		double x = state.center.x + Math.cos(angle) * distance;
		double z = state.center.z + Math.sin(angle) * distance;
		double spawnY = findArrowRainSpawnY(level, x, state.center.y, z, owner);
		if (Double.isNaN(spawnY)) return;

		AbstractArrow rainArrow = ((ArrowItem) Items.ARROW).createArrow(
				level, new ItemStack(Items.ARROW), owner, state.weapon);
		rainArrow.setPos(x, spawnY, z);
		// Aims almost straight down with horizontal jitter of at most ±0.04, speed between 1.5 and
		// 1.8 and no inaccuracy.
		rainArrow.shoot((owner.getRandom().nextDouble() - 0.5) * 0.08, -1.0,
				(owner.getRandom().nextDouble() - 0.5) * 0.08,
				1.5F + owner.getRandom().nextFloat() * 0.3F, 0.0F);
		// Level 3 and any level outside 1 or 2 use 0.22; e.g. base damage 2.0 at level 2 gives
		// 0.4.
		double multiplier = switch (state.level) {
			case 1 -> 0.18;
			case 2 -> 0.20;
			default -> 0.22;
		};
		rainArrow.setBaseDamage(state.damageBase * multiplier);
		rainArrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		rainArrow.getPersistentData().putBoolean(ARROW_RAIN_PROJECTILE_KEY, true);
		level.addFreshEntity(rainArrow);
	}

	private static double findArrowRainSpawnY(
			ServerLevel level, double x, double centerY, double z, Player owner) {
		// Scans nine block rows upward; e.g. centre y 64.3 starts at floor(64.8) = 64 and ends at
		// 72.
		int baseY = Mth.floor(centerY + 0.5);
		for (int y = baseY; y <= baseY + 8; ++y) {
			BlockPos pos = BlockPos.containing(x, y, z);
			BlockState state = level.getBlockState(pos);
			if (state.getCollisionShape(level, pos).isEmpty()) continue;
			// Spawn just below the first ceiling, if that spot is free.
			double candidate = y - 0.2;
			BlockPos air = BlockPos.containing(x, candidate, z);
			BlockState airState = level.getBlockState(air);
			if (airState.getCollisionShape(level, air).isEmpty()) return candidate;
			// NaN tells the caller to skip this arrow.
			return Double.NaN;
		}
		// With no ceiling found, the arrow starts 6 to 8 blocks above the centre.
		return centerY + 6.0 + owner.getRandom().nextDouble() * 2.0;
	}
}
