// Stand-in for Minecraft's ProjectileUtil: what a moving projectile hits this tick (a block, or an entity before it).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private static final float DEFAULT_ENTITY_HIT_RESULT_MARGIN = 0.3F;

    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> canHitEntity) {
        return getHitResultOnMoveVector(projectile, canHitEntity, ClipContext.Block.COLLIDER);
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> canHitEntity,
                                                     ClipContext.Block blockShape) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, blockShape, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        HitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), canHitEntity);
        return entityHit != null ? entityHit : hit;
    }

    /** The entity (passing the filter) whose box, grown by the margin, the segment meets first; null if none. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, box, filter, DEFAULT_ENTITY_HIT_RESULT_MARGIN);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            Optional<Vec3> clip = entity.getBoundingBox().inflate(margin).clip(from, to);
            if (clip.isPresent()) {
                double distance = from.distanceToSqr(clip.get());
                if (distance < best) {
                    found = entity;
                    best = distance;
                }
            }
        }
        // The game's hit result also records the point where the segment meets the grown box; this
        // stub passes only the entity.
        return found == null ? null : new EntityHitResult(found);
    }
}
