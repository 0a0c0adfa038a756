/*
 * Runs swept axis-aligned box tests for the flying hook. sweep finds the first moment a moving box
 * touches a block box. It inflates the block box by half the moving box's size and treats the
 * moving center as a ray crossing one slab per axis. It returns the fraction of the movement and a
 * hit on the entered face. blocksPull uses it to decide whether blocks already touched at the
 * start of a player's pull stop that pull.
 */
package cn.bridenex.oatz.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class FlyingHookCollision {
    /**
     * Tolerance for touching surfaces and near-zero movement.
     */
    private static final double EPSILON = 1.0e-7;

    record Contact(double fraction, BlockHitResult hit) {}

    private FlyingHookCollision() {}

    /**
     * Only contacts at fraction at most EPSILON count, meaning already touching at the start. The
     * pull is blocked when the movement actually made along that contact's axis is not forward.
     * Example: requested x +0.5 and actual x 0 give 0 * 1 <= EPSILON, so the pull is blocked. A
     * null actual movement never blocks.
     */
    static boolean blocksPull(AABB playerBounds, Vec3 movement, Vec3 actualMovement, boolean onGround,
            Iterable<VoxelShape> blockShapes) {
        if (actualMovement == null) {
            return false;
        }
        for (VoxelShape shape : blockShapes) {
            for (AABB box : shape.toAabbs()) {
                // BlockPos.ZERO is enough because only the fraction and face of the contact are
                // used here.
                Contact contact = sweep(playerBounds, movement, box, BlockPos.ZERO);
                if (contact == null || contact.fraction() > EPSILON) {
                    continue;
                }
                Direction.Axis axis = contact.hit().getDirection().getAxis();
                double requested = axis.choose(movement.x, movement.y, movement.z);
                // Floor contact does not block a pull that also moves horizontally.
                if (axis == Direction.Axis.Y && requested < 0.0 && onGround
                        && movement.horizontalDistanceSqr() > EPSILON * EPSILON) {
                    continue;
                }
                double advanced = axis.choose(actualMovement.x, actualMovement.y, actualMovement.z);
                if (advanced * Math.signum(requested) <= EPSILON) {
                    return true;
                }
            }
        }
        return false;
    }

    // Swept box test: first contact of the moving bounds with the block box within this movement.
    static Contact sweep(AABB hookBounds, Vec3 movement, AABB blockBox, BlockPos blockPos) {
        if (movement.lengthSqr() < EPSILON * EPSILON) {
            return null;
        }
        Vec3 center = hookBounds.getCenter();
        AABB expanded = blockBox.inflate(
                hookBounds.getXsize() / 2.0,
                hookBounds.getYsize() / 2.0,
                hookBounds.getZsize() / 2.0
        );
        double entry = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        Direction face = null;
        for (Direction.Axis axis : Direction.Axis.values()) {
            double start = axis.choose(center.x, center.y, center.z);
            double delta = axis.choose(movement.x, movement.y, movement.z);
            double min = expanded.min(axis);
            double max = expanded.max(axis);
            // On an axis without motion the center must lie strictly inside the slab; lying within
            // EPSILON of its edge is a miss, so sliding along a surface is not a contact.
            if (Math.abs(delta) < EPSILON) {
                if (start <= min + EPSILON || start >= max - EPSILON) {
                    return null;
                }
                continue;
            }
            // Example: center x 0, delta +2, expanded min 1 and max 3 give near 0.5 and far 1.5.
            double near = ((delta > 0.0 ? min : max) - start) / delta;
            double far = ((delta > 0.0 ? max : min) - start) / delta;
            if (near > entry) {
                entry = near;
                // The entered face points against the travel: moving toward +x hits the block's
                // negative-x face.
                face = Direction.fromAxisAndDirection(axis, delta > 0.0
                        ? Direction.AxisDirection.NEGATIVE
                        : Direction.AxisDirection.POSITIVE);
            }
            exit = Math.min(exit, far);
            // Disjoint slab intervals mean the path misses the box.
            if (entry > exit + EPSILON) {
                return null;
            }
        }
        // Misses if no axis moved more than EPSILON, if the bounds already overlapped before the
        // movement, if the box lies behind, or if first contact comes after this movement.
        if (face == null || entry < -EPSILON || exit < 0.0 || entry > 1.0 + EPSILON) {
            return null;
        }
        // Clamping turns a small negative entry within tolerance into 0.
        double fraction = Math.clamp(entry, 0.0, 1.0);
        Vec3 impactCenter = center.add(movement.scale(fraction));
        // Clamping the impact center into the block box gives the point on the block nearest the
        // hook's center.
        Vec3 contact = new Vec3(
                Math.clamp(impactCenter.x, blockBox.minX, blockBox.maxX),
                Math.clamp(impactCenter.y, blockBox.minY, blockBox.maxY),
                Math.clamp(impactCenter.z, blockBox.minZ, blockBox.maxZ)
        );
        // The final false marks a hit from outside the block, not from within it.
        return new Contact(fraction, new BlockHitResult(contact, face, blockPos.immutable(), false));
    }
}
