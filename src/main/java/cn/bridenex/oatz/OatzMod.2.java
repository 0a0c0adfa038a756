package cn.bridenex.oatz;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class OatzMod implements ModInitializer {

    private record FallingStarAttack(UUID target, int level, double fallDistance, long tick) {}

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

    private static final class BattleMomentumState {
        private int stacks;
        private int level;
        private long expiresAt;
        private long lastHitTick = Long.MIN_VALUE;
        private ResourceKey<Level> dimension;
        private boolean commandGranted;
        private int appliedStacks = -1;
        private int appliedLevel = -1;
        private boolean wasAtMax;

        private BattleMomentumState(int stacks, int level, long expiresAt, ResourceKey<Level> dimension,
                boolean commandGranted) {
            this.stacks = stacks;
            this.level = level;
            this.expiresAt = expiresAt;
            this.dimension = dimension;
            this.commandGranted = commandGranted;
        }
    }

    private static final class ComboState {
        private UUID target;
        private ItemStack weapon;
        private int stage;
        private ResourceKey<Level> dimension;

        private ComboState(UUID target, ItemStack weapon, int stage, ResourceKey<Level> dimension) {
            this.target = target;
            this.weapon = weapon;
            this.stage = stage;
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

    private static final class ForcedMarchState {
        private int sprintTicks;
        private int graceTicks;
        private int level;
        private boolean active;
        private boolean activationPlayed;
        private int appliedLevel = -1;
        private ResourceKey<Level> dimension;

        private ForcedMarchState(int level, ResourceKey<Level> dimension) {
            this.level = level;
            this.dimension = dimension;
        }
    }

    private record HolyField(Vec3 center, long expiresAt, long nextHealAt, int level) {}

    private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {}

    private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {}

    private record PendingFrostbiteAttack(UUID target, long tick, ItemStack weapon) {}

    private record PendingMeleeAttack(UUID target, long tick) {}

    private record QueuedProjectile(Projectile projectile, long dueTick) {}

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

    private static final class SwordWaveVisual {
        private final UUID owner;
        private final int level;
        private final Vec3 start;
        private final Vec3 direction;
        private final double distance;
        private final int steps;
        private final double attackDamage;
        private final Set<UUID> hitTargets = new HashSet<>();
        private int step;

        private SwordWaveVisual(UUID owner, int level, Vec3 start, Vec3 end, double attackDamage) {
            this.owner = owner;
            this.level = level;
            this.start = start;
            Vec3 delta = end.subtract(start);
            distance = delta.length();
            direction = delta.normalize();
            // One visual step per 1.5 blocks of travel
            steps = Math.max(1, (int) Math.ceil(distance / 1.5));
            this.attackDamage = attackDamage;
        }
    }

    private static final String EXPLOSIVE_ARROW_BOSS_TAG = "wsee:explosive_arrow_boss";
    private static final String DEFLECTED_KEY = "wsee_deflected";
    private static final String ARROW_RAIN_PROJECTILE_KEY = "wsee_arrow_rain_projectile";
    private static final String CLUSTER_VOLLEY_KEY = "wsee_cluster_volley";
    private static final Field ARROW_BASE_DAMAGE_FIELD = findArrowBaseDamageField();
    private static final Identifier SLOW_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "shield_bash_slow");
    private static final Identifier SHIELD_ABSORPTION_LIMIT_ID = Identifier.fromNamespaceAndPath("wsee",
            "shield_absorption_limit");
    private static final Identifier BATTLE_MOMENTUM_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
            "battle_momentum_attack_speed");
    private static final Identifier FORCED_MARCH_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
            "forced_march_movement_speed");
    private static final Identifier FOUNDATION_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
            "foundation_knockback_resistance");
    private static final int SURGE_HOLD_TICKS = 20;
    private static final int BASH_COOLDOWN_TICKS = 50;
    private static final int SLOW_TICKS = 10;
    private static final int MARCH_GRACE_TICKS = 15;
    private static final int WAVE_GROUND_RECHARGE_TICKS = 10;
    private static final int WAVE_GRACE_TICKS = 6;
    private static final double RANGE = 2.0;
    private static final double HALF_WIDTH = 0.75;
    private static final double HALF_ANGLE_COS = Math.cos(Math.atan2(HALF_WIDTH, RANGE));
    private static final double SWORD_AURA_HALF_WIDTH = 1.25;

    private final Map<UUID, Integer> cooldowns = new HashMap<>();
    private final Map<UUID, Long> slowedTargets = new HashMap<>();
    private final Map<UUID, Long> swordAuraTicks = new HashMap<>();
    private final Map<UUID, SwordWaveVisual> swordWaves = new HashMap<>();
    private final Map<UUID, ArrayDeque<QueuedProjectile>> delayedCrossbowShots = new HashMap<>();
    private final Map<UUID, Long> expansionShotTicks = new HashMap<>();
    private final Set<UUID> generatedClusterArrows = new HashSet<>();
    private final Set<UUID> generatedExpansionArrows = new HashSet<>();
    private final Map<UUID, UUID> bleedingAttackers = new HashMap<>();
    private final Map<UUID, Long> bleedingNextDamage = new HashMap<>();
    private final Set<UUID> bleedingDamage = new HashSet<>();
    private final Map<UUID, OverchargeCharge> overchargeCharges = new HashMap<>();
    private final Map<UUID, Double> bowDrawRatios = new HashMap<>();
    private final Map<UUID, HolyField> holyFields = new HashMap<>();
    private final Map<UUID, Float> shieldObservedAbsorption = new HashMap<>();
    private final Set<UUID> overchargeStarted = new HashSet<>();
    private final Set<UUID> overchargeFullPlayed = new HashSet<>();
    private final Map<UUID, Integer> overchargeStages = new HashMap<>();
    private final Set<UUID> overchargeOverlayShown = new HashSet<>();
    private final Map<UUID, SurgeState> surgeStates = new HashMap<>();
    private final Map<UUID, BattleMomentumState> battleMomentumStates = new HashMap<>();
    private final Map<UUID, PendingMeleeAttack> pendingMeleeAttacks = new HashMap<>();
    private final Map<UUID, PendingFrostbiteAttack> pendingFrostbiteAttacks = new HashMap<>();
    private final Map<UUID, PendingComboAttack> pendingComboAttacks = new HashMap<>();
    private final Map<UUID, ComboState> comboStates = new HashMap<>();
    private final Map<UUID, Integer> comboOverlayStates = new HashMap<>();
    private final Map<UUID, ForcedMarchState> forcedMarchStates = new HashMap<>();
    private final Set<UUID> clarityActive = new HashSet<>();
    private final Map<UUID, ExplosiveArrowState> explosiveArrows = new HashMap<>();
    private final Map<UUID, ArrowRainState> arrowRainStates = new HashMap<>();
    private final Map<UUID, TrackingState> trackingStates = new HashMap<>();
    private final Map<ResourceKey<Level>, Long> explosiveStateTicks = new HashMap<>();
    private final Map<UUID, FlyingHookState> flyingHooks = new HashMap<>();
    private final Map<UUID, Boolean> doubleJumpAvailable = new HashMap<>();
    private final Map<UUID, Boolean> doubleJumpKeyDown = new HashMap<>();
    private final Map<UUID, Boolean> doubleJumpAirPressReady = new HashMap<>();
    private final Map<UUID, Integer> doubleJumpAirborneTicks = new HashMap<>();
    private final Map<UUID, Map<UUID, Integer>> clusterVolleyHits = new HashMap<>();
    private final Map<UUID, FallingStarAttack> fallingStarAttacks = new HashMap<>();
    private final List<FallingStarVisual> fallingStarVisuals = new ArrayList<>();
    private final Map<UUID, ShockRingAttack> shockRingAttacks = new HashMap<>();
    private final List<ShockRingInstance> shockRingInstances = new ArrayList<>();
    private static final Method FISHING_HOOKED_ENTITY = findFishingHookedEntityMethod();

    // Entities carry mod data through the PersistentDataHolder interface mixed into them
    private static CompoundTag persistentData(Entity entity) {
        return ((PersistentDataHolder) entity).wsee$getPersistentData();
    }

    public OatzMod() {
        INSTANCE = this;
        CREATIVE_MODE_TABS.register(null);
        MOB_EFFECTS.register(null);
        PARTICLE_TYPES.register(null);
        NeoForge.EVENT_BUS.addListener(this::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onAnvilUpdate);
        NeoForge.EVENT_BUS.addListener(this::onPlayerEnchantItem);
        NeoForge.EVENT_BUS.addListener(this::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(this::onLeftClickEmpty);
        NeoForge.EVENT_BUS.addListener(this::onUseItemFinish);
        NeoForge.EVENT_BUS.addListener(this::onUseItemStop);
        NeoForge.EVENT_BUS.addListener(this::onProjectileJoin);
        NeoForge.EVENT_BUS.addListener(this::onFishingHookJoin);
        NeoForge.EVENT_BUS.addListener(this::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(this::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(this::onItemFished);
        NeoForge.EVENT_BUS.addListener(this::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(this::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(this::onLivingDamagePost);
        NeoForge.EVENT_BUS.addListener(this::onEntityTick);
        NeoForge.EVENT_BUS.addListener(this::onLivingFall);
    }

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(ShieldBashPayload.TYPE, ShieldBashPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SwordAuraPayload.TYPE, SwordAuraPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DoubleJumpPayload.TYPE, DoubleJumpPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TrackingTargetPayload.TYPE,
                TrackingTargetPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ShieldBashPayload.TYPE,
                (payload, context) -> _lambda$onInitialize$0(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SwordAuraPayload.TYPE,
                (payload, context) -> _lambda$onInitialize$2(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DoubleJumpPayload.TYPE,
                (payload, context) -> _lambda$onInitialize$4(payload, context));

        // Fabric callbacks are forwarded to the NeoForge event bus handlers
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
            return InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player,
                    player.getItemInHand(hand));
            NeoForge.EVENT_BUS.post(event);
            return event.isCanceled() ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            }
            tickFallingStarVisuals(server);
            tickShockRingInstances(server);
        });
        ServerEntityEvents.ENTITY_LOAD
                .register((entity, level) -> NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level)));
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> NeoForge.EVENT_BUS
                .post(new RegisterCommandsEvent(dispatcher, context)));
    }

    private void onAttackEntity(AttackEntityEvent event) {
        if (!event.getEntity().level().isClientSide()) {
            Player attacker = event.getEntity();
            ItemStack weapon = attacker.getMainHandItem();
            if (event.getTarget() instanceof LivingEntity target && target != attacker) {
                if (enchantmentLevel(attacker, weapon, BATTLE_MOMENTUM_ID) > 0) {
                    pendingMeleeAttacks.put(attacker.getUUID(),
                            new PendingMeleeAttack(target.getUUID(), attacker.level().getGameTime()));
                }
                if (enchantmentLevel(attacker, weapon, FROSTBITE_ID) > 0
                        && (weapon.is(ItemTags.SWORDS) || weapon.is(ItemTags.SPEARS))) {
                    pendingFrostbiteAttacks.put(attacker.getUUID(),
                            new PendingFrostbiteAttack(target.getUUID(), attacker.level().getGameTime(), weapon));
                }
                recordComboAttempt(attacker, target, weapon);
            } else {
                clearCombo(attacker);
            }
            triggerSwordAura(event.getEntity());
        }
    }

    public static void captureFallingStarAttack(Entity attackerEntity, Entity target, DamageSource source) {
        OatzMod instance = INSTANCE;
        if (instance != null && attackerEntity instanceof Player attacker && target instanceof LivingEntity livingTarget
                && attacker.level() instanceof ServerLevel && source.is(DamageTypes.MACE_SMASH)) {
            ItemStack weapon = attacker.getMainHandItem();
            if (!(weapon.getItem() instanceof MaceItem)) {
                return;
            }
            int fallingStarLevel = enchantmentLevel(attacker, weapon, FALLING_STAR_ID);
            int shockRingLevel = enchantmentLevel(attacker, weapon, SHOCK_RING_ID);
            if (fallingStarLevel <= 0 && shockRingLevel <= 0 || !MaceItem.canSmashAttack(attacker)) {
                return;
            }
            long tick = attacker.level().getGameTime();
            if (fallingStarLevel > 0) {
                instance.fallingStarAttacks.put(attacker.getUUID(),
                        new FallingStarAttack(livingTarget.getUUID(), fallingStarLevel, attacker.fallDistance, tick));
            }
            if (shockRingLevel > 0) {
                instance.shockRingAttacks.put(attacker.getUUID(),
                        new ShockRingAttack(livingTarget.getUUID(), shockRingLevel, attacker.fallDistance, tick));
            }
        }
    }

    public static void captureShockRingBaseDamage(Entity attackerEntity, Entity target, DamageSource source,
            float amount) {
        OatzMod instance = INSTANCE;
        if (instance != null && attackerEntity instanceof Player attacker && target instanceof LivingEntity livingTarget
                && source.is(DamageTypes.MACE_SMASH) && !(amount <= 0.0F)) {
            ShockRingAttack attack = instance.shockRingAttacks.get(attacker.getUUID());
            // Only the smash captured in this same tick against this target records its damage
            if (attack != null && attack.tick == attacker.level().getGameTime()
                    && attack.target.equals(livingTarget.getUUID()) && attacker.getMainHandItem().is(Items.MACE)) {
                attack.baseDamage = amount;
            }
        }
    }

    private void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        if (!event.getEntity().level().isClientSide()) {
            clearCombo(event.getEntity());
        }
    }

    private void recordComboAttempt(Player attacker, LivingEntity target, ItemStack weapon) {
        int level = enchantmentLevel(attacker, weapon, COMBO_STRIKE_ID);
        if (level > 0 && weapon.is(ItemTags.SWORDS)) {
            UUID id = attacker.getUUID();
            ComboState state = comboStates.get(id);
            // A new target, weapon stack or dimension restarts the combo
            if (state == null || state.target == null || !state.target.equals(target.getUUID())
                    || state.weapon != weapon || !state.dimension.equals(attacker.level().dimension())) {
                state = new ComboState(target.getUUID(), weapon, 0, attacker.level().dimension());
                comboStates.put(id, state);
            }
            int stage = Math.min(2, Math.max(0, state.stage));
            pendingComboAttacks.put(id,
                    new PendingComboAttack(target.getUUID(), attacker.level().getGameTime(), weapon, level, stage));
        } else {
            clearCombo(attacker);
        }
    }
}
