package cn.bridenex.oatz;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

public final class OatzMod implements ModInitializer {
    private static OatzMod INSTANCE;

    private static final Identifier EXPANSION_ID = Identifier.fromNamespaceAndPath("wsee", "expansion");
    private static final Identifier CLUSTER_ID = Identifier.fromNamespaceAndPath("wsee", "cluster");
    private static final Identifier HYDROSHOCK_ID = Identifier.fromNamespaceAndPath("wsee", "hydroshock");
    private static final Identifier OVERCHARGE_ID = Identifier.fromNamespaceAndPath("wsee", "overcharge");
    private static final Identifier EXPLOSIVE_ARROW_ID = Identifier.fromNamespaceAndPath("wsee", "explosive_arrow");
    private static final Identifier ARROW_RAIN_ID = Identifier.fromNamespaceAndPath("wsee", "arrow_rain");
    private static final Identifier TRACKING_ID = Identifier.fromNamespaceAndPath("wsee", "tracking");
    private static final Identifier FLYING_HOOK_ID = Identifier.fromNamespaceAndPath("wsee", "flying_hook");
    private static final Identifier SHIELD_ABSORPTION_LIMIT_ID = Identifier.fromNamespaceAndPath("wsee", "shield_absorption_limit");
    private final Map<UUID, ArrayDeque<QueuedProjectile>> delayedCrossbowShots = new HashMap<>();
    private final Map<UUID, Long> expansionShotTicks = new HashMap<>();
    private final Set<UUID> generatedClusterArrows = new HashSet<>();
    private final Set<UUID> generatedExpansionArrows = new HashSet<>();
    private final Map<UUID, OverchargeCharge> overchargeCharges = new HashMap<>();
    private final Map<UUID, Double> bowDrawRatios = new HashMap<>();
    private final Map<UUID, Float> shieldObservedAbsorption = new HashMap<>();
    private final Map<UUID, SurgeState> surgeStates = new HashMap<>();
    private final Map<UUID, ExplosiveArrowState> explosiveArrows = new HashMap<>();
    private final Map<UUID, ArrowRainState> arrowRainStates = new HashMap<>();
    private final Map<UUID, FlyingHookState> flyingHooks = new HashMap<>();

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

    private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {
    }

    private record QueuedProjectile(Projectile projectile, long dueTick) {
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

    private void clearShield(Player player) {
        CompoundTag data = persistentData(player);
        recordShieldAbsorptionChange(player);
        float ownedShield = (float) data.getDoubleOr("oatz_shield_remaining", data.getDoubleOr("oatz_shield_amount", 0.0));
        boolean owned = data.getBooleanOr("oatz_shield_effect", false);
        if (owned || !(ownedShield <= 0.0F)) {
            float preservedAbsorption = Math.max(0.0F, player.getAbsorptionAmount() - Math.max(0.0F, ownedShield));
            MobEffectInstance existingAbsorption = player.getEffect(MobEffects.ABSORPTION);
            player.setAbsorptionAmount(preservedAbsorption);
            if (owned && existingAbsorption != null) {
                player.removeEffect(MobEffects.ABSORPTION);
                if (preservedAbsorption > 0.0F) {
                    player.addEffect(new MobEffectInstance(existingAbsorption));
                }
            }
            if (player.getAttribute(Attributes.MAX_ABSORPTION) != null) {
                player.getAttribute(Attributes.MAX_ABSORPTION).removeModifier(SHIELD_ABSORPTION_LIMIT_ID);
            }
            data.remove("oatz_shield_effect");
            data.remove("oatz_shield_amount");
            data.remove("oatz_shield_remaining");
        }
        shieldObservedAbsorption.remove(player.getUUID());
    }

