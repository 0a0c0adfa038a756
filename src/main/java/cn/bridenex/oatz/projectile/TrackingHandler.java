package cn.bridenex.oatz.projectile;

import cn.bridenex.oatz.TrackingTargetPayload;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TrackingHandler {
    /**
     * Keyed by arrow UUID. A second lock-on for the same arrow replaces its state.
     */
    private final Map<UUID, TrackingState> trackingStates = new HashMap<>();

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

    public void acquireTarget(AbstractArrow arrow, LivingEntity shooter, int level, ServerLevel server) {
        // Ignore arrows that are practically not moving.
        Vec3 delta = arrow.getDeltaMovement();
        if (delta.lengthSqr() < 1.0E-6) return;
        Vec3 direction = delta.normalize();

        // Search range and lock-on cone angle. Higher level means longer distance and larger tolerance.
        double range = switch (level) {
            case 1 -> 24.0;
            case 2 -> 48.0;
            case 3 -> 72.0;
            default -> 72.0;
        };
        double maxAngle = switch (level) {
            case 1 -> 25.0;
            case 2 -> 35.0;
            default -> 50.0;
        };
        // Dot product threshold: the direction to the target must be within maxAngle of the arrow's direction.
        double minDot = Math.cos(maxAngle * Mth.DEG_TO_RAD);

        Vec3 origin = arrow.position();
        // Candidate pool: living, not the shooter, not allied and harmable.
        LivingEntity target = server.getEntitiesOfClass(LivingEntity.class, shooter.getBoundingBox().inflate(range), candidate -> isTrackingCandidate(shooter, candidate)).stream()
                // First screen: distance <= maximum range; direction is close to the arrow track;
                .filter(candidate -> {
                    // The aim point sits at 60% of the bounding-box height. The same offset is
                    // used in the score below and in tick.
                    Vec3 targetPos = candidate.getPosition(1.0F).add(0.0, candidate.getBbHeight() * 0.6, 0.0);
                    Vec3 toTarget = targetPos.subtract(origin);
                    // Near-zero offsets are rejected before normalize(), which has no direction to
                    // give for a zero vector.
                    if (toTarget.lengthSqr() <= 1.0E-6 || toTarget.lengthSqr() > range * range) return false;
                    if (direction.dot(toTarget.normalize()) < minDot) return false;
                    // The line from the arrow to the target must not be blocked.
                    return hasTrackingLineOfSight(server, origin, targetPos, arrow);
                })
                // Second screen/sort: prioritize "smaller angle"; then "shorter distance".
                // score = 100 * (1 - dot(track,to_target)) + dis²; smaller is better
                .min(Comparator.comparingDouble(candidate -> {
                    Vec3 targetPos = candidate.getPosition(1.0F).add(0.0, candidate.getBbHeight() * 0.6, 0.0);
                    Vec3 toTarget = targetPos.subtract(origin).normalize();
                    double angleScore = 1.0 - direction.dot(toTarget);
                    double distanceScore = candidate.distanceToSqr(origin);
                    // The angle term is at most 100 × (1 − cos 50°) ≈ 35.7. Squared distance
                    // therefore outweighs it beyond about 6 blocks. Distance is measured to the
                    // candidate's base position, not to the aim point.
                    return angleScore * 100.0 + distanceScore;
                }))
                .orElse(null);

        if (target != null) {
            trackingStates.put(arrow.getUUID(), new TrackingState(shooter.getUUID(), level, direction, server.dimension(), target.getUUID(), target.getId()));
            sendTrackingIndicator(server, shooter, target.getId(), true);
            server.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 2 + level, 0.1, 0.1, 0.1, 0.02);
            server.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 4, 0.25, target.getBbHeight() * 0.35, 0.25, 0.01);
        }
    }

    private void clearTrackingState(UUID arrowId, ServerLevel level) {
        TrackingState state = trackingStates.remove(arrowId);
        if (state == null) {
            return;
        }
        Entity owner = level.getEntity(state.owner);
        // The state was removed above, so it is not counted here. The client indicator is switched
        // off only when no other arrow from the same owner still tracks the same target entity.
        if (owner instanceof ServerPlayer shooter && trackingStates.values().stream()
                .noneMatch(other -> other.owner.equals(state.owner) && other.targetEntityId == state.targetEntityId)) {
            shooter.connection.send(new TrackingTargetPayload(state.targetEntityId, false));
        }
    }

    private static void sendTrackingIndicator(ServerLevel level, LivingEntity shooter, int targetEntityId, boolean glowing) {
        if (shooter instanceof ServerPlayer player) {
            player.connection.send(new TrackingTargetPayload(targetEntityId, glowing));
        }
    }

    private static boolean isTrackingCandidate(LivingEntity shooter, LivingEntity target) {
        if (target == shooter || !target.isAlive() || target.isSpectator() || target instanceof ArmorStand || !target.isPickable()) {
            return false;
        }
        if (shooter.isAlliedTo(target)) {
            return false;
        }
        if (target instanceof Player targetPlayer && shooter instanceof Player shooterPlayer && !shooterPlayer.canHarmPlayer(targetPlayer)) {
            return false;
        }
        return true;
    }

    private static boolean hasTrackingLineOfSight(ServerLevel level, Vec3 from, Vec3 to, Entity ignored) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignored));
        // A hit within 0.1 block of the aim point (0.01 squared) still counts as a clear line.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.01;
    }

    public void tick(AbstractArrow arrow, ServerLevel level) {
        // Get the tracking state of the current arrow; nothing means not locked.
        TrackingState state = trackingStates.get(arrow.getUUID());
        if (state == null) return;

        // Abort and clean up when tracking is inactive, the dimension changed, the arrow was removed or the maximum tracking time (ticks) is exceeded.
        if (!state.active || !state.dimension.equals(level.dimension()) || arrow.isRemoved() || state.ticks >= 40) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        state.ticks++;
        Entity ownerEntity = level.getEntity(state.owner);
        Entity targetEntity = level.getEntity(state.target);

        // Owner and target must both still be living entities, and the target must still be a valid candidate.
        if (!(ownerEntity instanceof LivingEntity owner) || !(targetEntity instanceof LivingEntity target)
                || !target.isAlive() || !isTrackingCandidate(owner, target)) {
            state.active = false;
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        // Stop tracking if the arrow has practically no speed.
        Vec3 currentVelocity = arrow.getDeltaMovement();
        double speed = currentVelocity.length();
        if (speed < 1.0E-6) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        // Current flight direction (unit vector) and the vector from the arrow to a point at 60% of the target's height.
        Vec3 currentDirection = currentVelocity.scale(1.0 / speed);
        Vec3 targetPos = target.getPosition(1.0F).add(0.0, target.getBbHeight() * 0.6, 0.0);
        Vec3 desired = targetPos.subtract(arrow.position());

        // Stop when the target is too close or blocked by terrain.
        if (desired.lengthSqr() < 1.0E-6 || !hasTrackingLineOfSight(level, arrow.position(), targetPos, arrow)) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        // Stop when the target direction deviates more than 70 degrees from the initial flight direction.
        double initialLimit = Math.cos(70.0 * Mth.DEG_TO_RAD);
        // cos 70° ≈ 0.342. This is measured against the direction at lock-on, not the current one,
        // so curving cannot drift the arrow further than 70° from its launch line.
        if (state.initialDirection.dot(desired.normalize()) < initialLimit) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        double turnDegrees = switch (state.level) {
            case 1 -> 3.0;
            case 2 -> 5.0;
            default -> 7.0;
        };
        double maxTurn = turnDegrees * Mth.DEG_TO_RAD;
        // Unit vector pointing to the target.
        Vec3 desiredDirection = desired.normalize();
        // Rounding can push the dot product of two unit vectors slightly past ±1, and acos would
        // then return NaN.
        double angle = Math.acos(Mth.clamp(currentDirection.dot(desiredDirection), -1.0, 1.0));
        // Within one tick's turn budget the arrow snaps straight onto the target direction.
        double ratio = angle <= maxTurn ? 1.0 : maxTurn / angle;

        // Straight-line blend of two unit vectors, then renormalised, so each tick turns the arrow
        // by at most turnDegrees and somewhat less when the gap is wide. Example at level 2 with a
        // 20° gap: ratio = 5/20 = 0.25, and the arrow turns just under 5°.
        Vec3 adjusted = currentDirection.scale(1.0 - ratio).add(desiredDirection.scale(ratio)).normalize();
        // Only the direction changes; the speed is kept.
        arrow.setDeltaMovement(adjusted.scale(speed));
        arrow.syncVelocity = true;
        // Throttles the trail particles to every fifth arrow tick.
        if (arrow.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0.03, 0.03, 0.03, 0.0);
        }
    }
}
