package cn.bridenex.oatz;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OatzMod implements ModInitializer {
	private static final Identifier ENCHANTMENT_ID = Identifier.fromNamespaceAndPath("wsee", "shield_bash");
	private static final Identifier DEFLECT_ID = Identifier.fromNamespaceAndPath("wsee", "deflect");
	private static final Identifier FROSTBITE_ID = Identifier.fromNamespaceAndPath("wsee", "frostbite");
	private static final Identifier SWORD_AURA_ID = Identifier.fromNamespaceAndPath("wsee", "sword_aura");
	private static final Identifier EXPANSION_ID = Identifier.fromNamespaceAndPath("wsee", "expansion");
	private static final Identifier CLUSTER_ID = Identifier.fromNamespaceAndPath("wsee", "cluster");
	private static final Identifier ARMOR_PIERCING_ID = Identifier.fromNamespaceAndPath("wsee", "armor_piercing");
	private static final Identifier BLEEDING_ID = Identifier.fromNamespaceAndPath("wsee", "bleeding");
	private static final Identifier LONG_EDGE_ID = Identifier.fromNamespaceAndPath("wsee", "long_edge");
	private static final Identifier SURGE_ID = Identifier.fromNamespaceAndPath("wsee", "surge");
	private static final Identifier TETHER_ID = Identifier.fromNamespaceAndPath("wsee", "tether");
	private static final Identifier REBOUND_ID = Identifier.fromNamespaceAndPath("wsee", "rebound");
	private static final Identifier HYDROSHOCK_ID = Identifier.fromNamespaceAndPath("wsee", "hydroshock");
	private static final Identifier OVERCHARGE_ID = Identifier.fromNamespaceAndPath("wsee", "overcharge");
	private static final Identifier COMBO_STRIKE_ID = Identifier.fromNamespaceAndPath("wsee", "combo_strike");
	private static final Identifier EXPLOSIVE_ARROW_ID = Identifier.fromNamespaceAndPath("wsee", "explosive_arrow");
	private static final Identifier ARROW_RAIN_ID = Identifier.fromNamespaceAndPath("wsee", "arrow_rain");
	private static final Identifier TRACKING_ID = Identifier.fromNamespaceAndPath("wsee", "tracking");
	private static final Identifier BATTLE_MOMENTUM_ID = Identifier.fromNamespaceAndPath("wsee", "battle_momentum");
	private static final Identifier FORCED_MARCH_ID = Identifier.fromNamespaceAndPath("wsee", "forced_march");
	private static final Identifier CLARITY_ID = Identifier.fromNamespaceAndPath("wsee", "clarity");
	private static final Identifier EXECUTION_ID = Identifier.fromNamespaceAndPath("wsee", "execution");
	private static final Identifier SHIELD_ID = Identifier.fromNamespaceAndPath("wsee", "shield");
	private static final Identifier HOLY_LIGHT_ID = Identifier.fromNamespaceAndPath("wsee", "holy_light");
	private static final Identifier REFINING_ID = Identifier.fromNamespaceAndPath("wsee", "refining");
	private static final Identifier FOUNDATION_ID = Identifier.fromNamespaceAndPath("wsee", "foundation");
	private static final Identifier AIR_FORCE_ID = Identifier.fromNamespaceAndPath("wsee", "air_force");
	private static final Identifier FLYING_HOOK_ID = Identifier.fromNamespaceAndPath("wsee", "flying_hook");
	private static final Identifier DOUBLE_JUMP_ID = Identifier.fromNamespaceAndPath("wsee", "double_jump");
	private static final Identifier FALLING_STAR_ID = Identifier.fromNamespaceAndPath("wsee", "falling_star");
	private static final Identifier SHOCK_RING_ID = Identifier.fromNamespaceAndPath("wsee", "shock_ring");
	private static final Identifier SLOW_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "shield_bash_slow");
	private final Map<UUID, Integer> cooldowns = new HashMap<>();
	private final Map<UUID, Long> slowedTargets = new HashMap<>();
	private final Map<UUID, HolyField> holyFields = new HashMap<>();
	private final Set<UUID> clarityActive = new HashSet<>();

	// Healing area left by Holy Light; times are in game ticks.
	private record HolyField(Vec3 center, long expiresAt, long nextHealAt, int level) {}

	// Per-trident state for the trident enchantments.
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

	private void tickRebound(ThrownTrident trident, LivingEntity shooter, SurgeState state, ServerLevel level) {
		if (state.reboundLevel <= 0 || !(shooter instanceof Player)) {
			return;
		}
		if (EnchantmentHelper.getItemEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOYALTY), tridentItemStack(trident)) <= 0) {
			return;
		}
		Vec3 motion = trident.getDeltaMovement();
		if (motion.lengthSqr() < 1.0E-6) {
			return;
		}
		AABB path = trident.getBoundingBox().expandTowards(motion).inflate(0.35);
		int maxHits = state.reboundLevel;
		if (state.returnHitEntities.size() >= maxHits) {
			return;
		}
		level.getEntitiesOfClass(LivingEntity.class, path, target -> target != shooter && target.isAlive() && !target.isSpectator() && !state.returnHitEntities.contains(target.getUUID())).stream().sorted(Comparator.comparingDouble(target -> target.distanceToSqr(trident))).limit(maxHits - state.returnHitEntities.size()).forEach(target -> {
			DamageSource source = level.damageSources().trident(trident, shooter);
				float normalDamage = net.minecraft.world.item.enchantment.EnchantmentHelper.modifyDamage(level, tridentItemStack(trident), target, source, 8.0F);
				float returnMultiplier = switch (state.reboundLevel) {
					case 1 -> 0.30F;
					case 2 -> 0.45F;
					default -> 0.60F;
				};
				if (target.hurtServer(level, source, normalDamage * returnMultiplier)) {
				state.returnHitEntities.add(target.getUUID());
				level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 4 + state.reboundLevel * 3, 0.2, 0.3, 0.2, 0.08);
				level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 2 + state.reboundLevel, 0.15, 0.2, 0.15, 0.02);
				level.playSound(null, target.blockPosition(), net.minecraft.sounds.SoundEvents.TRIDENT_RETURN, net.minecraft.sounds.SoundSource.PLAYERS, 0.45F, 1.15F);
			}
		});
	}

	private void tickHolyField(ServerPlayer player, ServerLevel level) {
		HolyField field = holyFields.get(player.getUUID());
		if (field == null) {
			return;
		}
		long now = level.getGameTime();
		if (now >= field.expiresAt()) {
			holyFields.remove(player.getUUID());
			return;
		}
		if (now >= field.nextHealAt()) {
			holyFields.put(player.getUUID(), new HolyField(field.center(), field.expiresAt(), now + 20L, field.level()));
			double telePercent = switch (field.level()) {
				case 1 -> 0.020;
				case 2 -> 0.025;
				default -> 0.030;
			};
			player.heal((float)(player.getMaxHealth() * telePercent));
			level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0, player.getZ(), 3, 0.35, 0.55, 0.35, 0.0);
			level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.8, player.getZ(), 2, 0.25, 0.4, 0.25, 0.01);
		}
	}

	private static int enchantmentLevel(LivingEntity livingEntity, ItemStack stack, Identifier id) {
		if (!isValidEnchantmentItem(stack, id)) {
			return 0;
		}
		Holder<Enchantment> holder = livingEntity.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
		return net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(holder, stack);
	}

	private static boolean isValidEnchantmentItem(ItemStack stack, Identifier id) {
		if (stack.isEmpty()) {
			return false;
		}
		if (id.equals(ENCHANTMENT_ID)) return stack.is(Items.SHIELD);
		if (id.equals(DEFLECT_ID)) return stack.is(Items.SHIELD);
		if (id.equals(EXPANSION_ID) || id.equals(CLUSTER_ID) || id.equals(ARMOR_PIERCING_ID)) return stack.getItem() instanceof CrossbowItem;
		if (id.equals(BLEEDING_ID)) return stack.is(ItemTags.SPEARS);
		if (id.equals(FROSTBITE_ID)) return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.SPEARS);
		if (id.equals(LONG_EDGE_ID)) return stack.is(ItemTags.SPEARS);
		if (id.equals(SURGE_ID)) return stack.is(Items.TRIDENT);
		if (id.equals(TETHER_ID) || id.equals(REBOUND_ID) || id.equals(HYDROSHOCK_ID)) return stack.is(Items.TRIDENT);
		if (id.equals(OVERCHARGE_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(COMBO_STRIKE_ID)) return stack.is(ItemTags.SWORDS);
		if (id.equals(EXPLOSIVE_ARROW_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(ARROW_RAIN_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(TRACKING_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(BATTLE_MOMENTUM_ID)) return isBattleMomentumWeapon(stack);
		if (id.equals(FORCED_MARCH_ID)) return isFootEquipment(stack);
		if (id.equals(CLARITY_ID)) return stack.is(ItemTags.HEAD_ARMOR);
		if (id.equals(EXECUTION_ID)) return stack.is(ItemTags.AXES);
		if (id.equals(REFINING_ID)) return stack.is(ItemTags.PICKAXES);
		if (id.equals(FOUNDATION_ID)) return stack.is(ItemTags.LEG_ARMOR);
		if (id.equals(AIR_FORCE_ID)) return stack.is(Items.FISHING_ROD);
		if (id.equals(FLYING_HOOK_ID)) return stack.is(Items.FISHING_ROD);
		if (id.equals(DOUBLE_JUMP_ID)) return isFootEquipment(stack);
		if (id.equals(FALLING_STAR_ID)) return stack.is(Items.MACE);
		if (id.equals(SHOCK_RING_ID)) return stack.is(Items.MACE);
		if (id.equals(SHIELD_ID) || id.equals(HOLY_LIGHT_ID)) return isChestEquipment(stack);
		if (id.equals(SWORD_AURA_ID)) return stack.is(ItemTags.SWORDS);
		return false;
	}

	private static boolean isBattleMomentumWeapon(ItemStack stack) {
		return stack.is(ItemTags.MELEE_WEAPON_ENCHANTABLE) || stack.is(ItemTags.SPEARS) || stack.is(ItemTags.AXES) || stack.is(Items.TRIDENT) || stack.is(Items.MACE);
	}

	private void tickClarity(Player player) {
		UUID id = player.getUUID();
		int level = enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.HEAD), CLARITY_ID);
		if (level <= 0) {
			clarityActive.remove(id);
			return;
		}
		clarityActive.add(id);
		player.removeEffect(MobEffects.DARKNESS);
		player.removeEffect(MobEffects.BLINDNESS);
		player.removeEffect(MobEffects.NAUSEA);
	}

	private static boolean isChestEquipment(ItemStack stack) {
		if (stack.is(ItemTags.CHEST_ARMOR)) {
			return true;
		}
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		return equippable != null && equippable.slot() == EquipmentSlot.CHEST;
	}

	private static boolean isFootEquipment(ItemStack stack) {
		if (stack.is(ItemTags.FOOT_ARMOR)) {
			return true;
		}
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		return equippable != null && equippable.slot() == EquipmentSlot.FEET;
	}

	private void tickSlowModifier(Level level) {
		slowedTargets.entrySet().removeIf(entry -> {
			Entity entity = level instanceof ServerLevel serverLevel ? serverLevel.getEntity(entry.getKey()) : null;
			if (entity instanceof LivingEntity && level.getGameTime() < entry.getValue()) {
				return false;
			}
			if (entity instanceof LivingEntity livingEntity && livingEntity.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
				livingEntity.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SLOW_MODIFIER_ID);
			}
			return true;
		});
	}

	private void shieldBash(Player player) {
		Level level = player.level();
		if (level.isClientSide() || player.isSpectator() || cooldowns.containsKey(player.getUUID())) {
			return;
		}

		InteractionHand hand = findShieldHand(player);
		if (hand == null) {
			return;
		}
		ItemStack shield = hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getOffhandItem();

		Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
		Vec3 look = player.getLookAngle();
		Vec3 horizontalDirection = new Vec3(look.x, 0.0, look.z);
		if (horizontalDirection.lengthSqr() < 1.0E-6) {
			return;
		}
		Vec3 bashDirection = horizontalDirection.normalize();

		ServerLevel serverLevel = (ServerLevel) level;
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1.0F, 1.15F);
		serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, origin.x + bashDirection.x * 0.8, origin.y, origin.z + bashDirection.z * 0.8, 6, 0.55, 0.45, 0.55, 0.0);
		serverLevel.sendParticles(ParticleTypes.CRIT, origin.x + bashDirection.x * 0.9, origin.y, origin.z + bashDirection.z * 0.9, 20, 0.75, 0.5, 0.75, 0.15);

		AABB searchBox = player.getBoundingBox().expandTowards(bashDirection.scale(2.0)).inflate(0.75, 0.75, 0.75);
		List<LivingEntity> targets = level.getEntities(player, searchBox, entity -> entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator() && inBashArea(origin, bashDirection, living)).stream().map(LivingEntity.class::cast).toList();

		if (targets.isEmpty()) {
			cooldowns.put(player.getUUID(), 50);
			return;
		}

		boolean hit = false;
		for (LivingEntity target : targets) {
			hit = true;
			target.hurt(level.damageSources().playerAttack(player), percentMaxHealthDamage(target, 0.015));
			applySlow(target);
			double knockback = player.isSprinting() ? 2.0 + player.getRandom().nextDouble() : 1.0;
			Vec3 push = bashDirection.scale(knockback);
			target.setDeltaMovement(push.x, Math.max(0.2, target.getDeltaMovement().y), push.z);
			target.hurtMarked = true;
		}

		if (hit) {
			cooldowns.put(player.getUUID(), 50);
			if (!player.isCreative() && shield.isDamageableItem()) {
				shield.hurtAndBreak(2, player, hand);
			}
		}
	}

	private void tryTriggerHolyLight(ServerPlayer player) {
		ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
		int level = enchantmentLevel(player, chest, HOLY_LIGHT_ID);
		if (level <= 0 || player.getHealth() > player.getMaxHealth() * 0.20F) {
			return;
		}
		long now = player.level().getGameTime();
		long next = persistentData(player).getLongOr("oatz_holy_light_next_trigger", 0L);
		if (now < next) {
			return;
		}
		persistentData(player).putLong("oatz_holy_light_next_trigger", now + 7200L);
		holyFields.put(player.getUUID(), new HolyField(player.position(), now + 300L, now + 20L, level));
		if (player.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 0.8, player.getZ(), 14, 0.55, 0.8, 0.55, 0.03);
			serverLevel.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.55, 0.75, 0.55, 0.01);
			serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.2F);
		}
	}

	public static boolean hasShieldBash(Player player) {
		return findShieldHand(player) != null;
	}

	private static InteractionHand findShieldHand(Player player) {
		if (player.isUsingItem() && hasShieldBash(player, player.getUseItem())) {
			return player.getUsedItemHand();
		}
		if (hasShieldBash(player, player.getMainHandItem())) {
			return InteractionHand.MAIN_HAND;
		}
		if (hasShieldBash(player, player.getOffhandItem())) {
			return InteractionHand.OFF_HAND;
		}
		return null;
	}

	private static boolean hasShieldBash(Player player, ItemStack stack) {
		if (!stack.is(Items.SHIELD)) {
			return false;
		}
		Holder<Enchantment> holder = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ENCHANTMENT_ID));
		return net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(holder, stack) > 0;
	}

	public static boolean hasSwordAura(Player player) {
		ItemStack sword = player.getMainHandItem();
		if (!sword.is(ItemTags.SWORDS)) {
			return false;
		}
		Holder<Enchantment> holder = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("wsee", "sword_aura")));
		return net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(holder, sword) > 0;
	}

}
