/*
 * Tracks per-throw enchantment state for thrown tridents in a map keyed by the trident's UUID, and
 * applies four effects. A damage boost with knockback charges up while the trident flies through
 * water. A pull toward the thrower happens on the first damaging hit. An outward push on nearby
 * entities happens when the trident hits in water. Extra hits land on entities crossed while a
 * loyalty trident returns. tick drives each trident every tick, while onImpact,
 * modifyIncomingDamage and afterDamage call capture first so state exists before they read it. Map
 * entries are removed only in tick, once the owner is no longer living or the trident is removed.
 */
package cn.bridenex.oatz.projectile;

import cn.bridenex.oatz.enchantment.EnchantmentUtil;
import cn.bridenex.oatz.enchantment.EnchantmentValues;
import cn.bridenex.oatz.registry.ModEnchantments;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class TridentEnchantmentHandler {
    /**
     * Length of the hold window for an active boost. Each tick in water sets activeUntil to now +
     * 20. Last in water at tick 100 means the boost switches off at tick 120.
     */
    private static final int SURGE_HOLD_TICKS = 20;
    /**
     * Per-throw state shared by every handler method, looked up by the trident entity's UUID.
     */
    private final Map<UUID, SurgeState> surgeStates = new HashMap<>();

    /**
     * Mutable state for one throw: enchantment levels, the surge charge and hold timers, one-shot
     * flags and the entities hit on return.
     */
    private static final class SurgeState {
        private int surgeLevel;
        private int tetherLevel;
        private int reboundLevel;
        private int hydroshockLevel;
        /**
         * Consecutive counted in-water ticks toward activation; reset to zero when out of water or
         * when the boost ends.
         */
        private int waterFlightTicks;
        private boolean active;
        /**
         * True until tick first sees noPhysics on the trident; it is never set back to true.
         */
        private boolean outbound = true;
        /**
         * One-shot flags, so tether and hydroshock each fire at most once per throw.
         */
        private boolean tetherTriggered;
        private boolean shockwaveTriggered;
        /**
         * Game tick of the last counted surge step, so tick and onImpact cannot both count the
         * same tick; the MIN_VALUE start lets the first call through.
         */
        private long lastSurgeAdvanceTick = Long.MIN_VALUE;
        /**
         * UUIDs already damaged on the return trip; its size is capped by reboundLevel.
         */
        private final Set<UUID> returnHitEntities = new HashSet<>();
        private long activeUntil;

        private SurgeState(int surgeLevel, int tetherLevel, int reboundLevel, int hydroshockLevel) {
            this.surgeLevel = surgeLevel;
            this.tetherLevel = tetherLevel;
            this.reboundLevel = reboundLevel;
            this.hydroshockLevel = hydroshockLevel;
        }
    }

    /**
     * Runs only for an outbound trident whose shockwave is unused. Water counts if the trident's
     * box touches water or the hit location lies in a water block.
     */
    public void onImpact(ThrownTrident trident, ServerLevel level, ProjectileImpactEvent event) {
        capture(trident, level);
        SurgeState state = surgeStates.get(trident.getUUID());
        if (state == null || !state.outbound || state.shockwaveTriggered) {
            return;
        }
        if (state.surgeLevel > 0 && isThrownTridentFlightState(trident)) {
            advanceSurgeWaterState(trident, level, state,
                    tridentTouchesWater(trident, level)
                            || level.getFluidState(BlockPos.containing(event.getRayTraceResult().getLocation())).is(FluidTags.WATER));
        }
        Entity owner = trident.getOwner();
        if (state.hydroshockLevel <= 0 || !(owner instanceof LivingEntity)) {
            return;
        }
        Vec3 impact = event.getRayTraceResult().getLocation();
        boolean inWater = trident.isInWater()
                || level.getFluidState(BlockPos.containing(impact)).is(FluidTags.WATER);
        if (!inWater) {
            return;
        }
        // The flag is set before the push, so later impacts of the same throw skip the shockwave.
        state.shockwaveTriggered = true;
        triggerHydroshock(trident, level, impact, state.hydroshockLevel);
    }

    /**
     * Scales damage only while the boost is active and the trident is outbound. Returning tridents
     * have noPhysics set and leave early, so return-trip hits from tickRebound are never boosted.
     */
    public void modifyIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getDirectEntity() instanceof ThrownTrident trident) || !(trident.level() instanceof ServerLevel level)) {
            return;
        }
        if (!isThrownTridentFlightState(trident)) {
            return;
        }
        capture(trident, level);
        SurgeState state = surgeStates.get(trident.getUUID());
        if (state == null || !state.active || !state.outbound || state.surgeLevel <= 0) {
            return;
        }
        event.setAmount(event.getAmount() * EnchantmentValues.surgeDamageMultiplier(state.surgeLevel));
    }

    /**
     * Runs only when health damage was actually dealt. The surge knockback and splash and the
     * tether pull are checked separately, so one hit can trigger both.
     */
    public void afterDamage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F
                || !(event.getSource().getDirectEntity() instanceof ThrownTrident trident)
                || !(trident.level() instanceof ServerLevel level)) {
            return;
        }
        capture(trident, level);
        SurgeState state = surgeStates.get(trident.getUUID());
        if (state != null && state.active && state.outbound && state.surgeLevel > 0) {
            // Knockback follows the trident's horizontal motion. Near-zero horizontal motion, as
            // in a straight drop, skips the push but still plays the splash.
            Vec3 horizontal = trident.getDeltaMovement().multiply(1.0, 0.0, 1.0);
            if (horizontal.lengthSqr() > 1.0E-6) {
                // Levels above 2 all use 0.30. At level 2 with motion (3, y, 4), the direction is
                // (0.6, 0, 0.8), so the target gains 0.12 on x and 0.16 on z.
                double knockback = switch (state.surgeLevel) {
                    case 1 -> 0.10D;
                    case 2 -> 0.20D;
                    default -> 0.30D;
                };
                Vec3 direction = horizontal.normalize();
                LivingEntity target = event.getEntity();
                Vec3 motion = target.getDeltaMovement();
                target.setDeltaMovement(motion.x + direction.x * knockback, motion.y, motion.z + direction.z * knockback);
                // Marks the new motion to be sent to clients.
                target.syncVelocity = true;
            }

            level.sendParticles(ParticleTypes.SPLASH, trident.getX(), trident.getY(), trident.getZ(),
                    4 + state.surgeLevel * 4, 0.25, 0.25, 0.25, 0.10);
            level.playSound(null, trident.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS,
                    0.55F, 1.0F + state.surgeLevel * 0.05F);
        }
        // Tether needs no active surge, only an outbound trident with a tether level and no
        // earlier trigger.
        if (state == null || !state.outbound || state.tetherLevel <= 0 || state.tetherTriggered) {
            return;
        }
        // A target that died from this hit leaves the flag unset, so a later hit of the same throw
        // can still tether.
        if (!event.getEntity().isAlive() || !(trident.getOwner() instanceof LivingEntity shooter)) {
            return;
        }
        state.tetherTriggered = true;
        applyTether(event.getEntity(), shooter, level, state.tetherLevel);
        level.playSound(null, event.getEntity().blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.45F, 1.35F);
    }

    /**
     * Pushes living entities away from the impact point, except the owner and spectators. Radius,
     * vertical reach, push and lift grow with level and are capped at level 3 values. Afterwards
     * it plays splash, bubble and two-ring wave effects.
     */
    private void triggerHydroshock(ThrownTrident trident, ServerLevel level, Vec3 center, int hydroLevel) {
        double radius = switch (hydroLevel) {
            case 1 -> 2.0D;
            case 2 -> 3.0D;
            default -> 4.0D;
        };
        double verticalRange = switch (hydroLevel) {
            case 1 -> 2.00D;
            case 2 -> 2.50D;
            default -> 3.00D;
        };
        double strength = switch (hydroLevel) {
            case 1 -> 0.35D;
            case 2 -> 0.50D;
            default -> 0.65D;
        };
        double vertical = switch (hydroLevel) {
            case 1 -> 0.08D;
            case 2 -> 0.12D;
            default -> 0.16D;
        };
        Entity owner = trident.getOwner();
        // The box query is wider than the circle at its corners, so each entity is filtered again
        // below by horizontal distance and by vertical gap.
        AABB box = new AABB(center, center).inflate(radius, verticalRange, radius);
        level.getEntitiesOfClass(LivingEntity.class, box, living -> living.isAlive() && !living.isSpectator() && living != owner)
                .forEach(living -> {
                    Vec3 offset = living.getBoundingBox().getCenter().subtract(center);
                    double horizontalLength = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
                    AABB bounds = living.getBoundingBox();
                    // Gap from the impact height to the entity's box; zero when the impact lies
                    // within the entity's vertical extent.
                    double verticalDistance = center.y < bounds.minY
                            ? bounds.minY - center.y
                            : center.y > bounds.maxY ? center.y - bounds.maxY : 0.0D;
                    if (horizontalLength > radius || verticalDistance > verticalRange) {
                        return;
                    }

                    Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
                    // An entity centred on the impact gets a fallback direction: away from the
                    // owner, then along the trident's horizontal motion. If both are zero it is
                    // not pushed.
                    if (horizontalLength < 1.0E-6 && owner != null) {
                        horizontal = living.position().subtract(owner.position()).multiply(1.0, 0.0, 1.0);
                        horizontalLength = horizontal.length();
                    }
                    if (horizontalLength < 1.0E-6) {
                        horizontal = trident.getDeltaMovement().multiply(1.0, 0.0, 1.0);
                        horizontalLength = horizontal.length();
                    }
                    if (horizontalLength < 1.0E-6) {
                        return;
                    }
                    // Knockback resistance is clamped to 0..1 and scales both push parts. At level
                    // 2 with resistance 0.4, the horizontal push is 0.5 × 0.6 = 0.30 and the lift
                    // is 0.12 × 0.6 = 0.072; with full resistance nothing changes.
                    double resistance = Mth.clamp(living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
                    double scale = 1.0 - resistance;
                    Vec3 direction = horizontal.scale(1.0 / horizontalLength);
                    Vec3 current = living.getDeltaMovement();
                    living.setDeltaMovement(current.x + direction.x * strength * scale, current.y + vertical * scale,
                            current.z + direction.z * strength * scale);
                    living.syncVelocity = true;
                    // Players also get a motion packet sent straight to their connection, so their
                    // own client applies the push.
                    if (living instanceof ServerPlayer player) {
                        player.connection.send(new ClientboundSetEntityMotionPacket(player));
                    }
                });

        int particles = switch (hydroLevel) {
            case 1 -> 10;
            case 2 -> 17;
            default -> 25;
        };
        level.sendParticles(ParticleTypes.SPLASH, center.x, center.y, center.z, particles,
                radius * 0.35D, 0.20D, radius * 0.35D, 0.18D);
        // Bubble count is half the splash count but at least 4, so level 1 gives 5.
        level.sendParticles(ParticleTypes.BUBBLE, center.x, center.y, center.z, Math.max(4, particles / 2),
                radius * 0.25D, 0.20D, radius * 0.25D, 0.08D);
        // Two rings at half and full radius, each with 10 + 4 × level points (14 at level 1). The
        // second ring is turned by half a step, so its points fall between those of the first
        // ring.
        int wavePoints = 10 + hydroLevel * 4;
        for (int ring = 1; ring <= 2; ring++) {
            double ringRadius = radius * ring / 2.0D;
            for (int point = 0; point < wavePoints; point++) {
                double angle = Math.PI * 2.0D * point / wavePoints + (ring == 2 ? Math.PI / wavePoints : 0.0D);
                double x = center.x + Math.cos(angle) * ringRadius;
                double z = center.z + Math.sin(angle) * ringRadius;
                level.sendParticles(ParticleTypes.SPLASH, x, center.y + 0.08D, z, 1,
                        Math.cos(angle) * 0.03D, 0.04D, Math.sin(angle) * 0.03D, 0.02D);
            }
        }
        level.playSound(null, trident.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS,
                0.70F, 0.85F + hydroLevel * 0.08F);
    }

    /**
     * Reads all four levels from the shooter and weapon on every tick. A zero reading keeps the
     * stored level, because only positive values overwrite state. Once outbound ends, only the
     * return logic runs.
     */
    public void tick(ThrownTrident trident, ServerLevel level) {
        ItemStack weapon = tridentItemStack(trident);
        Entity owner = trident.getOwner();
        if (!(owner instanceof LivingEntity shooter)) {
            surgeStates.remove(trident.getUUID());
            return;
        }
        int surgeLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.SURGE_ID);
        int tetherLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.TETHER_ID);
        int reboundLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.REBOUND_ID);
        int hydroshockLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.HYDROSHOCK_ID);
        SurgeState state = surgeStates.get(trident.getUUID());
        // A trident with no state and no enchantments is not tracked at all.
        if (state == null && surgeLevel <= 0 && tetherLevel <= 0 && reboundLevel <= 0 && hydroshockLevel <= 0) {
            return;
        }
        if (trident.isRemoved()) {
            surgeStates.remove(trident.getUUID());
            return;
        }
        state = surgeStates.computeIfAbsent(
                trident.getUUID(),
                ignored -> new SurgeState(surgeLevel, tetherLevel, reboundLevel, hydroshockLevel)
        );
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
        // The first tick with noPhysics ends the outbound phase for good and switches the surge
        // boost off.
        if (state.outbound && trident.noPhysics) {
            state.outbound = false;
            state.active = false;
            state.waterFlightTicks = 0;
        }
        if (!state.outbound) {
            tickRebound(trident, shooter, state, level);
            return;
        }
        if (state.surgeLevel <= 0) {
            return;
        }
        long now = level.getGameTime();
        boolean inWater = tridentTouchesWater(trident, level);
        // An active boost is refreshed or expired here on every tick. An inactive one charges
        // through advanceSurgeWaterState, whose tick stamp keeps an impact in the same tick from
        // counting twice.
        if (state.active) {
            if (inWater) {
                state.activeUntil = now + SURGE_HOLD_TICKS;
            } else if (now >= state.activeUntil) {
                state.active = false;
                state.waterFlightTicks = 0;
            }
        } else if (inWater) {
            advanceSurgeWaterState(trident, level, state, true);
        } else {
            state.waterFlightTicks = 0;
        }

        if (state.active && trident.tickCount % 2 == 0) {
            // Integer division gives 1 bubble at levels 1 and 2, and 2 at level 3.
            int count = state.surgeLevel == 1 ? 1 : 1 + state.surgeLevel / 3;
            level.sendParticles(ParticleTypes.BUBBLE, trident.getX(), trident.getY(), trident.getZ(),
                    count, 0.12, 0.12, 0.12, 0.03);
        } else if (!state.active && inWater && trident.tickCount % Math.max(2, 6 - state.surgeLevel) == 0) {
            level.sendParticles(ParticleTypes.BUBBLE, trident.getX(), trident.getY(), trident.getZ(),
                    state.surgeLevel, 0.10, 0.10, 0.10, 0.02);
        }
    }

    /**
     * A trident counts as flying outward only while it is not removed and noPhysics is false.
     */
    private static boolean isThrownTridentFlightState(ThrownTrident trident) {
        return !trident.isRemoved() && !trident.noPhysics;
    }

    /**
     * Besides the entity's own water check, it scans every block overlapping the box grown by
     * 0.05, so a trident grazing a water surface still counts.
     */
    private static boolean tridentTouchesWater(ThrownTrident trident, ServerLevel level) {
        if (trident.isInWater()) {
            return true;
        }
        AABB box = trident.getBoundingBox().inflate(0.05D);
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shared step of the surge charge used by tick and onImpact. It ignores returning or removed
     * tridents and counts at most once per game tick.
     */
    private static void advanceSurgeWaterState(ThrownTrident trident, ServerLevel level, SurgeState state, boolean inWater) {
        if (state.surgeLevel <= 0 || !state.outbound || !isThrownTridentFlightState(trident)) {
            return;
        }
        long now = level.getGameTime();
        if (state.lastSurgeAdvanceTick == now) {
            return;
        }
        state.lastSurgeAdvanceTick = now;
        if (state.active) {
            if (inWater) {
                state.activeUntil = now + SURGE_HOLD_TICKS;
            } else if (now >= state.activeUntil) {
                state.active = false;
                state.waterFlightTicks = 0;
            }
            return;
        }

        // Any tick out of water before activation restarts the charge from zero.
        if (!inWater) {
            state.waterFlightTicks = 0;
            return;
        }
        state.waterFlightTicks++;
        int required = EnchantmentValues.surgeRequiredWaterTicks(state.surgeLevel);
        // On reaching the required count, the boost turns on with a full hold window, a splash and
        // a sound.
        if (state.waterFlightTicks >= required) {
            state.active = true;
            state.activeUntil = now + SURGE_HOLD_TICKS;
            level.sendParticles(ParticleTypes.SPLASH, trident.getX(), trident.getY(), trident.getZ(),
                    4 + state.surgeLevel * 4, 0.25, 0.25, 0.25, 0.12);
            level.playSound(null, trident.blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.45F, 1.1F);
        }
    }

    /**
     * Creates state on demand so the event handlers have levels even before tick has run. Existing
     * levels are merged with max, so a call here only keeps or raises them. Without a living owner
     * or any enchantment it changes nothing.
     */
    public void capture(ThrownTrident trident, ServerLevel level) {
        Entity owner = trident.getOwner();
        if (!(owner instanceof LivingEntity shooter)) {
            return;
        }
        ItemStack weapon = tridentItemStack(trident);
        int surge = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.SURGE_ID);
        int tether = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.TETHER_ID);
        int rebound = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.REBOUND_ID);
        int hydroshock = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.HYDROSHOCK_ID);
        if (surge <= 0 && tether <= 0 && rebound <= 0 && hydroshock <= 0) {
            return;
        }
        SurgeState state = surgeStates.computeIfAbsent(trident.getUUID(),
                ignored -> new SurgeState(surge, tether, rebound, hydroshock));
        state.surgeLevel = Math.max(state.surgeLevel, surge);
        state.tetherLevel = Math.max(state.tetherLevel, tether);
        state.reboundLevel = Math.max(state.reboundLevel, rebound);
        state.hydroshockLevel = Math.max(state.hydroshockLevel, hydroshock);
    }

    /**
     * Prefers the pickup stack, then the weapon item, and falls back to EMPTY so enchantment
     * lookups always get a non-null stack.
     */
    private static ItemStack tridentItemStack(ThrownTrident trident) {
        ItemStack pickup = trident.getPickupItemStackOrigin();
        if (pickup != null && !pickup.isEmpty()) {
            return pickup;
        }
        ItemStack weapon = trident.getWeaponItem();
        return weapon == null ? ItemStack.EMPTY : weapon;
    }

    /**
     * Pulls the target horizontally toward the shooter, with lift equal to the height difference
     * divided by the horizontal distance (at least 1), clamped to ±0.25. With the shooter 4 blocks
     * away and 2 higher, the lift is 0.5, clamped to 0.25. A target directly below or above the
     * shooter gets no pull and no particles.
     */
    private static void applyTether(LivingEntity target, LivingEntity shooter, ServerLevel level, int tetherLevel) {
        Vec3 offset = shooter.getPosition(1.0F).subtract(target.getPosition(1.0F));
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        double horizontalLength = horizontal.length();
        if (horizontalLength < 1.0E-6) {
            return;
        }

        double pullStrength = switch (tetherLevel) {
            case 1 -> 0.35D;
            case 2 -> 0.50D;
            default -> 0.65D;
        };
        // Same resistance scaling as the hydroshock push: at resistance 1 the target's motion is
        // unchanged.
        double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        double scale = 1.0 - resistance;
        Vec3 direction = horizontal.scale(1.0 / horizontalLength);
        double vertical = Mth.clamp(offset.y / Math.max(1.0, horizontalLength), -0.25, 0.25);
        Vec3 current = target.getDeltaMovement();
        target.setDeltaMovement(
                current.x + direction.x * pullStrength * scale,
                current.y + vertical * scale,
                current.z + direction.z * pullStrength * scale
        );
        target.syncVelocity = true;

        int particles = switch (tetherLevel) {
            case 1 -> 5;
            case 2 -> 8;
            default -> 12;
        };
        level.sendParticles(ParticleTypes.DRIPPING_WATER, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), particles, 0.25, 0.35, 0.25, 0.04);
    }

    /**
     * Works only for a player shooter, a rebound level above zero and a trident item with Loyalty.
     * It damages up to reboundLevel distinct entities over the whole return trip, nearest first.
     */
    private void tickRebound(ThrownTrident trident, LivingEntity shooter, SurgeState state, ServerLevel level) {
        if (state.reboundLevel <= 0
                || !(shooter instanceof Player)
                || EnchantmentHelper.getItemEnchantmentLevel(level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.LOYALTY), tridentItemStack(trident)) <= 0) {
            return;
        }
        Vec3 motion = trident.getDeltaMovement();
        if (motion.lengthSqr() < 1.0E-6) {
            return;
        }
        // Box swept along this tick's motion and grown by 0.35, so entities beside the path are
        // caught as well.
        AABB path = trident.getBoundingBox().expandTowards(motion).inflate(0.35D);
        int maxHits = state.reboundLevel;
        if (state.returnHitEntities.size() >= maxHits) {
            return;
        }
        level.getEntitiesOfClass(LivingEntity.class, path, target -> target != shooter && target.isAlive()
                        && !target.isSpectator() && !state.returnHitEntities.contains(target.getUUID())).stream()
                .sorted(Comparator.comparingDouble(target -> target.distanceToSqr(trident)))
                .limit(maxHits - state.returnHitEntities.size())
                .forEach(target -> {
                    DamageSource source = level.damageSources().trident(trident, shooter);
                    // Base damage 8 is adjusted by the item's enchantments, then scaled by level.
                    // Unmodified at level 2, that gives 8 × 0.45 = 3.6.
                    float normalDamage = EnchantmentHelper.modifyDamage(level, tridentItemStack(trident), target,
                            source, 8.0F);
                    float returnMultiplier = switch (state.reboundLevel) {
                        case 1 -> 0.30F;
                        case 2 -> 0.45F;
                        default -> 0.60F;
                    };
                    // Only a hurt that succeeds is recorded, so a target that took no damage can
                    // be tried again on a later tick.
                    if (target.hurtServer(level, source, normalDamage * returnMultiplier)) {
                        state.returnHitEntities.add(target.getUUID());
                        level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                                target.getZ(), 4 + state.reboundLevel * 3, 0.20, 0.30, 0.20, 0.08);
                        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                                target.getZ(), 2 + state.reboundLevel, 0.15, 0.20, 0.15, 0.02);
                        level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS,
                                0.45F, 1.15F);
                    }
                });
    }

}
