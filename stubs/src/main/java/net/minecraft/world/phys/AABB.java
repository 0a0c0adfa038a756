// Stand-in for Minecraft's AABB: an axis-aligned box used for entity bounds, area queries and ray tests.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 corner1, Vec3 corner2) {
        this(corner1.x, corner1.y, corner1.z, corner2.x, corner2.y, corner2.z);
    }

    public double min(Direction.Axis axis) {
        return axis.choose(minX, minY, minZ);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    public AABB expandTowards(Vec3 delta) {
        return expandTowards(delta.x, delta.y, delta.z);
    }

    public AABB expandTowards(double x, double y, double z) {
        double x1 = minX, y1 = minY, z1 = minZ, x2 = maxX, y2 = maxY, z2 = maxZ;
        if (x < 0.0) x1 += x; else if (x > 0.0) x2 += x;
        if (y < 0.0) y1 += y; else if (y > 0.0) y2 += y;
        if (z < 0.0) z1 += z; else if (z > 0.0) z2 += z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB move(Vec3 delta) {
        return move(delta.x, delta.y, delta.z);
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    /** As in Minecraft: the two points are taken as the corners of a box. */
    public boolean intersects(Vec3 corner1, Vec3 corner2) {
        return intersects(Math.min(corner1.x, corner2.x), Math.min(corner1.y, corner2.y), Math.min(corner1.z, corner2.z),
                Math.max(corner1.x, corner2.x), Math.max(corner1.y, corner2.y), Math.max(corner1.z, corner2.z));
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    public Vec3 getMinPosition() {
        return new Vec3(minX, minY, minZ);
    }

    public Vec3 getMaxPosition() {
        return new Vec3(maxX, maxY, maxZ);
    }

    /** Squared distance from the point to the nearest point of the box (0 inside). */
    public double distanceToSqr(Vec3 point) {
        double dx = Math.max(Math.max(minX - point.x, point.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - point.y, point.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - point.z, point.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Where the segment from..to first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        Entry entry = entry(from, to);
        return entry == null ? Optional.empty() : Optional.of(from.add(to.subtract(from).scale(entry.fraction)));
    }

    /** The first of the boxes (given relative to pos) that the segment enters, as a block hit on pos; null if none. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        Entry best = null;
        for (AABB box : boxes) {
            Entry entry = box.move(pos).entry(from, to);
            if (entry != null && (best == null || entry.fraction < best.fraction)) {
                best = entry;
            }
        }
        if (best == null) {
            return null;
        }
        return new BlockHitResult(from.add(to.subtract(from).scale(best.fraction)), best.face, pos, false);
    }

    private record Entry(double fraction, Direction face) {
    }

    // Slab test: the fraction of the segment where it enters the box and the face it enters through.
    private Entry entry(Vec3 from, Vec3 to) {
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        Direction face = null;
        for (Direction.Axis axis : Direction.Axis.values()) {
            double start = axis.choose(from.x, from.y, from.z);
            double delta = axis.choose(to.x, to.y, to.z) - start;
            double low = min(axis);
            double high = max(axis);
            if (Math.abs(delta) < EPSILON) {
                if (start < low || start > high) {
                    return null;
                }
                continue;
            }
            double near = ((delta > 0.0 ? low : high) - start) / delta;
            double far = ((delta > 0.0 ? high : low) - start) / delta;
            if (near > enter) {
                enter = near;
                face = Direction.fromAxisAndDirection(axis,
                        delta > 0.0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
            }
            exit = Math.min(exit, far);
        }
        // No entry when the segment does not move, misses the box, starts inside it or ends before it.
        if (face == null || enter > exit || enter < 0.0 || enter > 1.0) {
            return null;
        }
        return new Entry(enter, face);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AABB box && box.minX == minX && box.minY == minY && box.minZ == minZ
                && box.maxX == maxX && box.maxY == maxY && box.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        // The hash leaves out minZ and maxZ and combines the other four bounds with fixed weights,
        // unlike Minecraft, whose AABB hash covers all six bounds; boxes that differ only in Z
        // therefore collide here.
        return Double.hashCode(minX) * 31 + Double.hashCode(minY) * 17 + Double.hashCode(maxX) * 7 + Double.hashCode(maxY);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
