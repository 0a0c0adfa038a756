package cn.bridenex.oatz.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Pure vector formulas used by both physical sides. */
public final class MovementMath {
    public static final double MAX_DISTANCE = 32.0;
    public static final double PROJECTILE_SPEED_MULTIPLIER = 1.15;
    public static final double MAX_PULL_SPEED = 0.594;
    public static final double ARRIVAL_DISTANCE = 1.5;
    public static final double SLOWDOWN_DISTANCE = 3.0;
	public static final double MIN_PULL_FACTOR = 0.5;
	public static final int REEL_TIMEOUT = 120;
	public static final int STUCK_TICKS = 10;

    private MovementMath() {
    }

    public static Vec3 flyingVelocity(Vec3 current, double gravity) {
        return current.add(0, -gravity, 0);
    }

    /**
     * Example: at a box distance of 3.75 the factor is (3.75 - 1.5) / 3.0 = 0.75, so the pull is
     * 0.594 * 0.75 = 0.4455. From 4.5 outward it is the full 0.594, and below 3.0 it stays at
     * half.
     */
    private static double proximityFactor(double boxDistance) {
		// Scales linearly past the arrival distance, clamped to [MIN_PULL_FACTOR, 1].
		return Math.min(1.0, Math.max(MIN_PULL_FACTOR,
                (boxDistance - ARRIVAL_DISTANCE) / SLOWDOWN_DISTANCE));
    }

    /** Pull velocity toward the anchor; zero once within the arrival distance or on invalid input. */
    public static Vec3 pullTarget(Vec3 toLeastDisplacement, double toBoundingBoxDistance) {
		// A near-zero displacement has no usable direction to normalize, so it yields no pull.
		if (!toLeastDisplacement.isFinite() || !Double.isFinite(toBoundingBoxDistance)
                || toBoundingBoxDistance <= ARRIVAL_DISTANCE || toLeastDisplacement.lengthSqr() < 1.0e-16)
			return Vec3.ZERO;
        return toLeastDisplacement.normalize().scale(MAX_PULL_SPEED * proximityFactor(toBoundingBoxDistance));
    }

    /** Replaces horizontal motion with the target while never lowering the vertical component. */
    public static Vec3 directPull(Vec3 knownMovement, Vec3 targetVelocity) {
        // Non-finite input leaves the movement untouched rather than spreading NaN into it.
        if (!knownMovement.isFinite() || !targetVelocity.isFinite()) return knownMovement;
		// Horizontal speed is replaced outright, but an upward component already present is kept.
		return new Vec3(targetVelocity.x, Math.max(knownMovement.y, targetVelocity.y), targetVelocity.z);
    }

    /**
     * Checks whether the anchor lies on the given face of one of the shape's boxes.
     * The epsilon is only for floating-point representation.
     */
    public static boolean supportsAnchor(VoxelShape shape, BlockPos position, Direction support, Vec3 anchor) {
        if (shape.isEmpty()) return false;
        // Shape boxes are in block-local coordinates, so the anchor is shifted into the same
        // space.
        Vec3 local = anchor.subtract(position.getX(), position.getY(), position.getZ());
        Direction.Axis axis = support.getAxis();
        double planeCoordinate = axis.choose(local.x, local.y, local.z);
        for (AABB box : shape.toAabbs()) {
            // A positive-facing support uses the box's max side and a negative one its min side.
            double faceCoordinate =
                    support.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(axis) : box.min(axis);
            if (Math.abs(planeCoordinate - faceCoordinate) > 1.0e-7) continue;
            // The anchor is on the plane; it must also lie within the box to be on that face.
            if (local.x >= box.minX - 1.0e-7 && local.x <= box.maxX + 1.0e-7
                    && local.y >= box.minY - 1.0e-7 && local.y <= box.maxY + 1.0e-7
                    && local.z >= box.minZ - 1.0e-7 && local.z <= box.maxZ + 1.0e-7) {
                return true;
            }
        }
        return false;
    }
}
