package cn.bridenex.oatz;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class OatzMod implements ModInitializer {
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SWORD_WAVE_PARTICLE =
            PARTICLE_TYPES.register("sword_wave", () -> FabricParticleTypes.simple(true));

    private static final Identifier FROSTBITE_ID = Identifier.fromNamespaceAndPath("wsee", "frostbite");
    private static final Identifier DOUBLE_JUMP_ID = Identifier.fromNamespaceAndPath("wsee", "double_jump");
    private static final Identifier SLOW_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "shield_bash_slow");
    private static final double HALF_ANGLE_COS = Math.cos(Math.atan2(0.75, 2.0));

    private final Map<UUID, PendingFrostbiteAttack> pendingFrostbiteAttacks = new HashMap<>();
    private final Map<UUID, Long> slowedTargets = new HashMap<>();
    private final Map<UUID, Long> swordAuraTicks = new HashMap<>();
    private final Map<UUID, SwordWaveVisual> swordWaves = new HashMap<>();

    private static float percentMaxHealthDamage(LivingEntity target, double percent) {
        return percentMaxHealthDamageForPercent(target.getMaxHealth(), percent);
    }

    private static float percentMaxHealthDamageForPercent(double maxHealth, double percent) {
        return (float) Math.min(maxHealth * Math.min(percent, 0.08), Float.MAX_VALUE);
    }

    public static boolean hasDoubleJump(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isFootEquipment(boots)) return false;
        Holder<Enchantment> enchantment = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, DOUBLE_JUMP_ID));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, boots) > 0;
    }

    private void triggerSwordAura(Player player) {
        Level level = player.level();
        if (level.isClientSide()) return;
        long gameTime = level.getGameTime();
        if (swordAuraTicks.getOrDefault(player.getUUID(), Long.MIN_VALUE) == gameTime) return;

        ItemStack sword = player.getMainHandItem();
        if (player.isSpectator() || !sword.is(ItemTags.SWORDS)) return;
        if (player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) return;

        Holder<Enchantment> enchantment = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT,
                        Identifier.fromNamespaceAndPath("wsee", "sword_aura")));
        int levelValue = EnchantmentHelper.getItemEnchantmentLevel(enchantment, sword);
        if (levelValue <= 0) return;

        swordAuraTicks.put(player.getUUID(), gameTime);
        ServerLevel serverLevel = (ServerLevel) level;
        Vec3 start = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 direction = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        double waveRange = 5.0 + levelValue;
        Vec3 end = start.add(direction.scale(waveRange));
        BlockHitResult blockHit = level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            end = blockHit.getLocation();
        }
        new AABB(start, end).inflate(1.25, 0.75, 1.25);
        Vec3 waveEnd = end;
        swordWaves.put(player.getUUID(), new SwordWaveVisual(
                player.getUUID(), levelValue, start, waveEnd, player.getAttributeValue(Attributes.ATTACK_DAMAGE)));

        serverLevel.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                1.0F, 0.75F + levelValue * 0.05F);
        if (!player.isCreative() && sword.isDamageableItem()) {
            sword.hurtAndBreak(1, player, net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }

    private void tickSwordWave(Player player) {
        SwordWaveVisual wave = swordWaves.get(player.getUUID());
        if (wave == null || !(player.level() instanceof ServerLevel level)) return;
        if (wave.step > wave.steps) {
            swordWaves.remove(player.getUUID());
            return;
        }

        double distance = Math.min(wave.distance, wave.step * 1.5);
        Vec3 point = wave.start.add(wave.direction.scale(distance));
        level.sendParticles((SimpleParticleType) SWORD_WAVE_PARTICLE.get(), point.x, point.y - 0.15, point.z,
                1, 0.02, 0.05, 0.02, 0.0);

        if (level.getEntity(wave.owner) instanceof Player attacker) {
            AABB contact = new AABB(point, point).inflate(1.25, 0.9, 1.25);
            int maxTargets = wave.level;
            float waveDamage = (float) Math.min(wave.attackDamage * swordAuraDamageMultiplier(wave.level), Float.MAX_VALUE);
            level.getEntities(attacker, contact, entity -> entity instanceof LivingEntity living
                            && living.isAlive() && !living.isSpectator() && !wave.hitTargets.contains(living.getUUID())).
                    stream()
                    .map(LivingEntity.class::cast)
                    .sorted(java.util.Comparator.comparingDouble(target -> target.position().distanceToSqr(point)))
                    .limit(Math.max(0, maxTargets - wave.hitTargets.size()))
                    .forEach(target -> {
                        ItemStack weapon = attacker.getMainHandItem();
                        if (enchantmentLevel(attacker, weapon, FROSTBITE_ID) > 0
                                && (weapon.is(ItemTags.SWORDS) || weapon.is(ItemTags.SPEARS))) {
                            pendingFrostbiteAttacks.put(attacker.getUUID(),
                                    new PendingFrostbiteAttack(target.getUUID(), level.getGameTime(), weapon));
                        }
                        boolean damaged = target.hurtServer(level,
                                level.damageSources().playerAttack(attacker), waveDamage);
                        if (damaged) {
                            wave.hitTargets.add(target.getUUID());
                        } else {
                            pendingFrostbiteAttacks.remove(attacker.getUUID());
                        }
                    });
        }
        wave.step++;
    }

    private static double swordAuraDamageMultiplier(int level) {
        return switch (level) {
            case 1 -> 0.40;
            case 2 -> 0.55;
            case 3 -> 0.70;
            case 4 -> 0.85;
            default -> 1.00;
        };
    }

    private static boolean isInWave(Vec3 start, Vec3 direction, Vec3 end, LivingEntity target) {
        Vec3 offset = target.getBoundingBox().getCenter().subtract(start);
        double along = offset.dot(direction);
        if (along < 0.0 || along > start.distanceTo(end)) return false;
        return target.getBoundingBox().inflate(1.25, 0.75, 1.25).intersects(start, end);
    }

    private static boolean inBashArea(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
        if (Math.abs(offset.y) > 0.75 + target.getBbHeight() * 0.5) return false;
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        double distance = horizontal.length();
        return distance >= 1.0E-6 && distance <= 2.0 && horizontal.normalize().dot(direction) >= HALF_ANGLE_COS;
    }

    private void applySlow(LivingEntity target) {
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(SLOW_MODIFIER_ID);
        speed.addTransientModifier(new AttributeModifier(
                SLOW_MODIFIER_ID, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        slowedTargets.put(target.getUUID(), target.level().getGameTime() + 10L);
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

    private static final class BattleMomentumState {
        private int stacks;
        private int level;
        private long expiresAt;
        private long lastHitTick = Long.MIN_VALUE;
        private ResourceKey<Level> dimension;
        private boolean commandGranted;
        private int appliedStacks = -1;
        private int appliedLevel = -1;
        private boolean wasAtMax;

        private BattleMomentumState(int stacks, int level, long expiresAt, ResourceKey<Level> dimension,
                                    boolean commandGranted) {
            this.stacks = stacks;
            this.level = level;
            this.expiresAt = expiresAt;
            this.dimension = dimension;
            this.commandGranted = commandGranted;
        }
    }

    private record PendingMeleeAttack(UUID target, long tick) {
    }

    private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {
    }

    private record PendingFrostbiteAttack(UUID target, long tick, ItemStack weapon) {
    }

    private static final class TrackingState {
        private final UUID owner;
        private final int level;
        private final Vec3 initialDirection;
        private final ResourceKey<Level> dimension;
        private UUID target;
        private final int targetEntityId;
        private int ticks;
        private boolean active = true;

        private TrackingState(UUID owner, int level, Vec3 initialDirection, ResourceKey<Level> dimension,
                              UUID target, int targetEntityId) {
            this.owner = owner;
            this.level = level;
            this.initialDirection = initialDirection;
            this.dimension = dimension;
            this.target = target;
            this.targetEntityId = targetEntityId;
        }
    }

    private static final class ShockRingInstance {
        private final UUID owner;
        private final UUID primaryTarget;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final int level;
        private final double maxRadius;
        private final double expansionSpeed;
        private final double damageMultiplier;
        private final double knockbackStrength;
        private final float baseDamage;
        private final Set<UUID> hitEntityUUIDs = new HashSet<>();
        private double currentRadius;
        private double previousRadius;
        private int age;

        private ShockRingInstance(UUID owner, UUID primaryTarget, ResourceKey<Level> dimension, Vec3 center, int level, float baseDamage) {
            this.owner = owner;
            this.primaryTarget = primaryTarget;
            this.dimension = dimension;
            this.center = center;
            this.level = level;
            this.baseDamage = baseDamage;
            this.maxRadius = switch (level) {
                case 1 -> 3.0;
                case 2 -> 4.0;
                default -> 5.0;
            };
            this.expansionSpeed = switch (level) {
                case 1 -> 0.60;
                case 2 -> 0.75;
                default -> 0.90;
            };
            this.damageMultiplier = switch (level) {
                case 1 -> 0.12;
                case 2 -> 0.16;
                default -> 0.20;
            };
            this.knockbackStrength = switch (level) {
                case 1 -> 0.30;
                case 2 -> 0.45;
                default -> 0.60;
            };
            hitEntityUUIDs.add(owner);
            hitEntityUUIDs.add(primaryTarget);
        }
    }

    private static final class ShockRingAttack {
        private final UUID target;
        private final int level;
        private final double fallDistance;
        private final long tick;
        private float baseDamage;

        private ShockRingAttack(UUID target, int level, double fallDistance, long tick) {
            this.target = target;
            this.level = level;
            this.fallDistance = fallDistance;
            this.tick = tick;
        }
    }

    private record FallingStarAttack(UUID target, int level, double fallDistance, long tick) {
    }

    private static final class FallingStarVisual {
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final int level;
        private final int duration;
        private final int particleCount;
        private final long startedAt;
        private final double fallDistance;
        private int emitted;

        private FallingStarVisual(ResourceKey<Level> dimension, Vec3 center, double radius, int level, int duration,
                                  int particleCount, double fallDistance, long startedAt) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.level = level;
            this.duration = duration;
            this.particleCount = particleCount;
            this.startedAt = startedAt;
            this.fallDistance = fallDistance;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private Vec3 center() {
            return center;
        }

        private double radius() {
            return radius;
        }

        private int level() {
            return level;
        }

        private int duration() {
            return duration;
        }

        private int particleCount() {
            return particleCount;
        }

        private long startedAt() {
            return startedAt;
        }

        private double fallDistance() {
            return fallDistance;
        }
    }

    private record QueuedProjectile(Projectile projectile, long dueTick) {
    }

    private static final class ForcedMarchState {
        private int sprintTicks;
        private int graceTicks;
        private int level;
        private boolean active;
        private boolean activationPlayed;
        private int appliedLevel = -1;
        private ResourceKey<Level> dimension;

        private ForcedMarchState(int level, ResourceKey<Level> dimension) {
            this.level = level;
            this.dimension = dimension;
        }
    }

    private static final class ArrowRainState {
        private final UUID owner;
        private final int level;
        private final double damageBase;
        private final ItemStack weapon;
        private final ResourceKey<Level> dimension;
        private Vec3 center;
        private UUID trackingTarget;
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
            this.weapon = weapon.copy();
            this.dimension = dimension;
        }
    }

    private static final class FlyingHookState {
        private final UUID hook;
        private final int level;
        private final ResourceKey<Level> dimension;
        private Vec3 anchor;
        private UUID anchorEntity;
        private int ticks;
        private int stuckTicks;
        private double lastDistance = Double.NaN;
        private boolean pulling;

        private FlyingHookState(UUID hook, int level, ResourceKey<Level> dimension) {
            this.hook = hook;
            this.level = level;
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

    private static final class SwordWaveVisual {
        private final UUID owner;
        private final int level;
        private final Vec3 start;
        private final Vec3 direction;
        private final double distance;
        private final int steps;
        private final double attackDamage;
        private final Set<UUID> hitTargets = new HashSet<>();
        private int step;

        private SwordWaveVisual(UUID owner, int level, Vec3 start, Vec3 end, double attackDamage) {
            this.owner = owner;
            this.level = level;
            this.start = start;
            Vec3 delta = end.subtract(start);
            this.distance = delta.length();
            this.direction = delta.normalize();
            this.steps = Math.max(1, (int) Math.ceil(distance / 1.5));
            this.attackDamage = attackDamage;
        }
    }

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

    private record HolyField(Vec3 center, long expiresAt, long nextHealAt, int level) {
    }

    private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {
    }
}
