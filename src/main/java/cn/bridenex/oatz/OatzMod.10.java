package cn.bridenex.oatz;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class OatzMod implements ModInitializer {
	private static OatzMod INSTANCE;
	private static final Identifier SURGE_ID = Identifier.fromNamespaceAndPath("wsee", "surge");
	private static final Identifier TETHER_ID = Identifier.fromNamespaceAndPath("wsee", "tether");
	private static final Identifier REBOUND_ID = Identifier.fromNamespaceAndPath("wsee", "rebound");
	private static final Identifier HYDROSHOCK_ID = Identifier.fromNamespaceAndPath("wsee", "hydroshock");
	private static final Identifier FOUNDATION_ID = Identifier.fromNamespaceAndPath("wsee", "foundation");
	private static final ResourceKey<DamageType> BLEEDING_DAMAGE_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
			Identifier.fromNamespaceAndPath("wsee", "bleeding"));
	private static final Identifier FOUNDATION_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
			"foundation_knockback_resistance");
	private final Map<UUID, UUID> bleedingAttackers = new HashMap<>();
	private final Map<UUID, Long> bleedingNextDamage = new HashMap<>();
	private final Set<UUID> bleedingDamage = new HashSet<>();
	private final Map<UUID, OverchargeCharge> overchargeCharges = new HashMap<>();
	private final Map<UUID, SurgeState> surgeStates = new HashMap<>();
	private final Map<UUID, ForcedMarchState> forcedMarchStates = new HashMap<>();

	private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {}

	private static final class SurgeState {
		private int surgeLevel;
		private int tetherLevel;
		private int reboundLevel;
		private int hydroshockLevel;
		private int waterFlightTicks;
		private boolean active;
		private boolean outbound = true;
		private boolean tetherTriggered;
		private boolean shockwaveTriggered;
		private final Set<UUID> returnHitEntities = new HashSet<>();
		private long activeUntil;
		private Vec3 launchDirection = Vec3.ZERO;

		private SurgeState(int surgeLevel, int tetherLevel, int reboundLevel, int hydroshockLevel) {
			this.surgeLevel = surgeLevel;
			this.tetherLevel = tetherLevel;
			this.reboundLevel = reboundLevel;
			this.hydroshockLevel = hydroshockLevel;
		}
	}

	private void tickFoundation(Player player) {
		AttributeInstance attribute = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (attribute == null) {
			return;
		}
		int level = enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.LEGS), FOUNDATION_ID);
		if (level <= 0 || player.isDeadOrDying()) {
			attribute.removeModifier(FOUNDATION_MODIFIER_ID);
			return;
		}
		double bonus = foundationKnockbackBonus(level);
		AttributeModifier modifier = attribute.getModifier(FOUNDATION_MODIFIER_ID);
		if (modifier != null && modifier.amount() == bonus && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
			return;
		}
		attribute.removeModifier(FOUNDATION_MODIFIER_ID);
		attribute.addTransientModifier(new AttributeModifier(FOUNDATION_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
	}

	private static double foundationKnockbackBonus(int level) {
		return switch (level) {
			case 1 -> 0.15;
			case 2 -> 0.25;
			default -> 0.35;
		};
	}

	private void clearForcedMarch(Player player) {
		forcedMarchStates.remove(player.getUUID());
		removeForcedMarchModifier(player);
	}

	private static int forcedMarchRequiredTicks(int level) {
		return switch (level) {
			case 1 -> 80;
			case 2 -> 70;
			case 3 -> 60;
			case 4 -> 50;
			default -> 40;
		};
	}

	private static double forcedMarchSpeedBonus(int level) {
		return switch (level) {
			case 1 -> 0.06;
			case 2 -> 0.09;
			case 3 -> 0.12;
			case 4 -> 0.15;
			default -> 0.18;
		};
	}

	private void onEntityTick(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof AbstractArrow arrow && arrow.level() instanceof ServerLevel level) {
			tickTracking(arrow, level);
			if (arrow.getOwner() instanceof LivingEntity shooter) {
				OverchargeCharge charge = overchargeCharges.remove(shooter.getUUID());
				if (charge != null) {
					applyOvercharge(arrow, charge, level);
				}
			}
			return;
		}
		if (event.getEntity() instanceof LivingEntity target && target.level() instanceof ServerLevel level) {
			if (target instanceof ServerPlayer player) {
				tickHolyField(player, level);
			}
			MobEffectInstance effect = target.getEffect(BLEEDING_EFFECT.holder());
			if (effect == null) {
				bleedingAttackers.remove(target.getUUID());
				bleedingNextDamage.remove(target.getUUID());
				persistentData(target).remove("oatz_bleeding_attacker");
				return;
			}
			long now = level.getGameTime();
			if (now < bleedingNextDamage.getOrDefault(target.getUUID(), now + 20L)) {
				return;
			}
			UUID attackerId = bleedingAttackers.get(target.getUUID());
			if (attackerId == null) {
				// Fall back to the attacker stored on the entity, e.g. after a reload
				String storedAttacker = persistentData(target).getStringOr("oatz_bleeding_attacker", "");
				try {
					attackerId = storedAttacker.isEmpty() ? null : UUID.fromString(storedAttacker);
				} catch (IllegalArgumentException ignored) {
					attackerId = null;
				}
				if (attackerId != null) {
					bleedingAttackers.put(target.getUUID(), attackerId);
				}
			}
			Entity attacker = attackerId == null ? null : level.getServer().getPlayerList().getPlayer(attackerId);
			double bleedingPercent = switch (effect.getAmplifier()) {
				case 0 -> 0.005;
				case 1 -> 0.0075;
				default -> 0.01;
			};
			float damage = percentMaxHealthDamage(target, bleedingPercent);
			bleedingDamage.add(target.getUUID());
			try {
				if (attacker instanceof Player player) {
					target.hurtServer(level, level.damageSources().source(BLEEDING_DAMAGE_TYPE, player), damage);
				} else {
					target.hurtServer(level, level.damageSources().source(BLEEDING_DAMAGE_TYPE), damage);
				}
			} finally {
				bleedingDamage.remove(target.getUUID());
			}
			bleedingNextDamage.put(target.getUUID(), now + 20L);
		}
	}

	private void tickSurge(ThrownTrident trident, ServerLevel level) {
		ItemStack weapon = resolveTridentWeapon(trident);
		if (!(trident.getOwner() instanceof LivingEntity shooter)) {
			surgeStates.remove(trident.getUUID());
			return;
		}
		int surgeLevel = Math.max(enchantmentLevel(shooter, weapon, SURGE_ID),
				persistentData(trident).getInt("wsee_surge_level").orElse(0));
		int tetherLevel = Math.max(enchantmentLevel(shooter, weapon, TETHER_ID),
				persistentData(trident).getInt("wsee_tether_level").orElse(0));
		int reboundLevel = Math.max(enchantmentLevel(shooter, weapon, REBOUND_ID),
				persistentData(trident).getInt("wsee_rebound_level").orElse(0));
		int hydroshockLevel = Math.max(enchantmentLevel(shooter, weapon, HYDROSHOCK_ID),
				persistentData(trident).getInt("wsee_hydroshock_level").orElse(0));
		SurgeState state = surgeStates.get(trident.getUUID());
		if (state == null && surgeLevel <= 0 && tetherLevel <= 0 && reboundLevel <= 0 && hydroshockLevel <= 0) {
			return;
		}
		if (trident.isRemoved()) {
			surgeStates.remove(trident.getUUID());
			return;
		}
		UUID id = trident.getUUID();
		state = surgeStates.computeIfAbsent(id, ignored -> new SurgeState(surgeLevel, tetherLevel, reboundLevel, hydroshockLevel));
		Vec3 motion = trident.getDeltaMovement();
		if (state.launchDirection.lengthSqr() <= 1.0E-6 && motion.lengthSqr() > 1.0E-6) {
			state.launchDirection = new Vec3(motion.x, 0.0, motion.z).normalize();
		}
		if (!state.active && persistentData(trident).getBoolean("wsee_surge_active").orElse(false)) {
			state.active = true;
		}
		if (surgeLevel > 0) {
			state.surgeLevel = surgeLevel;
		}
		if (tetherLevel > 0) {
			state.tetherLevel = tetherLevel;
		}
		if (reboundLevel > 0) {
			state.reboundLevel = reboundLevel;
		}
		if (hydroshockLevel > 0) {
			state.hydroshockLevel = hydroshockLevel;
		}
		// A trident without physics is returning to its owner
		if (state.outbound && trident.noPhysics) {
			state.outbound = false;
			state.active = false;
			persistentData(trident).putBoolean("wsee_surge_active", false);
			state.waterFlightTicks = 0;
		}
		if (!state.outbound) {
			tickRebound(trident, shooter, state, level);
			return;
		}
		if (state.surgeLevel > 0) {
			long now = level.getGameTime();
			boolean inWater = isTridentInWater(trident, level);
			if (state.active) {
				if (inWater) {
					state.activeUntil = now + 20L;
				} else if (now >= state.activeUntil) {
					state.active = false;
					persistentData(trident).putBoolean("wsee_surge_active", false);
					state.waterFlightTicks = 0;
				}
			} else if (inWater) {
				state.waterFlightTicks++;
				int required = switch (state.surgeLevel) {
					case 1 -> 6;
					case 2 -> 5;
					default -> 4;
				};
				if (state.waterFlightTicks >= required) {
					state.active = true;
					persistentData(trident).putBoolean("wsee_surge_active", true);
					state.activeUntil = now + 20L;
					level.sendParticles(ParticleTypes.SPLASH, trident.getX(), trident.getY(), trident.getZ(),
							4 + state.surgeLevel * 4, 0.25, 0.25, 0.25, 0.12);
					level.playSound(null, trident.blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.45F, 1.1F);
				}
			} else {
				state.waterFlightTicks = 0;
			}
			if (state.active && trident.tickCount % 2 == 0) {
				int count = state.surgeLevel == 1 ? 1 : 1 + (state.surgeLevel / 3);
				level.sendParticles(ParticleTypes.BUBBLE, trident.getX(), trident.getY(), trident.getZ(),
						count, 0.12, 0.12, 0.12, 0.03);
			} else if (!state.active && inWater && trident.tickCount % Math.max(2, 6 - state.surgeLevel) == 0) {
				level.sendParticles(ParticleTypes.BUBBLE, trident.getX(), trident.getY(), trident.getZ(),
						state.surgeLevel, 0.1, 0.1, 0.1, 0.02);
			}
		}
	}

	private static boolean isTridentInWater(ThrownTrident trident, ServerLevel level) {
		if (trident.isInWater()) {
			return true;
		}
		BlockPos pos = trident.blockPosition();
		return level.getFluidState(pos).is(FluidTags.WATER)
				|| level.getFluidState(pos.below()).is(FluidTags.WATER)
				|| level.getFluidState(pos.above()).is(FluidTags.WATER);
	}

	private void captureTridentState(ThrownTrident trident, ServerLevel level) {
		if (!(trident.getOwner() instanceof LivingEntity shooter)) {
			return;
		}
		ItemStack weapon = resolveTridentWeapon(trident);
		int surge = enchantmentLevel(shooter, weapon, SURGE_ID);
		int tether = enchantmentLevel(shooter, weapon, TETHER_ID);
		int rebound = enchantmentLevel(shooter, weapon, REBOUND_ID);
		int hydroshock = enchantmentLevel(shooter, weapon, HYDROSHOCK_ID);
		if (surge <= 0 && tether <= 0 && rebound <= 0 && hydroshock <= 0) {
			return;
		}
		SurgeState state = surgeStates.computeIfAbsent(trident.getUUID(),
				ignored -> new SurgeState(surge, tether, rebound, hydroshock));
		state.surgeLevel = Math.max(state.surgeLevel, surge);
		state.tetherLevel = Math.max(state.tetherLevel, tether);
		state.reboundLevel = Math.max(state.reboundLevel, rebound);
		state.hydroshockLevel = Math.max(state.hydroshockLevel, hydroshock);
		persistentData(trident).putInt("wsee_surge_level", state.surgeLevel);
		persistentData(trident).putInt("wsee_tether_level", state.tetherLevel);
		persistentData(trident).putInt("wsee_rebound_level", state.reboundLevel);
		persistentData(trident).putInt("wsee_hydroshock_level", state.hydroshockLevel);
		Vec3 motion = trident.getDeltaMovement();
		if (state.launchDirection.lengthSqr() <= 1.0E-6 && motion.lengthSqr() > 1.0E-6) {
			state.launchDirection = new Vec3(motion.x, 0.0, motion.z).normalize();
		}
	}

	public static void captureThrownTrident(ThrownTrident trident, ItemStack stack) {
		OatzMod instance = INSTANCE;
		if (instance == null || !(trident.level() instanceof ServerLevel level) || !(trident.getOwner() instanceof LivingEntity owner)) {
			return;
		}
		int surge = enchantmentLevel(owner, stack, SURGE_ID);
		int tether = enchantmentLevel(owner, stack, TETHER_ID);
		int rebound = enchantmentLevel(owner, stack, REBOUND_ID);
		int hydroshock = enchantmentLevel(owner, stack, HYDROSHOCK_ID);
		if (surge <= 0 && tether <= 0 && rebound <= 0 && hydroshock <= 0) {
			return;
		}
		SurgeState state = instance.surgeStates.computeIfAbsent(trident.getUUID(),
				ignored -> new SurgeState(surge, tether, rebound, hydroshock));
		state.surgeLevel = Math.max(state.surgeLevel, surge);
		state.tetherLevel = Math.max(state.tetherLevel, tether);
		state.reboundLevel = Math.max(state.reboundLevel, rebound);
		state.hydroshockLevel = Math.max(state.hydroshockLevel, hydroshock);
		persistentData(trident).putInt("wsee_surge_level", state.surgeLevel);
		persistentData(trident).putInt("wsee_tether_level", state.tetherLevel);
		persistentData(trident).putInt("wsee_rebound_level", state.reboundLevel);
		persistentData(trident).putInt("wsee_hydroshock_level", state.hydroshockLevel);
	}

	public static void tickThrownTrident(ThrownTrident trident) {
		OatzMod instance = INSTANCE;
		if (instance != null && trident.level() instanceof ServerLevel level) {
			instance.tickSurge(trident, level);
		}
	}

	private static ItemStack tridentItemStack(ThrownTrident trident) {
		ItemStack pickup = trident.getPickupItemStackOrigin();
		if (pickup != null && !pickup.isEmpty()) {
			return pickup;
		}
		ItemStack weapon = trident.getWeaponItem();
		return weapon == null ? ItemStack.EMPTY : weapon;
	}

	private static ItemStack resolveTridentWeapon(ThrownTrident trident) {
		ItemStack stack = tridentItemStack(trident);
		if (stack != null && !stack.isEmpty() && stack.is(Items.TRIDENT)) {
			return stack;
		}
		if (trident.getOwner() instanceof LivingEntity owner) {
			if (owner.getMainHandItem().is(Items.TRIDENT)) {
				return owner.getMainHandItem();
			}
			if (owner.getOffhandItem().is(Items.TRIDENT)) {
				return owner.getOffhandItem();
			}
		}
		return stack == null ? ItemStack.EMPTY : stack;
	}

	private static float surgeDamageMultiplier(int level) {
		return switch (level) {
			case 1 -> 1.15F;
			case 2 -> 1.25F;
			default -> 1.35F;
		};
	}

	private static void applyTether(LivingEntity target, LivingEntity shooter, ServerLevel level, int levelValue) {
		Vec3 offset = shooter.getPosition(1.0F).subtract(target.getPosition(1.0F));
		Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
		double horizontalLength = horizontal.length();
		if (horizontalLength < 1.0E-6) {
			return;
		}
		double pullStrength = switch (levelValue) {
			case 1 -> 0.35;
			case 2 -> 0.50;
			default -> 0.65;
		};
		double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
		double scale = 1.0 - resistance;
		Vec3 direction = horizontal.scale(1.0 / horizontalLength);
		double vertical = Mth.clamp(offset.y / Math.max(1.0, horizontalLength), -0.25, 0.25);
		Vec3 current = target.getDeltaMovement();
		target.setDeltaMovement(current.x + direction.x * pullStrength * scale,
				current.y + vertical * scale,
				current.z + direction.z * pullStrength * scale);
		target.hurtMarked = true;
		int particles = switch (levelValue) {
			case 1 -> 5;
			case 2 -> 8;
			default -> 12;
		};
		level.sendParticles(ParticleTypes.DRIPPING_WATER, target.getX(), target.getY() + target.getBbHeight() * 0.5,
				target.getZ(), particles, 0.25, 0.35, 0.25, 0.04);
	}
}