    private void recordShieldAbsorptionChange(Player player) {
        CompoundTag data = persistentData(player);
        if (!data.getBooleanOr("oatz_shield_effect", false)) {
            shieldObservedAbsorption.remove(player.getUUID());
            return;
        }
        float current = Math.max(0.0F, player.getAbsorptionAmount());
        Float previous = shieldObservedAbsorption.put(player.getUUID(), current);
        if (previous != null && current < previous) {
            float consumed = previous - current;
            float remaining = (float) data.getDoubleOr("oatz_shield_remaining", data.getDoubleOr("oatz_shield_amount", 0.0));
            data.putDouble("oatz_shield_remaining", Math.max(0.0F, remaining - consumed));
        }
    }

    private void onUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack crossbow = event.getResultStack();
        if (!(crossbow.getItem() instanceof CrossbowItem)) {
            return;
        }
        int level = enchantmentLevel(player, crossbow, EXPANSION_ID);
        if (level <= 0) {
            return;
        }
        ChargedProjectiles charged = crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (charged.isEmpty()) {
            return;
        }
        List<ItemStack> projectiles = charged.itemCopies();
        int wanted = Math.min(4, level + 1);
        while (projectiles.size() < wanted) {
            ItemStack extra = takeArrow(player);
            if (extra.isEmpty()) {
                break;
            }
            projectiles.add(extra);
        }
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.ofNonEmpty(projectiles));
        event.setResultStack(crossbow);
    }

    private void onUseItemStop(LivingEntityUseItemEvent.Stop event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getItem().getItem() instanceof BowItem)) {
            return;
        }
        int useDuration = event.getItem().getUseDuration(player);
        if (useDuration > 0) {
            int heldTicks = Math.max(0, useDuration - event.getDuration());
            bowDrawRatios.put(player.getUUID(), Mth.clamp(heldTicks / 20.0, 0.0, 1.0));
        }
        int level = enchantmentLevel(player, event.getItem(), OVERCHARGE_ID);
        if (level <= 0) {
            return;
        }
        int heldTicks = Math.max(0, useDuration - event.getDuration());
        int maxExtraTicks = switch (level) {
            case 1 -> 10;
            case 2 -> 15;
            default -> 20;
        };
        double ratio = Mth.clamp((heldTicks - 20.0) / maxExtraTicks, 0.0, 1.0);
        double maxDamageBonus = switch (level) {
            case 1 -> 0.07;
            case 2 -> 0.17;
            default -> 0.27;
        };
        double maxVelocityBonus = switch (level) {
            case 1 -> 0.05;
            case 2 -> 0.08;
            default -> 0.12;
        };
        overchargeCharges.put(player.getUUID(), new OverchargeCharge(
            1.0 + maxDamageBonus * ratio,
            1.0 + maxVelocityBonus * ratio
        ));
        if (player.level() instanceof ServerLevel serverLevel && ratio > 0.0) {
            Vec3 center = player.position().add(player.getLookAngle().scale(0.5)).add(0.0, player.getBbHeight() * 0.62, 0.0);
            serverLevel.sendParticles(
                ParticleTypes.ENCHANT,
                center.x,
                center.y,
                center.z,
                2 + (int)Math.round(ratio * 6.0),
                0.2,
                0.2,
                0.2,
                0.04
            );
            if (ratio >= 1.0) {
                serverLevel.sendParticles(
                    ParticleTypes.FIREWORK,
                    center.x,
                    center.y,
                    center.z,
                    4 + level * 2,
                    0.2,
                    0.2,
                    0.2,
                    0.05
                );
            }
        }
        if (ratio <= 0.0) {
            overchargeCharges.remove(player.getUUID());
        }
        clearOverchargeState(player);
    }

    private ItemStack takeArrow(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof ArrowItem) {
                ItemStack result = stack.copyWithCount(1);
                stack.shrink(1);
                return result;
            }
        }
        return ItemStack.EMPTY;
    }

    private void onProjectileJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof AbstractArrow arrow) || !(arrow.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (arrow instanceof ThrownTrident trident) {
            captureTridentState(trident, serverLevel);
        }
        if (persistentData(arrow).getBoolean("wsee_arrow_rain_projectile").orElse(false)
            || generatedExpansionArrows.remove(arrow.getUUID())
            || generatedClusterArrows.remove(arrow.getUUID())) {
            return;
        }

        ItemStack weapon = arrow.getWeaponItem();
        if (!(arrow.getOwner() instanceof LivingEntity shooter)) {
            return;
        }

        if (weapon.getItem() instanceof BowItem) {
            int explosiveLevel = enchantmentLevel(shooter, weapon, EXPLOSIVE_ARROW_ID);
            if (explosiveLevel > 0) {
                explosiveArrows.put(arrow.getUUID(), new ExplosiveArrowState(
                    shooter.getUUID(),
                    explosiveLevel,
                    shooter.getAttributeValue(Attributes.ATTACK_DAMAGE),
                    serverLevel.dimension()
                ));
            }
            Double recordedDrawRatio = bowDrawRatios.remove(shooter.getUUID());
            double drawRatio = recordedDrawRatio != null
                ? recordedDrawRatio
                : Mth.clamp(arrow.getDeltaMovement().length() / 3.0, 0.0, 1.0);
            int arrowRainLevel = enchantmentLevel(shooter, weapon, ARROW_RAIN_ID);
            if (arrowRainLevel > 0 && drawRatio >= 0.9) {
                arrowRainStates.put(arrow.getUUID(), new ArrowRainState(
                    shooter.getUUID(),
                    arrowRainLevel,
                    readArrowBaseDamage(arrow),
                    weapon,
                    serverLevel.dimension()
                ));
            }
            int trackingLevel = enchantmentLevel(shooter, weapon, TRACKING_ID);
            if (trackingLevel > 0 && drawRatio >= 0.8) {
                acquireTrackingTarget(arrow, shooter, trackingLevel, serverLevel);
            }
        }

        OverchargeCharge charge = overchargeCharges.remove(shooter.getUUID());
        if (charge != null) {
            applyOvercharge(arrow, charge, serverLevel);
            return;
        }
        if (!(weapon.getItem() instanceof CrossbowItem)) {
            return;
        }

        int expansion = enchantmentLevel(shooter, weapon, EXPANSION_ID);
        if (expansion > 0) {
            UUID shooterId = shooter.getUUID();
            long tick = serverLevel.getGameTime();
            // Only the first arrow of a shot in this tick queues the delayed follow-up arrows
            if (expansionShotTicks.putIfAbsent(shooterId, tick) == null) {
                ArrayDeque<QueuedProjectile> queue = delayedCrossbowShots.computeIfAbsent(shooterId, id -> new ArrayDeque<>());
                int extraCount = Math.min(3, expansion);
                ItemStack projectileStack = arrow.getPickupItemStackOrigin();
                Vec3 velocity = arrow.getDeltaMovement();
                for (int i = 1; i <= extraCount; i++) {
                    if (!(projectileStack.getItem() instanceof ArrowItem arrowItem)) {
                        break;
                    }
                    AbstractArrow extra = arrowItem.createArrow(serverLevel, projectileStack, shooter, weapon);
                    extra.setPos(arrow.position());
                    extra.shoot(velocity.x, velocity.y, velocity.z, (float)velocity.length(), 0.0F);
                    extra.setCritArrow(arrow.isCritArrow());
                    generatedExpansionArrows.add(extra.getUUID());
                    queue.add(new QueuedProjectile(extra, tick + i * 5L));
                }
            }
        }

        int cluster = enchantmentLevel(shooter, weapon, CLUSTER_ID);
        if (cluster > 0 && arrow.getPickupItemStackOrigin().getItem() instanceof ArrowItem arrowItem) {
            UUID volleyId = UUID.randomUUID();
            persistentData(arrow).putString("wsee_cluster_volley", volleyId.toString());
            float damageScale = switch (cluster) {
                case 1 -> 0.70F;
                case 2 -> 0.55F;
                default -> 0.45F;
            };
            arrow.setBaseDamage(2.0 * damageScale);
            int count = cluster + 1;
            float angle = (float)Math.toRadians(cluster == 1 ? 4.0 : cluster == 2 ? 3.0 : 2.0);
            Vec3 velocity = arrow.getDeltaMovement();
            double speed = velocity.length();
            Vec3 base = velocity.normalize();
            for (int i = 1; i < count; i++) {
                double offset = -angle + (2.0 * angle * i) / (count - 1);
                Vec3 direction = rotateAroundY(base, offset);
                AbstractArrow extra = arrowItem.createArrow(serverLevel, arrow.getPickupItemStackOrigin(), shooter, weapon);
                extra.setPos(arrow.position());
                extra.shoot(direction.x, direction.y, direction.z, (float)speed, 0.0F);
                extra.setBaseDamage(2.0 * damageScale);
                extra.setCritArrow(arrow.isCritArrow());
                persistentData(extra).putString("wsee_cluster_volley", volleyId.toString());
                generatedClusterArrows.add(extra.getUUID());
                serverLevel.addFreshEntity(extra);
            }
        }
    }

    private void onFishingHookJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof FishingHook hook)) {
            return;
        }
        if (!(hook.getOwner() instanceof Player owner) || !(hook.level() instanceof ServerLevel level)) {
            return;
        }
        int flyingLevel = enchantmentLevel(owner, owner.getMainHandItem(), FLYING_HOOK_ID);
        if (flyingLevel <= 0) {
            flyingLevel = enchantmentLevel(owner, owner.getOffhandItem(), FLYING_HOOK_ID);
        }
        if (flyingLevel > 0) {
            hook.setDeltaMovement(hook.getDeltaMovement().scale(1.0 + flyingLevel * 0.15));
            flyingHooks.put(owner.getUUID(), new FlyingHookState(hook.getUUID(), flyingLevel, level.dimension()));
        }
    }

    private void onProjectileImpact(ProjectileImpactEvent event) {
        if (deflectArrow(event)) {
            return;
        }
        if (event.getProjectile() instanceof AbstractArrow arrow && arrow.level() instanceof ServerLevel arrowLevel) {
            armExplosiveArrow(arrow, event, arrowLevel);
            armArrowRain(arrow, event, arrowLevel);
        }
        if (!(event.getProjectile() instanceof ThrownTrident trident) || !(trident.level() instanceof ServerLevel level) || trident.noPhysics) {
            return;
        }
        captureTridentState(trident, level);
        SurgeState state = surgeStates.get(trident.getUUID());
        if (state == null || !state.outbound || state.shockwaveTriggered || state.hydroshockLevel <= 0) {
            return;
        }
        if (!(trident.getOwner() instanceof LivingEntity shooter)
            || enchantmentLevel(shooter, tridentItemStack(trident), HYDROSHOCK_ID) <= 0) {
            return;
        }
        Vec3 impact = event.getRayTraceResult().getLocation();
        if (!trident.isInWater() && !level.getFluidState(BlockPos.containing(impact)).is(FluidTags.WATER)) {
            return;
        }
        state.shockwaveTriggered = true;
        LivingEntity directTarget = event.getRayTraceResult() instanceof EntityHitResult entityHit
            && entityHit.getEntity() instanceof LivingEntity living ? living : null;
        triggerHydroshock(trident, level, impact, directTarget, state.hydroshockLevel);
    }

    public static void handleArrowBlockImpact(AbstractArrow arrow, BlockHitResult hit) {
        OatzMod instance = INSTANCE;
        if (instance == null || !(arrow.level() instanceof ServerLevel level) || arrow.isRemoved()) {
            return;
        }
        ProjectileImpactEvent event = new ProjectileImpactEvent(arrow, hit);
        instance.armExplosiveArrow(arrow, event, level);
        instance.armArrowRain(arrow, event, level);
    }

}
