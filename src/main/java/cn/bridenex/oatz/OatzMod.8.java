package cn.bridenex.oatz;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class OatzMod implements ModInitializer {
    private static final Identifier BLEEDING_ID = Identifier.fromNamespaceAndPath("wsee", "bleeding");
    private static final Identifier FALLING_STAR_ID = Identifier.fromNamespaceAndPath("wsee", "falling_star");
    private static final Identifier SHOCK_RING_ID = Identifier.fromNamespaceAndPath("wsee", "shock_ring");

    private static OatzMod INSTANCE;

    private static final ResourceKey<DamageType> EXPLOSIVE_ARROW_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("wsee", "explosive_arrow")
    );
    private static final ResourceKey<DamageType> SHOCK_RING_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("wsee", "shock_ring")
    );

    private final Map<UUID, UUID> bleedingAttackers = new HashMap<>();
    private final Map<UUID, Long> bleedingNextDamage = new HashMap<>();
    private final Set<UUID> bleedingDamage = new HashSet<>();

    private final Map<UUID, SurgeState> surgeStates = new HashMap<>();

    private final Map<UUID, FallingStarAttack> fallingStarAttacks = new HashMap<>();
    private final List<FallingStarVisual> fallingStarVisuals = new ArrayList<>();

    private final Map<UUID, ShockRingAttack> shockRingAttacks = new HashMap<>();
    private final List<ShockRingInstance> shockRingInstances = new ArrayList<>();

    private record FallingStarAttack(UUID target, int level, double fallDistance, long tick) {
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

    private void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() > 0.0F && event.getSource().is(DamageTypes.MACE_SMASH) && event.getSource().getDirectEntity() instanceof Player attacker
                && event.getEntity() instanceof LivingEntity livingTarget) {
            triggerFallingStar(attacker, livingTarget);
            triggerShockRing(attacker, livingTarget);
        }

        if (event.getHealthDamage() > 0.0F && event.getSource().getDirectEntity() instanceof ThrownTrident trident
                && trident.level() instanceof ServerLevel level) {
            captureTridentState(trident, level);
            SurgeState state = surgeStates.get(trident.getUUID());
            if (state != null && state.active && state.outbound && state.surgeLevel > 0) {
                level.sendParticles(ParticleTypes.SPLASH, trident.getX(), trident.getY(), trident.getZ(), 4 + state.surgeLevel * 4,
                        0.25D, 0.25D, 0.25D, 0.10D);
                level.playSound(null, trident.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.55F,
                        1.0F + state.surgeLevel * 0.05F);
            }
            if (state != null && state.outbound && state.tetherLevel > 0 && !state.tetherTriggered) {
                if (event.getEntity().isAlive() && trident.getOwner() instanceof LivingEntity shooter) {
                    state.tetherTriggered = true;
                    applyTether(event.getEntity(), shooter, level, state.tetherLevel);
                    level.playSound(null, event.getEntity().blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS,
                            0.45F, 1.35F);
                }
            }
        }

        if (event.getEntity() instanceof ServerPlayer player && player.getHealth() > 0.0F) {
            tryTriggerHolyLight(player);
        }

        if (event.getSource().is(EXPLOSIVE_ARROW_DAMAGE_TYPE)) {
            return;
        }
        if (event.getSource().is(SHOCK_RING_DAMAGE_TYPE)) {
            return;
        }
        applyFrostbite(event);
        recordComboStrikeHit(event);
        recordBattleMomentumHit(event);

        if (event.getHealthDamage() <= 0.0F) {
            return;
        }

        if (bleedingDamage.contains(event.getEntity().getUUID())) {
            return;
        }

        if (!(event.getSource().getDirectEntity() instanceof Player attacker)) {
            return;
        }

        ItemStack weapon = attacker.getMainHandItem();
        if (!weapon.is(ItemTags.SPEARS)) {
            weapon = attacker.getOffhandItem();
        }
        int bleedingLevel = enchantmentLevel(attacker, weapon, BLEEDING_ID);
        if (bleedingLevel <= 0) {
            return;
        }

        MobEffectInstance existing = event.getEntity().getEffect(BLEEDING_EFFECT.holder());
        if (existing != null && existing.getAmplifier() > bleedingLevel - 1) {
            return;
        }

        int duration = 60 + (bleedingLevel * 20);
        event.getEntity().addEffect(new MobEffectInstance(BLEEDING_EFFECT.holder(), duration, bleedingLevel - 1,
                false, true, true));

        UUID targetId = event.getEntity().getUUID();
        bleedingAttackers.put(targetId, attacker.getUUID());
        bleedingNextDamage.put(targetId, event.getEntity().level().getGameTime() + 20L);
        persistentData(event.getEntity()).putString("oatz_bleeding_attacker", attacker.getUUID().toString());
    }

    private void triggerFallingStar(Player attacker, LivingEntity primaryTarget) {
        FallingStarAttack attack = fallingStarAttacks.remove(attacker.getUUID());
        if (attack == null || attack.tick() != attacker.level().getGameTime() || !attack.target().equals(primaryTarget.getUUID())) {
            return;
        }
        if (attack.fallDistance() < 4.0D) {
            return;
        }
        if (!attacker.getMainHandItem().is(net.minecraft.world.item.Items.MACE)) {
            return;
        }
        if (enchantmentLevel(attacker, attacker.getMainHandItem(), FALLING_STAR_ID) <= 0) {
            return;
        }
        if (!(attacker.level() instanceof ServerLevel level)) {
            return;
        }

        int enchantmentLevel = Mth.clamp(attack.level(), 1, 3);
        double radius = fallingStarRadius(enchantmentLevel);
        Vec3 center = primaryTarget.position();
        int duration = 10;
        int particleCount = fallingStarParticleCount(enchantmentLevel);
        AABB area = new AABB(center, center).inflate(radius);

        int slownessAmplifier = enchantmentLevel == 3 ? 1 : 0;
        int slownessDuration = enchantmentLevel == 1 ? 40 : 60;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && !entity.isSpectator() && entity != attacker && attacker.canAttack(entity)
                        && (!(entity instanceof Player) || level.isPvpAllowed())
                        && entity.position().distanceToSqr(center) <= radius * radius)) {
            MobEffectInstance existing = target.getEffect(MobEffects.SLOWNESS);
            if (existing == null || existing.getAmplifier() < slownessAmplifier
                    || (existing.getAmplifier() == slownessAmplifier && existing.getDuration() < slownessDuration)) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slownessDuration, slownessAmplifier, false, true, true));
            }
        }
        fallingStarVisuals.add(new FallingStarVisual(level.dimension(), center, radius, enchantmentLevel, duration,
                particleCount, attack.fallDistance(), level.getGameTime()));
        level.playSound(null, net.minecraft.core.BlockPos.containing(center), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.45F, 1.20F);
    }

    private void tickFallingStarVisuals(net.minecraft.server.MinecraftServer server) {
        Iterator<FallingStarVisual> iterator = fallingStarVisuals.iterator();
        while (iterator.hasNext()) {
            FallingStarVisual visual = iterator.next();
            ServerLevel level = server.getLevel(visual.dimension());
            if (level == null) {
                iterator.remove();
                continue;
            }

            long elapsed = level.getGameTime() - visual.startedAt();
            if (elapsed < 0L || elapsed >= visual.duration()) {
                iterator.remove();
                continue;
            }

            int desired = (int) Math.ceil((elapsed + 1.0D) * visual.particleCount() / (double) visual.duration());
            while (visual.emitted < desired) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
                double distance = Math.sqrt(level.getRandom().nextDouble()) * visual.radius();
                double x = visual.center().x + Math.cos(angle) * distance;
                double z = visual.center().z + Math.sin(angle) * distance;
                double y = visual.center().y + 3.0D + level.getRandom().nextDouble() * 3.0D;
                double speed = 0.28D + Math.min(0.18D, Math.max(0.0D, visual.fallDistance() - 4.0D) * 0.02D);
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 0, 0.0D, -speed, 0.0D, 1.0D);
                if ((visual.emitted & 1) == 0) {
                    level.sendParticles(ParticleTypes.CRIT, x, y, z, 0, 0.0D, -speed * 0.8D, 0.0D, 1.0D);
                }
                visual.emitted++;
            }

            if (elapsed + 1L == visual.duration()) {
                level.sendParticles(ParticleTypes.CLOUD, visual.center().x, visual.center().y + 0.1D, visual.center().z,
                        4, 0.20D, 0.08D, 0.20D, 0.02D);
            }
        }
    }

    private void triggerShockRing(Player attacker, LivingEntity primaryTarget) {
        ShockRingAttack attack = shockRingAttacks.remove(attacker.getUUID());
        if (attack == null || attack.tick != attacker.level().getGameTime() || !attack.target.equals(primaryTarget.getUUID())) {
            return;
        }
        if (attack.baseDamage <= 0.0F) {
            return;
        }
        if (attack.fallDistance <= 1.5D) {
            return;
        }
        if (!attacker.getMainHandItem().is(net.minecraft.world.item.Items.MACE)) {
            return;
        }
        if (enchantmentLevel(attacker, attacker.getMainHandItem(), SHOCK_RING_ID) <= 0) {
            return;
        }
        if (!(attacker.level() instanceof ServerLevel level)) {
            return;
        }

        int enchantmentLevel = Mth.clamp(attack.level, 1, 3);
        ShockRingInstance instance = new ShockRingInstance(
                attacker.getUUID(),
                primaryTarget.getUUID(),
                level.dimension(),
                primaryTarget.position(),
                enchantmentLevel,
                attack.baseDamage
        );
        shockRingInstances.add(instance);
        level.playSound(null, net.minecraft.core.BlockPos.containing(instance.center), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 0.55F, 0.82F);
    }

    private void tickShockRingInstances(net.minecraft.server.MinecraftServer server) {
        Iterator<ShockRingInstance> iterator = shockRingInstances.iterator();
        while (iterator.hasNext()) {
            ShockRingInstance instance = iterator.next();
            ServerLevel level = server.getLevel(instance.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }

            instance.previousRadius = instance.currentRadius;
            instance.currentRadius = Math.min(instance.maxRadius, instance.currentRadius + instance.expansionSpeed);

            double thickness = 0.65D;
            double queryRadius = instance.currentRadius + thickness;
            AABB area = new AABB(instance.center, instance.center).inflate(queryRadius, 2.5D, queryRadius);
            Player owner = server.getPlayerList().getPlayer(instance.owner);
            DamageSource source = owner == null
                    ? level.damageSources().source(SHOCK_RING_DAMAGE_TYPE)
                    : level.damageSources().source(SHOCK_RING_DAMAGE_TYPE, owner);
            float damage = (float) Math.min(instance.baseDamage * instance.damageMultiplier, Float.MAX_VALUE);

            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area)) {
                if (!target.isAlive() || target.isSpectator() || target.getUUID().equals(instance.owner)
                        || instance.hitEntityUUIDs.contains(target.getUUID())) {
                    continue;
                }

                // only entities inside the band the ring swept over this tick
                Vec3 offset = target.position().subtract(instance.center);
                double horizontalDistance = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
                if (horizontalDistance <= instance.previousRadius - thickness
                        || horizontalDistance > instance.currentRadius + thickness) {
                    continue;
                }

                double verticalDistance = Math.abs(target.getBoundingBox().getCenter().y - instance.center.y);
                if (verticalDistance > 1.75D) {
                    continue;
                }
                if (target instanceof Player && !level.isPvpAllowed()) {
                    instance.hitEntityUUIDs.add(target.getUUID());
                    continue;
                }
                if (owner != null && !owner.canAttack(target)) {
                    instance.hitEntityUUIDs.add(target.getUUID());
                    continue;
                }
                instance.hitEntityUUIDs.add(target.getUUID());

                // a block between the ring centre and the target shields it
                Vec3 from = instance.center.add(0.0D, 0.2D, 0.0D);
                Vec3 to = target.getBoundingBox().getCenter();
                BlockHitResult obstruction = level.clip(new ClipContext(
                        from,
                        to,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        target
                ));
                if (obstruction.getType() == HitResult.Type.BLOCK
                        && obstruction.getLocation().distanceToSqr(from) + 1.0E-4D < to.distanceToSqr(from)) {
                    continue;
                }

                boolean damaged = target.hurtServer(level, source, damage);
                if (damaged && target.isAlive()) {
                    Vec3 pushDirection = new Vec3(offset.x, 0.0D, offset.z);
                    if (pushDirection.lengthSqr() > 1.0E-6D) {
                        double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
                        double scale = (1.0D - resistance) * instance.knockbackStrength;
                        Vec3 push = pushDirection.normalize().scale(scale);
                        target.push(push.x, 0.08D * (1.0D - resistance), push.z);
                        target.hurtMarked = true;
                    }
                }
            }

            int particleCount = Math.min(48, Math.max(6, (int) Math.ceil((Math.PI * 2.0D * Math.max(0.5D, instance.currentRadius)) / 0.6D)));
            for (int i = 0; i < particleCount; i++) {
                double angle = (Math.PI * 2.0D * i) / particleCount;
                double x = instance.center.x + Math.cos(angle) * instance.currentRadius;
                double z = instance.center.z + Math.sin(angle) * instance.currentRadius;
                level.sendParticles(ParticleTypes.POOF, x, instance.center.y + 0.16D, z, 1, 0.03D, 0.04D, 0.03D, 0.01D);
                if (i % 7 == 0) {
                    level.sendParticles(ParticleTypes.CRIT, x, instance.center.y + 0.2D, z, 1, 0.02D, 0.03D, 0.02D, 0.02D);
                }
            }

            instance.age++;
            if (instance.currentRadius >= instance.maxRadius || instance.age > 8) {
                iterator.remove();
            }
        }
    }

    private static double fallingStarRadius(int level) {
        return switch (level) {
            case 1 -> 3.0D;
            case 2 -> 4.0D;
            default -> 5.0D;
        };
    }

    private static int fallingStarParticleCount(int level) {
        return switch (level) {
            case 1 -> 10;
            case 2 -> 16;
            default -> 24;
        };
    }
    
    public static void applySurgeKnockbackAfterHit(ThrownTrident trident, LivingEntity target) {
        OatzMod instance = INSTANCE;
        if (instance == null) {
            return;
        }
    
        if (!(trident.level() instanceof ServerLevel level)) {
            return;
        }
    
        instance.captureTridentState(trident, level);
    
        SurgeState state = instance.surgeStates.get(trident.getUUID());
        if (state == null || !state.active || !state.outbound || state.surgeLevel <= 0) {
            return;
        }
    
        if (!target.isAlive()) {
            return;
        }
    
        Vec3 horizontal = state.launchDirection;
        if (horizontal.lengthSqr() <= 1.0E-6D) {
            return;
        }
    
        double extraKnockback = switch (state.surgeLevel) {
            case 1 -> 0.10D;
            case 2 -> 0.20D;
            default -> 0.30D;
        };
    
        Vec3 push = horizontal.normalize().scale(extraKnockback);
        Vec3 current = target.getDeltaMovement();
    
        target.setDeltaMovement(
                current.x + push.x,
                current.y,
                current.z + push.z
        );
        target.hurtMarked = true;
    }
    
    public static float modifySurgeDamage(ThrownTrident trident, float amount) {
        OatzMod instance = INSTANCE;
        if (instance == null) {
            return amount;
        }
    
        if (!(trident.level() instanceof ServerLevel level)) {
            return amount;
        }
    
        if (amount <= 0.0F) {
            return amount;
        }
    
        instance.captureTridentState(trident, level);
    
        SurgeState state = instance.surgeStates.get(trident.getUUID());
        if (state == null || !state.outbound || state.surgeLevel <= 0) {
            return amount;
        }
    
        if (!state.active && persistentData(trident).getBoolean("wsee_surge_active").orElse(false)) {
            state.active = true;
        }
    
        if (!state.active) {
            return amount;
        }
    
        return amount * surgeDamageMultiplier(state.surgeLevel);
    }
}
