package cn.bridenex.oatz;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class OatzMod implements ModInitializer {
    private static final Identifier DEFLECT_ID = Identifier.fromNamespaceAndPath("wsee", "deflect");
    private static final String PERSISTENT_ARROW_RAIN_PROJECTILE = "wsee_arrow_rain_projectile";
    private static final int MAX_TRACKING_TICKS = 40;
    private static final int ARROW_RAIN_WARNING_TICKS = 10;
    private static final Field ARROW_BASE_DAMAGE_FIELD = findArrowBaseDamageField();

    private final Map<UUID, ExplosiveArrowState> explosiveArrows = new HashMap<>();
    private final Map<UUID, ArrowRainState> arrowRainStates = new HashMap<>();
    private final Map<UUID, TrackingState> trackingStates = new HashMap<>();

    private boolean deflectArrow(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow) || !(arrow instanceof Arrow || arrow instanceof SpectralArrow)) {
            return false;
        }

        if (!(arrow.level() instanceof ServerLevel level)) {
            return false;
        }

        if (explosiveArrows.containsKey(arrow.getUUID()) || persistentData(arrow).getBoolean("wsee_deflected").orElse(false)) {
            return false;
        }

        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) {
            return false;
        }

        if (!(entityHit.getEntity() instanceof ServerPlayer defender) || !defender.isBlocking()) {
            return false;
        }

        ItemStack blocker = defender.getItemBlockingWith();
        int deflectLevel = enchantmentLevel(defender, blocker, DEFLECT_ID);
        if (deflectLevel <= 0) {
            return false;
        }

        Vec3 shieldLook = defender.getLookAngle();
        Vec3 toArrow = arrow.position().subtract(defender.getEyePosition());
        if (toArrow.lengthSqr() < 1.0E-6 || shieldLook.dot(toArrow.normalize()) <= 0.0) {
            return false;
        }

        Vec3 velocity = arrow.getDeltaMovement();
        double speed = velocity.length();
        if (speed <= 1.0E-6) {
            return false;
        }

        persistentData(arrow).putBoolean("wsee_deflected", true);
        arrow.setOwner(defender);
        arrow.setBaseDamage(Math.max(0.0, readArrowBaseDamage(arrow) * 0.8));
        Vec3 deflectDirection = shieldLook.normalize();
        Vec3 reflectedVelocity = deflectDirection.scale(speed * 0.9D);
        Vec3 spawnPos = defender.getEyePosition().add(deflectDirection.scale(0.75D));
        arrow.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        arrow.setDeltaMovement(reflectedVelocity);
        arrow.hurtMarked = true;
        event.setCanceled(true);

        InteractionHand usedHand = defender.getUsedItemHand();
        if (blocker != defender.getUseItem()) {
            usedHand = defender.getMainHandItem() == blocker ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        int particles = 4 + defender.getRandom().nextInt(5);
        level.sendParticles(ParticleTypes.CRIT, defender.getX() + shieldLook.x * 0.65, defender.getEyeY() - 0.25 + shieldLook.y * 0.35, defender.getZ() + shieldLook.z * 0.65, particles, 0.18, 0.18, 0.18, 0.08);
        level.playSound(null, defender.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 0.8F, 1.35F);
        return true;
    }

    private static Field findArrowBaseDamageField() {
        try {
            Field field = AbstractArrow.class.getDeclaredField("baseDamage");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static double readArrowBaseDamage(AbstractArrow arrow) {
        if (ARROW_BASE_DAMAGE_FIELD != null) {
            try {
                return ARROW_BASE_DAMAGE_FIELD.getDouble(arrow);
            } catch (IllegalAccessException ignored) {
            }
        }
        return 2.0D;
    }

    private void acquireTrackingTarget(AbstractArrow arrow, LivingEntity shooter, int enchantmentLevel, ServerLevel level) {
        Vec3 velocity = arrow.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0E-6) {
            return;
        }

        Vec3 initialDirection = velocity.normalize();
        double range = switch (enchantmentLevel) {
            case 1 -> 24.0D;
            case 2 -> 48.0D;
            default -> 72.0D;
        };
        double fovDegrees = switch (enchantmentLevel) {
            case 1 -> 25.0D;
            case 2 -> 35.0D;
            default -> 50.0D;
        };
        // degrees to radians, using the float factor
        double minDot = Math.cos(fovDegrees * 0.017453292F);
        Vec3 arrowPos = arrow.position();
        LivingEntity target = level.getEntitiesOfClass(
                LivingEntity.class,
                shooter.getBoundingBox().inflate(range),
                candidate -> isTrackingCandidate(shooter, candidate)
            ).stream()
            .filter(candidate -> {
                Vec3 targetPos = candidate.getPosition(1.0F).add(0.0D, candidate.getBbHeight() * 0.6D, 0.0D);
                Vec3 toTarget = targetPos.subtract(arrowPos);
                if (toTarget.lengthSqr() <= 1.0E-6 || toTarget.lengthSqr() > range * range) {
                    return false;
                }
                if (initialDirection.dot(toTarget.normalize()) < minDot) {
                    return false;
                }
                return hasTrackingLineOfSight(level, arrowPos, targetPos, arrow);
            })
            .min(Comparator.comparingDouble(candidate -> {
                Vec3 targetPos = candidate.getPosition(1.0F).add(0.0D, candidate.getBbHeight() * 0.6D, 0.0D);
                Vec3 direction = targetPos.subtract(arrowPos).normalize();
                double angularScore = 1.0D - initialDirection.dot(direction);
                return angularScore * 100.0D + candidate.distanceToSqr(arrowPos);
            }))
            .orElse(null);

        if (target != null) {
            trackingStates.put(arrow.getUUID(), new TrackingState(shooter.getUUID(), enchantmentLevel, initialDirection, level.dimension(), target.getUUID(), target.getId()));
            sendTrackingIndicator(level, shooter, target.getId(), true);
            level.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 2 + enchantmentLevel, 0.1, 0.1, 0.1, 0.02);
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 4, 0.25, target.getBbHeight() * 0.35D, 0.25, 0.01);
        }
    }

    private void clearTrackingState(UUID arrowId, ServerLevel level) {
        TrackingState removed = trackingStates.remove(arrowId);
        if (removed != null && level.getEntity(removed.owner) instanceof ServerPlayer player) {
            ServerPlayNetworking.send(player, new TrackingTargetPayload(removed.targetEntityId, false));
        }
    }

    private static void sendTrackingIndicator(ServerLevel level, LivingEntity shooter, int targetEntityId, boolean active) {
        if (shooter instanceof ServerPlayer player) {
            ServerPlayNetworking.send(player, new TrackingTargetPayload(targetEntityId, active));
        }
    }

    private static boolean isTrackingCandidate(LivingEntity shooter, LivingEntity candidate) {
        if (candidate == shooter || !candidate.isAlive() || candidate.isSpectator() || candidate instanceof ArmorStand || !candidate.isPickable()) {
            return false;
        }
        if (shooter.isAlliedTo(candidate)) {
            return false;
        }
        if (candidate instanceof Player victim && shooter instanceof Player attacker) {
            return attacker.canHarmPlayer(victim);
        }
        return true;
    }

    private static boolean hasTrackingLineOfSight(ServerLevel level, Vec3 start, Vec3 end, Entity shooter) {
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(end) < 0.01;
    }

    private void tickTracking(AbstractArrow arrow, ServerLevel level) {
        TrackingState state = trackingStates.get(arrow.getUUID());
        if (state == null) {
            return;
        }
        if (!state.active || !state.dimension.equals(level.dimension()) || arrow.isRemoved() || state.ticks >= MAX_TRACKING_TICKS) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        state.ticks++;

        Entity ownerEntity = level.getEntity(state.owner);
        Entity targetEntity = level.getEntity(state.target);
        if (!(ownerEntity instanceof LivingEntity shooter) || !(targetEntity instanceof LivingEntity target) || !target.isAlive() || !isTrackingCandidate(shooter, target)) {
            state.active = false;
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        Vec3 velocity = arrow.getDeltaMovement();
        double speed = velocity.length();
        if (speed < 1.0E-6) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        Vec3 currentDirection = velocity.scale(1.0D / speed);
        Vec3 targetPos = target.getPosition(1.0F).add(0.0D, target.getBbHeight() * 0.6D, 0.0D);
        Vec3 desired = targetPos.subtract(arrow.position());
        if (desired.lengthSqr() < 1.0E-6) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        if (!hasTrackingLineOfSight(level, arrow.position(), targetPos, arrow)) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        // cosine of 70 degrees
        double initialMinDot = Math.cos(1.2217304669320583);
        if (state.initialDirection.dot(desired.normalize()) < initialMinDot) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        double stepDegrees = switch (state.level) {
            case 1 -> 3.0D;
            case 2 -> 5.0D;
            default -> 7.0D;
        };
        double maxStep = stepDegrees * 0.017453292F;
        Vec3 desiredDirection = desired.normalize();
        double angle = Math.acos(Mth.clamp(currentDirection.dot(desiredDirection), -1.0D, 1.0D));
        double alpha = angle <= maxStep ? 1.0D : maxStep / angle;
        Vec3 blended = currentDirection.scale(1.0D - alpha).add(desiredDirection.scale(alpha)).normalize();
        arrow.setDeltaMovement(blended.scale(speed));
        arrow.hurtMarked = true;

        if (arrow.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0.03, 0.03, 0.03, 0.0);
        }
    }

    private void armArrowRain(AbstractArrow arrow, ProjectileImpactEvent event, ServerLevel level) {
        if (persistentData(arrow).getBoolean(PERSISTENT_ARROW_RAIN_PROJECTILE).orElse(false)) {
            return;
        }

        ArrowRainState state = arrowRainStates.get(arrow.getUUID());
        if (state == null || state.armed || !(arrow.getOwner() instanceof Player)) {
            return;
        }

        Vec3 center = event.getRayTraceResult().getLocation();
        state.center = center;
        if (event.getRayTraceResult() instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity hitEntity) {
            state.trackingTarget = hitEntity.getUUID();
            state.center = hitEntity.position().add(0.0D, hitEntity.getBbHeight() * 0.5D, 0.0D);
        }
        long now = level.getGameTime();
        state.warningUntil = now + ARROW_RAIN_WARNING_TICKS;
        state.expiresAt = state.warningUntil + arrowRainDuration(state.level);
        state.nextSpawnAt = state.warningUntil;
        state.armed = true;

        emitArrowRainWarning(level, state, true);
        level.sendParticles(ParticleTypes.ENCHANT, state.center.x, state.center.y + 0.15D, state.center.z, 8 + state.level * 3, arrowRainRadius(state.level), 0.05D, arrowRainRadius(state.level), 0.01D);
        level.playSound(null, BlockPos.containing(state.center), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.35F, 0.7F + state.level * 0.08F);
    }

    private void tickArrowRainStates(ServerLevel level) {
        long now = level.getGameTime();
        for (Map.Entry<UUID, ArrowRainState> entry : new ArrayList<>(arrowRainStates.entrySet())) {
            ArrowRainState state = entry.getValue();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }

            if (!(level.getEntity(state.owner) instanceof Player owner)) {
                arrowRainStates.remove(entry.getKey());
                continue;
            }

            if (!state.armed) {
                if (level.getEntity(entry.getKey()) == null) {
                    arrowRainStates.remove(entry.getKey());
                }
                continue;
            }

            if (now >= state.expiresAt) {
                arrowRainStates.remove(entry.getKey());
                continue;
            }

            if (state.trackingTarget != null && now < state.warningUntil) {
                Entity target = level.getEntity(state.trackingTarget);
                if (target != null && !target.isRemoved()) {
                    state.center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
                }
            }

            if (!state.started && now < state.warningUntil && now % 2L == 0L) {
                emitArrowRainWarning(level, state, false);
            }

            if (!state.started && now >= state.warningUntil) {
                state.started = true;
                state.nextSpawnAt = now;
                level.playSound(null, BlockPos.containing(state.center), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.45F, 0.65F);
            }

            if (!state.started || now < state.nextSpawnAt) {
                continue;
            }

            int totalArrows = arrowRainCount(state.level);
            int remaining = totalArrows - state.spawned;
            int ticksRemaining = (int) Math.max(1L, state.expiresAt - now);
            int batchSize = Math.max(1, (int) Math.ceil(remaining / (double) ticksRemaining));

            for (int i = 0; i < batchSize && state.spawned < totalArrows; i++) {
                spawnArrowRainArrow(level, owner, state);
                state.spawned++;
            }

            state.nextSpawnAt = now + Math.max(1L, arrowRainDuration(state.level) / totalArrows);
            if (state.spawned >= totalArrows && now + 1L >= state.expiresAt) {
                arrowRainStates.remove(entry.getKey());
            }
        }
    }

    private void emitArrowRainWarning(ServerLevel level, ArrowRainState state, boolean activation) {
        double radius = arrowRainRadius(state.level);
        int points = 6 + state.level * 2;
        double y = state.center.y + 0.12D;
        double rotation = (level.getGameTime() % 20L) * (Math.PI / 10.0D);
        for (int i = 0; i < points; i++) {
            double angle = rotation + (Math.PI * 2.0D * i) / points;
            double px = state.center.x + Math.cos(angle) * radius;
            double pz = state.center.z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.CRIT, px, y, pz, 1, 0.0D, 0.02D, 0.0D, 0.0D);
        }
        level.sendParticles(ParticleTypes.END_ROD, state.center.x, y + 0.2D, state.center.z, activation ? 3 : 1, 0.08D, 0.12D, 0.08D, 0.01D);
    }

    private void spawnArrowRainArrow(ServerLevel level, Player owner, ArrowRainState state) {
        double radius = arrowRainRadius(state.level);
        double angle = owner.getRandom().nextDouble() * Math.PI * 2.0D;
        double distance = radius * Math.sqrt(owner.getRandom().nextDouble());
        double x = state.center.x + Math.cos(angle) * distance;
        double z = state.center.z + Math.sin(angle) * distance;
        double y = findArrowRainSpawnY(level, x, state.center.y, z, owner);
        if (Double.isNaN(y)) {
            return;
        }

        ArrowItem arrowItem = (ArrowItem) Items.ARROW;
        AbstractArrow rainArrow = arrowItem.createArrow(level, new ItemStack(Items.ARROW), owner, state.weapon);
        rainArrow.setPos(x, y, z);
        rainArrow.shoot((owner.getRandom().nextDouble() - 0.5D) * 0.08D, -1.0D, (owner.getRandom().nextDouble() - 0.5D) * 0.08D, 1.5F + owner.getRandom().nextFloat() * 0.3F, 0.0F);
        double multiplier = switch (state.level) {
            case 1 -> 0.18D;
            case 2 -> 0.20D;
            default -> 0.22D;
        };
        rainArrow.setBaseDamage(state.damageBase * multiplier);
        rainArrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        persistentData(rainArrow).putBoolean(PERSISTENT_ARROW_RAIN_PROJECTILE, true);
        level.addFreshEntity(rainArrow);
    }

    private static double findArrowRainSpawnY(ServerLevel level, double x, double centerY, double z, Player owner) {
        int baseY = Mth.floor(centerY + 0.5D);
        for (int y = baseY; y <= baseY + 8; y++) {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                double candidateY = y - 0.2D;
                BlockPos airPos = BlockPos.containing(x, candidateY, z);
                if (!level.getBlockState(airPos).getCollisionShape(level, airPos).isEmpty()) {
                    return Double.NaN;
                }
                return candidateY;
            }
        }
        return centerY + 6.0D + owner.getRandom().nextDouble() * 2.0D;
    }

    private static int arrowRainCount(int level) {
        return switch (level) {
            case 1 -> 6;
            case 2 -> 9;
            default -> 12;
        };
    }

    private static int arrowRainDuration(int level) {
        return switch (level) {
            case 1 -> 30;
            case 2 -> 36;
            default -> 40;
        };
    }

    private static double arrowRainRadius(int level) {
        return switch (level) {
            case 1 -> 2.25D;
            case 2 -> 2.75D;
            default -> 3.25D;
        };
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

    private static final class TrackingState {
        private final UUID owner;
        private final int level;
        private final Vec3 initialDirection;
        private final ResourceKey<Level> dimension;
        private UUID target;
        private final int targetEntityId;
        private int ticks;
        private boolean active = true;

        private TrackingState(UUID owner, int level, Vec3 initialDirection, ResourceKey<Level> dimension, UUID target, int targetEntityId) {
            this.owner = owner;
            this.level = level;
            this.initialDirection = initialDirection;
            this.dimension = dimension;
            this.target = target;
            this.targetEntityId = targetEntityId;
        }
    }
}
