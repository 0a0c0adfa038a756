/*
 * Turns registered arrows into delayed blasts: recordShot stores state keyed by arrow UUID, arm
 * starts a 20-tick fuse at the first impact, and the fuse advances through tickArrow while the
 * arrow lives or tickDetachedStates once it is gone. Both share tickExplosiveState, which tracks
 * the blast point, emits countdown flames and, when the fuse ends, detonates once, damaging and
 * pushing living entities in range other than the shooter.
 */
package cn.bridenex.oatz.projectile;

import cn.bridenex.oatz.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class ExplosiveArrowHandler {
    private static final String EXPLOSIVE_ARROW_BOSS_TAG = "wsee:explosive_arrow_boss";
    /**
     * An entry leaves once it detonates or, if never armed, once its arrow can no longer be found.
     */
    private final Map<UUID, ExplosiveArrowState> explosiveArrows = new HashMap<>();

    /**
     * Overwrites any state already stored for the same arrow UUID.
     */
    public void recordShot(final AbstractArrow arrow, final LivingEntity shooter, final int level, final double attackDamage) {
        this.explosiveArrows.put(arrow.getUUID(), new ExplosiveArrowState(shooter.getUUID(), level, attackDamage));
    }

    public boolean isRegistered(final AbstractArrow arrow) {
        return this.explosiveArrows.containsKey(arrow.getUUID());
    }

    public void arm(final AbstractArrow arrow, final ProjectileImpactEvent event, final ServerLevel level) {
        final ExplosiveArrowState state = this.explosiveArrows.get(arrow.getUUID());

        // Only the first impact arms the arrow; later impacts leave the fuse and position
        // untouched.
        if (state == null || state.armed) {
            return;
        }

        Vec3 impact = event.getRayTraceResult().getLocation();
        state.lastPosition = impact;

        // A living target becomes the anchor, so the blast follows it at mid-height instead of
        // staying at the hit point.
        if (event.getRayTraceResult() instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity target) {
            state.attachedEntity = target.getUUID();
            state.lastPosition = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        }

        state.armed = true;
        state.detonationTick = level.getGameTime() + 20L;
        level.sendParticles(
                ParticleTypes.FLAME,
                state.lastPosition.x,
                state.lastPosition.y,
                state.lastPosition.z,
                2,
                0.1D,
                0.1D,
                0.1D,
                0.01D
        );
        level.playSound(null, arrow.blockPosition(), SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.35F, 1.4F);
    }

    public void tickArrow(final AbstractArrow arrow, final ServerLevel level) {
        final ExplosiveArrowState state = this.explosiveArrows.get(arrow.getUUID());

        if (state == null || !state.armed || state.detonated || arrow.isRemoved()) {
            return;
        }

        this.tickExplosiveState(state, level, arrow);

        if (state.detonated) {
            this.explosiveArrows.remove(arrow.getUUID());
        }
    }

    public void tickDetachedStates(final ServerLevel level) {
        final long now = level.getGameTime();

        // Iterates over a copy because entries are removed during the loop.
        for (Map.Entry<UUID, ExplosiveArrowState> entry : new ArrayList<>(this.explosiveArrows.entrySet())) {
            final UUID arrowId = entry.getKey();
            final ExplosiveArrowState state = entry.getValue();

            if (state.detonated) {
                this.explosiveArrows.remove(arrowId);
                continue;
            }

            final Entity entity = level.getEntity(arrowId);

            // States whose arrow still exists are left to tickArrow.
            if (entity instanceof AbstractArrow arrow && !arrow.isRemoved()) {
                continue;
            }

            // 已点燃的状态在箭矢实体消失后继续独立计时；未点燃的仅在实体已不存在时丢弃。
            if (!state.armed) {
                if (entity == null) {
                    this.explosiveArrows.remove(arrowId);
                }
                continue;
            }

            // With no arrow, flame cadence follows game time and a missing position falls back to
            // Vec3.ZERO.
            this.tickExplosiveState(state, level, null);

            if (state.detonated || now >= state.detonationTick) {
                this.explosiveArrows.remove(arrowId);
            }
        }
    }

    private void tickExplosiveState(
            final ExplosiveArrowState state,
            final ServerLevel level,
            final AbstractArrow arrow
    ) {
        if (state.detonated) {
            return;
        }

        // While the anchored entity exists the blast point tracks its mid-height; otherwise the
        // last known point is kept.
        final Entity attached = state.attachedEntity == null ? null : level.getEntity(state.attachedEntity);

        if (attached != null && !attached.isRemoved()) {
            state.lastPosition = attached.position().add(0.0D, attached.getBbHeight() * 0.5D, 0.0D);
        } else if (state.lastPosition == null) {
            state.lastPosition = arrow != null ? arrow.position() : Vec3.ZERO;
        }

        final long remaining = state.detonationTick - level.getGameTime();

        final long particleTick = arrow != null ? arrow.tickCount : level.getGameTime();

        // Cadence quickens near the end: more than 10 ticks left flames every 5th tick, 5 to 10
        // every 2nd, 4 or fewer every tick with two particles; with 7 left and tick 36, 36 % 2 ==
        // 0 emits one.
        if (remaining > 0L && particleTick % (remaining <= 4L ? 1 : remaining <= 10L ? 2 : 5) == 0L) {
            final Vec3 position = state.lastPosition;
            level.sendParticles(
                    ParticleTypes.FLAME,
                    position.x,
                    position.y,
                    position.z,
                    remaining <= 4L ? 2 : 1,
                    0.1D,
                    0.1D,
                    0.1D,
                    0.01D
            );
        }

        if (remaining <= 0L) {
            // The flag is set before detonating, so neither caller can trigger the blast twice.
            state.detonated = true;
            this.detonateExplosiveArrow(state, level);

            if (arrow != null) {
                arrow.discard();
            }
        }
    }

    /**
     * Levels 1 and 2 have their own radius, damage share and knockback; every other value,
     * including ones below 1, takes the top tier.
     */
    private void detonateExplosiveArrow(final ExplosiveArrowState state, final ServerLevel level) {
        final Vec3 center = state.lastPosition == null ? Vec3.ZERO : state.lastPosition;
        final double radius = switch (state.level) {
            case 1 -> 2.0D;
            case 2 -> 2.5D;
            default -> 3.0D;
        };
        // 3 级及以上均按最高档计算。
        final double explosionPercent = switch (state.level) {
            case 1 -> 0.25D;
            case 2 -> 0.45D;
            default -> 0.65D;
        };
        final double knockbackStrength = switch (state.level) {
            case 1 -> 0.25D;
            case 2 -> 0.35D;
            default -> 0.45D;
        };
        final Entity owner = level.getEntity(state.owner);
        // The cube query is trimmed to a sphere by the distance check below, measured from each
        // target's bounding-box centre.
        final AABB box = new AABB(center, center).inflate(radius);

        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                living -> living.isAlive() && !living.isSpectator() && living != owner
        )) {
            final double distance = target.getBoundingBox().getCenter().distanceTo(center);

            if (distance > radius) {
                continue;
            }

            // Falloff runs from 1.0 at the centre to 0.35 at the edge. Attack damage 10, level 2,
            // distance 1.25 of 2.5 gives 1 - 0.65 * 0.5 = 0.675, so about 3.04 to a mob, 1.52 to a
            // player and 0.99 to a boss-tagged player.
            final double distanceMultiplier = 1.0D - 0.65D * Mth.clamp(distance / radius, 0.0D, 1.0D);
            double targetMultiplier = target instanceof Player ? 0.50D : 1.0D;

            if (target.entityTags().contains(ExplosiveArrowHandler.EXPLOSIVE_ARROW_BOSS_TAG)) {
                // 带 boss 标签的目标额外减伤 35%。
                targetMultiplier *= 0.65D;
            }

            // Capping at Float.MAX_VALUE keeps the float cast finite for huge attack damage.
            final float damage = (float) Math.min(
                    state.attackDamage * explosionPercent * distanceMultiplier * targetMultiplier,
                    Float.MAX_VALUE
            );

            if (damage > 0.0F) {
                // With no resolvable owner the damage source carries no attacker.
                final DamageSource source = owner == null
                        ? level.damageSources().source(ModDamageTypes.EXPLOSIVE_ARROW_DAMAGE_TYPE)
                        : level.damageSources().source(ModDamageTypes.EXPLOSIVE_ARROW_DAMAGE_TYPE, owner);
                target.hurtServer(level, source, damage);
            }

            Vec3 offset = target.getBoundingBox().getCenter().subtract(center);
            Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);

            // When the target sits on the blast point horizontally, as an anchored one can, the
            // push falls back to the owner-to-target direction; if that is also near zero, no
            // knockback is applied.
            if (horizontal.lengthSqr() < 1.0E-6D && owner != null) {
                horizontal = target.position().subtract(owner.position());
                horizontal = new Vec3(horizontal.x, 0.0D, horizontal.z);
            }

            if (horizontal.lengthSqr() > 1.0E-6D) {
                final double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
                // 被箭直接命中的目标击退减半。
                final double directTargetScale = state.attachedEntity != null
                        && state.attachedEntity.equals(target.getUUID()) ? 0.5D : 1.0D;
                // Push shares the distance falloff, halves for the anchored target and shrinks
                // with knockback resistance clamped to 0..1; lift is a quarter of the push, capped
                // at 0.12.
                final double push = knockbackStrength * distanceMultiplier * directTargetScale * (1.0D - resistance);
                final Vec3 direction = horizontal.normalize();
                final Vec3 current = target.getDeltaMovement();
                target.setDeltaMovement(
                        current.x + direction.x * push,
                        current.y + Math.min(0.12D, push * 0.25D),
                        current.z + direction.z * push
                );
                target.syncVelocity = true;
            }
        }

        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Smoke grows with level: 14 particles at level 1, 26 at level 3.
        level.sendParticles(
                ParticleTypes.SMOKE,
                center.x,
                center.y,
                center.z,
                8 + state.level * 6,
                radius * 0.30D,
                radius * 0.25D,
                radius * 0.30D,
                0.04D
        );
        level.playSound(
                null,
                BlockPos.containing(center),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                0.65F,
                1.15F
        );
    }

    /**
     * Owner, level and attack damage are fixed at recordShot; arm sets the fuse, position and
     * anchor, ticking keeps the position current, and armed and detonated only move from false to
     * true.
     */
    private static final class ExplosiveArrowState {
        private final UUID owner;
        private final int level;
        private final double attackDamage;
        private long detonationTick;
        private Vec3 lastPosition;
        private UUID attachedEntity;
        private boolean armed;
        private boolean detonated;

        private ExplosiveArrowState(final UUID owner, final int level, final double attackDamage) {
            this.owner = owner;
            this.level = level;
            this.attackDamage = attackDamage;
        }
    }
}
