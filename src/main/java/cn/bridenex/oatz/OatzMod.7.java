package cn.bridenex.oatz;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class OatzMod implements ModInitializer {
	private static final Identifier EXPANSION_ID = Identifier.fromNamespaceAndPath("wsee", "expansion");
	private static final Identifier CLUSTER_ID = Identifier.fromNamespaceAndPath("wsee", "cluster");
	private static final Identifier ARMOR_PIERCING_ID = Identifier.fromNamespaceAndPath("wsee", "armor_piercing");
	private static final Identifier EXPLOSIVE_ARROW_ID = Identifier.fromNamespaceAndPath("wsee", "explosive_arrow");
	private static final Identifier EXECUTION_ID = Identifier.fromNamespaceAndPath("wsee", "execution");
	private static final ResourceKey<DamageType> EXPLOSIVE_ARROW_DAMAGE_TYPE = ResourceKey.create(
		Registries.DAMAGE_TYPE,
		Identifier.fromNamespaceAndPath("wsee", "explosive_arrow")
	);
	private final Map<UUID, ArrayDeque<QueuedProjectile>> delayedCrossbowShots = new HashMap<>();
	private final Map<UUID, PendingComboAttack> pendingComboAttacks = new HashMap<>();
	private final Map<UUID, ComboState> comboStates = new HashMap<>();
	private final Map<UUID, ExplosiveArrowState> explosiveArrows = new HashMap<>();
	private final Map<UUID, Map<UUID, Integer>> clusterVolleyHits = new HashMap<>();

	private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {
	}

	private record QueuedProjectile(Projectile projectile, long dueTick) {
	}

	private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {
	}

	private static final class ComboState {
		private UUID target;
		private ItemStack weapon;
		private int stage;
		private ResourceKey<Level> dimension;

		private ComboState(UUID target, ItemStack weapon, int stage, ResourceKey<Level> dimension) {
			this.target = target;
			this.weapon = weapon;
			this.stage = stage;
			this.dimension = dimension;
		}
	}

	private static final class ExplosiveArrowState {
		private final UUID owner;
		private final int level;
		private final double attackDamage;
		private final ResourceKey<Level> dimension;
		private long detonationTick;
		private Vec3 lastPosition;
		private UUID attachedEntity;
		private boolean armed;
		private boolean detonated;

		private ExplosiveArrowState(UUID owner, int level, double attackDamage, ResourceKey<Level> dimension) {
			this.owner = owner;
			this.level = level;
			this.attackDamage = attackDamage;
			this.dimension = dimension;
		}
	}

	private void armExplosiveArrow(AbstractArrow arrow, ProjectileImpactEvent event, ServerLevel level) {
		ExplosiveArrowState state = this.explosiveArrows.get(arrow.getUUID());
		if (state == null
			&& !persistentData(arrow).getBoolean("wsee_arrow_rain_projectile").orElse(false)
			&& arrow.getOwner() instanceof LivingEntity owner) {
			ItemStack weapon = arrow.getWeaponItem();
			if (weapon == null || weapon.isEmpty() || !(weapon.getItem() instanceof BowItem)) {
				if (owner.getMainHandItem().getItem() instanceof BowItem) {
					weapon = owner.getMainHandItem();
				} else if (owner.getOffhandItem().getItem() instanceof BowItem) {
					weapon = owner.getOffhandItem();
				}
			}
			int explosiveLevel = enchantmentLevel(owner, weapon, EXPLOSIVE_ARROW_ID);
			if (explosiveLevel > 0) {
				state = new ExplosiveArrowState(owner.getUUID(), explosiveLevel, owner.getAttributeValue(Attributes.ATTACK_DAMAGE), level.dimension());
				this.explosiveArrows.put(arrow.getUUID(), state);
			}
		}

		if (state == null || state.armed) {
			return;
		}

		Vec3 impactPosition = event.getRayTraceResult().getLocation();
		state.lastPosition = impactPosition;
		if (event.getRayTraceResult() instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
			state.attachedEntity = target.getUUID();
			state.lastPosition = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
		}
		state.armed = true;
		state.detonationTick = level.getGameTime() + 20L;
		level.sendParticles(ParticleTypes.FLAME, state.lastPosition.x, state.lastPosition.y, state.lastPosition.z, 2, 0.1, 0.1, 0.1, 0.01);
		level.playSound(null, arrow.blockPosition(), SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.35F, 1.4F);
	}

	private void tickExplosiveArrow(AbstractArrow arrow, ServerLevel level) {
		ExplosiveArrowState state = this.explosiveArrows.get(arrow.getUUID());
		if (state == null || !state.armed || state.detonated || arrow.isRemoved()) {
			return;
		}
		this.tickExplosiveState(state, level, arrow);
		if (state.detonated) {
			this.explosiveArrows.remove(arrow.getUUID());
		}
	}

	private void tickDetachedExplosiveStates(ServerLevel level) {
		long gameTime = level.getGameTime();
		for (Map.Entry<UUID, ExplosiveArrowState> entry : new ArrayList<>(this.explosiveArrows.entrySet())) {
			UUID arrowId = entry.getKey();
			ExplosiveArrowState state = entry.getValue();
			if (!state.dimension.equals(level.dimension())) {
				continue;
			}
			Entity liveEntity = level.getEntity(arrowId);
			AbstractArrow arrow = liveEntity instanceof AbstractArrow found && !found.isRemoved() ? found : null;
			if (state.detonated) {
				this.explosiveArrows.remove(arrowId);
				continue;
			}
			if (!state.armed) {
				if (arrow == null) {
					this.explosiveArrows.remove(arrowId);
				}
				continue;
			}
			this.tickExplosiveState(state, level, arrow);
			if (state.detonated || gameTime >= state.detonationTick) {
				this.explosiveArrows.remove(arrowId);
			}
		}
	}

	private static boolean gameTimeEquals(Long detonationTick, long gameTime) {
		return detonationTick != null && detonationTick.longValue() == gameTime;
	}

	private void tickExplosiveState(ExplosiveArrowState state, ServerLevel level, AbstractArrow arrow) {
		if (state.detonated) {
			return;
		}

		Entity attachedEntity = state.attachedEntity == null ? null : level.getEntity(state.attachedEntity);
		if (attachedEntity != null && !attachedEntity.isRemoved()) {
			state.lastPosition = attachedEntity.position().add(0.0, attachedEntity.getBbHeight() * 0.5, 0.0);
		} else if (state.lastPosition == null) {
			state.lastPosition = arrow == null ? Vec3.ZERO : arrow.position();
		}

		long remainingTicks = state.detonationTick - level.getGameTime();
		long visualTick = arrow == null ? level.getGameTime() : arrow.tickCount;
		int interval = remainingTicks <= 4L ? 1 : remainingTicks <= 10L ? 2 : 5;
		if (remainingTicks > 0L && visualTick % interval == 0L) {
			Vec3 pos = state.lastPosition;
			level.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, remainingTicks <= 4L ? 2 : 1, 0.1, 0.1, 0.1, 0.01);
		}
		if (remainingTicks <= 0L) {
			state.detonated = true;
			this.detonateExplosiveArrow(state, level);
			if (arrow != null) {
				arrow.discard();
			}
		}
	}

	private void detonateExplosiveArrow(ExplosiveArrowState state, ServerLevel level) {
		Vec3 center = state.lastPosition == null ? Vec3.ZERO : state.lastPosition;
		double radius = switch (state.level) {
			case 1 -> 2.0;
			case 2 -> 2.5;
			default -> 3.0;
		};
		double explosionRatio = switch (state.level) {
			case 1 -> 0.25;
			case 2 -> 0.45;
			default -> 0.65;
		};
		double knockback = switch (state.level) {
			case 1 -> 0.25;
			case 2 -> 0.35;
			default -> 0.45;
		};
		Entity owner = level.getEntity(state.owner);
		AABB area = new AABB(center, center).inflate(radius);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
			candidate.isAlive() && !candidate.isSpectator() && candidate != owner
		)) {
			double distance = target.getBoundingBox().getCenter().distanceTo(center);
			if (distance > radius) {
				continue;
			}
			double factor = 1.0 - 0.65 * Mth.clamp(distance / radius, 0.0, 1.0);
			double targetFactor = target instanceof Player ? 0.5 : 1.0;
			if (target.entityTags().contains("wsee:explosive_arrow_boss")) {
				targetFactor *= 0.65;
			}
			float amount = (float) Math.min(state.attackDamage * explosionRatio * factor * targetFactor, Float.MAX_VALUE);
			if (amount > 0.0F) {
				DamageSource source = owner == null
					? level.damageSources().source(EXPLOSIVE_ARROW_DAMAGE_TYPE)
					: level.damageSources().source(EXPLOSIVE_ARROW_DAMAGE_TYPE, owner);
				target.hurtServer(level, source, amount);
			}
			Vec3 delta = target.getBoundingBox().getCenter().subtract(center);
			Vec3 horizontalDelta = new Vec3(delta.x, 0.0, delta.z);
			if (horizontalDelta.lengthSqr() < 1.0E-6 && owner != null) {
				horizontalDelta = target.position().subtract(owner.position());
				horizontalDelta = new Vec3(horizontalDelta.x, 0.0, horizontalDelta.z);
			}
			if (horizontalDelta.lengthSqr() > 1.0E-6) {
				double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
				double directFactor = state.attachedEntity != null && state.attachedEntity.equals(target.getUUID()) ? 0.5 : 1.0;
				double strength = knockback * factor * directFactor * (1.0 - resistance);
				Vec3 direction = horizontalDelta.normalize();
				Vec3 motion = target.getDeltaMovement();
				target.setDeltaMovement(
					motion.x + direction.x * strength,
					motion.y + Math.min(0.12, strength * 0.25),
					motion.z + direction.z * strength
				);
				target.hurtMarked = true;
			}
		}

		level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
		level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 8 + state.level * 6, radius * 0.3, radius * 0.25, radius * 0.3, 0.04);
		level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65F, 1.15F);
	}

	private void triggerHydroshock(ThrownTrident trident, ServerLevel level, Vec3 impactPoint, LivingEntity directTarget, int hydroshockLevel) {
		double radius = switch (hydroshockLevel) {
			case 1 -> 2.0;
			case 2 -> 3.0;
			default -> 4.0;
		};
		double horizontalStrength = switch (hydroshockLevel) {
			case 1 -> 0.35;
			case 2 -> 0.50;
			default -> 0.65;
		};
		double verticalStrength = switch (hydroshockLevel) {
			case 1 -> 0.08;
			case 2 -> 0.12;
			default -> 0.16;
		};
		AABB shockArea = new AABB(impactPoint, impactPoint).inflate(radius);
		level.getEntitiesOfClass(LivingEntity.class, shockArea, target ->
			target.isAlive() && !target.isSpectator() && target != directTarget
		).forEach(target -> {
			Vec3 delta = target.getBoundingBox().getCenter().subtract(impactPoint);
			double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
			double totalDistance = delta.length();
			if (totalDistance > radius || horizontalDistance < 1.0E-6) {
				return;
			}
			double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
			double factor = 1.0 - resistance;
			Vec3 direction = new Vec3(delta.x / horizontalDistance, 0.0, delta.z / horizontalDistance);
			Vec3 motion = target.getDeltaMovement();
			target.setDeltaMovement(
				motion.x + direction.x * horizontalStrength * factor,
				motion.y + verticalStrength * factor,
				motion.z + direction.z * horizontalStrength * factor
			);
			target.hurtMarked = true;
		});

		int particleCount = switch (hydroshockLevel) {
			case 1 -> 10;
			case 2 -> 17;
			default -> 25;
		};
		level.sendParticles(
			ParticleTypes.SPLASH,
			impactPoint.x,
			impactPoint.y,
			impactPoint.z,
			particleCount,
			radius * 0.35,
			0.2,
			radius * 0.35,
			0.18
		);
		level.sendParticles(
			ParticleTypes.BUBBLE,
			impactPoint.x,
			impactPoint.y,
			impactPoint.z,
			Math.max(4, particleCount / 2),
			radius * 0.25,
			0.2,
			radius * 0.25,
			0.08
		);
		int segments = 10 + hydroshockLevel * 4;
		for (int ring = 1; ring <= 2; ring++) {
			double ringRadius = radius * ring / 2.0;
			for (int i = 0; i < segments; i++) {
				double angle = Math.PI * 2.0 * i / segments + (ring == 2 ? Math.PI / segments : 0.0);
				double x = impactPoint.x + Math.cos(angle) * ringRadius;
				double z = impactPoint.z + Math.sin(angle) * ringRadius;
				level.sendParticles(ParticleTypes.SPLASH, x, impactPoint.y + 0.08, z, 1, Math.cos(angle) * 0.03, 0.04, Math.sin(angle) * 0.03, 0.02);
			}
		}
		level.playSound(null, trident.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.7F, 0.85F + hydroshockLevel * 0.08F);
	}

	private static Vec3 rotateAroundY(Vec3 vector, double angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return new Vec3(vector.x * cos - vector.z * sin, vector.y, vector.x * sin + vector.z * cos).normalize();
	}

	private static void applyOvercharge(AbstractArrow arrow, OverchargeCharge charge, ServerLevel level) {
		Vec3 velocity = arrow.getDeltaMovement();
		double speed = velocity.length();
		if (speed <= 1.0E-6) {
			return;
		}

		arrow.setBaseDamage(2.0 * charge.damageMultiplier() / charge.velocityMultiplier());
		Vec3 boostedVelocity = velocity.scale(charge.velocityMultiplier());
		arrow.setDeltaMovement(boostedVelocity);
		Vec3 direction = boostedVelocity.normalize();
		Vec3 pos = arrow.position().add(direction.scale(0.15));
		int particles = (int) Math.max(2.0, Math.round((charge.velocityMultiplier() - 1.0) * 50.0));
		level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, Math.min(8, particles), 0.08, 0.08, 0.08, 0.02);
	}

	private void releaseQueuedShot(Player player) {
		ArrayDeque<QueuedProjectile> queue = this.delayedCrossbowShots.get(player.getUUID());
		if (queue == null || queue.isEmpty()) {
			return;
		}
		QueuedProjectile next = queue.peek();
		if (player.level().getGameTime() < next.dueTick()) {
			return;
		}
		queue.remove();
		player.level().addFreshEntity(next.projectile());
		if (queue.isEmpty()) {
			this.delayedCrossbowShots.remove(player.getUUID());
		}
	}

	private void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event.getSource().getDirectEntity() instanceof Player player && event.getEntity() != player) {
			PendingComboAttack pending = this.pendingComboAttacks.get(player.getUUID());
			ComboState state = this.comboStates.get(player.getUUID());
			long gameTime = player.level().getGameTime();
			if (pending != null && state != null
				&& pending.tick() == gameTime
				&& pending.target().equals(event.getEntity().getUUID())
				&& pending.weapon() == player.getMainHandItem()
				&& state.weapon == player.getMainHandItem()) {
				event.setAmount(event.getAmount() * (float) comboDamageMultiplier(pending.level(), pending.stage()));
			}
		}
		if (event.getSource().getDirectEntity() instanceof ThrownTrident trident && trident.level() instanceof ServerLevel level) {
			this.captureTridentState(trident, level);
			this.tickSurge(trident, level);
		}
		if (!event.getSource().is(EXPLOSIVE_ARROW_DAMAGE_TYPE)
			&& event.getSource().getDirectEntity() instanceof Player player
			&& player.getMainHandItem().is(ItemTags.AXES)) {
			int executionLevel = enchantmentLevel(player, player.getMainHandItem(), EXECUTION_ID);
			LivingEntity target = event.getEntity();
			if (executionLevel > 0 && target.getHealth() + target.getAbsorptionAmount() <= target.getMaxHealth() * 0.3F) {
				float executionMultiplier = switch (executionLevel) {
					case 1 -> 1.15F;
					case 2 -> 1.25F;
					default -> 1.35F;
				};
				event.setAmount(event.getAmount() * executionMultiplier);
			}
		}
		if (!(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)) {
			if (event.getSource().is(DamageTypes.MACE_SMASH)) {
				OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
			}
			return;
		}
		if (!(arrow.getWeaponItem().getItem() instanceof CrossbowItem) || !(event.getEntity().level() instanceof ServerLevel)) {
			if (event.getSource().is(DamageTypes.MACE_SMASH)) {
				OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
			}
			return;
		}
		if (!(arrow.getOwner() instanceof LivingEntity owner)) {
			if (event.getSource().is(DamageTypes.MACE_SMASH)) {
				OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
			}
			return;
		}
		int armorPiercingLevel = enchantmentLevel(owner, arrow.getWeaponItem(), ARMOR_PIERCING_ID);
		if (armorPiercingLevel > 0) {
			float baseDamage = event.getAmount();
			float armorValue = event.getEntity().getArmorValue();
			float armorToughness = (float) event.getEntity().getAttributeValue(Attributes.ARMOR_TOUGHNESS);
			float shelteredDamage = CombatRules.getDamageAfterAbsorb(event.getEntity(), baseDamage, event.getSource(), armorValue, armorToughness);
			float reducedArmor = armorValue * (1.0F - armorPiercingLevel * 0.10F);
			float pierceDamage = CombatRules.getDamageAfterAbsorb(event.getEntity(), baseDamage, event.getSource(), reducedArmor, armorToughness);
			if (shelteredDamage > 0.0F && pierceDamage > shelteredDamage) {
				event.setAmount(baseDamage * pierceDamage / shelteredDamage);
			}
		}
		int clusterLevel = enchantmentLevel(owner, arrow.getWeaponItem(), CLUSTER_ID);
		int expansionLevel = enchantmentLevel(owner, arrow.getWeaponItem(), EXPANSION_ID);
		if (clusterLevel > 0 || expansionLevel > 0) {
			// Clear hurt time so following volley hits are processed.
			event.getEntity().invulnerableTime = 0;
			event.getEntity().hurtTime = 0;
		}
		if (clusterLevel > 0) {
			String volleyId = persistentData(arrow).getStringOr("wsee_cluster_volley", "");
			if (!volleyId.isEmpty()) {
				try {
					UUID volleyUuid = UUID.fromString(volleyId);
					Map<UUID, Integer> hits = this.clusterVolleyHits.computeIfAbsent(volleyUuid, ignored -> new HashMap<>());
					int previousHits = hits.getOrDefault(event.getEntity().getUUID(), 0);
					float multiplier = switch (previousHits) {
						case 0 -> 1.0F;
						case 1 -> 0.80F;
						case 2 -> 0.65F;
						default -> 0.50F;
					};
					event.setAmount(event.getAmount() * multiplier);
					hits.put(event.getEntity().getUUID(), previousHits + 1);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		if (event.getSource().is(DamageTypes.MACE_SMASH)) {
			OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
		}
	}

}
