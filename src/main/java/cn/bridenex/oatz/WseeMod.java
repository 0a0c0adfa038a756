/*
 * Wires a set of enchantment behaviours into the game. The constructor registers content, payload
 * handlers and event listeners, and each server-side listener routes into per-feature logic whose
 * state sits in UUID-keyed maps on the single instance. Many features split one hit across two
 * events: an attack or incoming-damage handler records a pending entry stamped with the tick and
 * target, and the damage-post handler acts only on an exact match, while player ticks drop stale
 * entries. Dimension-wide work such as shock rings runs from player ticks behind a once-per-tick
 * guard. Shield and holy light timing persist in player data; the rest lives in memory.
 */
package cn.bridenex.oatz;

import cn.bridenex.oatz.access.FlyingHookAccess;
import cn.bridenex.oatz.combat.FrostbiteHandler;
import cn.bridenex.oatz.enchantment.EnchantmentApplicabilityHandler;
import cn.bridenex.oatz.enchantment.EnchantmentUtil;
import cn.bridenex.oatz.enchantment.EnchantmentValues;
import cn.bridenex.oatz.enchantment.EquipmentRules;
import cn.bridenex.oatz.movement.DoubleJumpController;
import cn.bridenex.oatz.movement.FlyingHookClientState;
import cn.bridenex.oatz.movement.FlyingHookController;
import cn.bridenex.oatz.movement.ServerMotion;
import cn.bridenex.oatz.projectile.ArrowRainHandler;
import cn.bridenex.oatz.projectile.CrossbowEnchantmentHandler;
import cn.bridenex.oatz.projectile.ExplosiveArrowHandler;
import cn.bridenex.oatz.projectile.ProjectileRules;
import cn.bridenex.oatz.projectile.TrackingHandler;
import cn.bridenex.oatz.projectile.TridentEnchantmentHandler;
import cn.bridenex.oatz.registry.ModDamageTypes;
import cn.bridenex.oatz.registry.ModEnchantments;
import cn.bridenex.oatz.registry.ModNetworking;
import cn.bridenex.oatz.registry.ModRegistries;
import cn.bridenex.oatz.registry.MovementAttachments;
import cn.bridenex.oatz.tool.RefiningHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The loader builds one instance with the mod event bus. The constructor stores it in INSTANCE,
 * and the public static hooks below reach the instance maps through that field.
 */
@Mod("wsee")
public final class WseeMod {
    public static final String MOD_ID = "wsee";
    /**
     * Null until the constructor runs; handleArrowBlockImpact and captureFallingStarAttack return
     * without effect while it is null.
     */
    private static WseeMod INSTANCE;
    /**
     * Public aliases of holders owned by ModRegistries. They are the same objects, so
     * ModRegistries.register in the constructor registers them and nothing here needs registering
     * separately.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = ModRegistries.CREATIVE_MODE_TABS;
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = ModRegistries.MOB_EFFECTS;
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = ModRegistries.PARTICLE_TYPES;

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SWORD_WAVE_PARTICLE = ModRegistries.SWORD_WAVE_PARTICLE;
    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING_EFFECT = ModRegistries.BLEEDING_EFFECT;
    public static final DeferredHolder<MobEffect, MobEffect> BATTLE_MOMENTUM_EFFECT = ModRegistries.BATTLE_MOMENTUM_EFFECT;
    public static final Supplier<CreativeModeTab> OA_ENCHANTMENTS_TAB = ModRegistries.OA_ENCHANTMENTS_TAB;

    /**
     * Target-side copy of the bleeding attacker's UUID, stored as a string. onEntityTick reads it
     * back when bleedingAttackers has no entry, so the bleed can keep a player as its damage
     * source after the in-memory map has lost it.
     */
    private static final String BLEEDING_ATTACKER_KEY = "oatz_bleeding_attacker";
    /**
     * Game tick at which the chest shield is next rebuilt. A stored 0, as written by the reset
     * command, is at or below any current time, so the next chest tick refreshes at once.
     */
    private static final String SHIELD_NEXT_REFRESH_KEY = "oatz_shield_next_refresh";
    private static final String HOLY_LIGHT_NEXT_TRIGGER_KEY = "oatz_holy_light_next_trigger";
    /**
     * SHIELD_AMOUNT holds the full shield granted at the last refresh and SHIELD_REMAINING the
     * part not yet eaten by damage. SHIELD_EFFECT marks that this code owns absorption that
     * clearShield must later take back.
     */
    private static final String SHIELD_AMOUNT_KEY = "oatz_shield_amount";
    private static final String SHIELD_REMAINING_KEY = "oatz_shield_remaining";
    private static final String SHIELD_EFFECT_KEY = "oatz_shield_effect";
    /**
     * Data layout marker. When the stored value is not 2, tickChestEnchantments drops the effect
     * and amount keys once and writes 2, so older saved shield data is not reconciled as if it
     * were current.
     */
    private static final String SHIELD_VERSION_KEY = "oatz_shield_version";
    /**
     * Set on an arrow once Deflect has turned it back. It stops a second deflection and marks the
     * arrow for the 0.8 damage factor in onIncomingDamage.
     */
    private static final String DEFLECTED_KEY = "wsee_deflected";
    /**
     * Stored on a fishing hook when a flying-hook cast starts; getFlyingHookLevel reads 0 for
     * hooks that never got it.
     */
    private static final String FLYING_HOOK_LEVEL_KEY = "wsee_flying_hook_level";
    /**
     * Attribute modifier ids. Every add below first removes its id, so at most one modifier per id
     * sits on an attribute.
     */
    private static final Identifier SLOW_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "shield_bash_slow");
    private static final Identifier SHIELD_ABSORPTION_LIMIT_ID = Identifier.fromNamespaceAndPath("wsee", "shield_absorption_limit");
    private static final Identifier BATTLE_MOMENTUM_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "battle_momentum_attack_speed");
    private static final Identifier FORCED_MARCH_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "forced_march_movement_speed");
    private static final Identifier FOUNDATION_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "foundation_knockback_resistance");

    /**
     * Shield bash cooldown in player ticks. onPlayerTick decrements it and deletes the entry on
     * the tick it would reach 0, so a bash blocks the next one for about 50 ticks.
     */
    private static final int BASH_COOLDOWN_TICKS = 50;
    /**
     * The shield-bash slow lasts this many game ticks, tracked in slowedTargets as an expiry tick.
     */
    private static final int SLOW_TICKS = 10;
    /**
     * Consecutive non-sprinting ticks Forced March tolerates before its state, including sprint
     * progress, is discarded.
     */
    private static final int MARCH_GRACE_TICKS = 15;
    /**
     * Shield-bash cone. A target's horizontal offset must be at most RANGE blocks long and within
     * the angle whose tangent is HALF_WIDTH/RANGE. atan2(0.75, 2.0) is about 20.6 degrees, so
     * HALF_ANGLE_COS is about 0.936.
     */
    private static final double RANGE = 2.0d;
    private static final double HALF_WIDTH = 0.75d;
    private static final double HALF_ANGLE_COS = Math.cos(Math.atan2(HALF_WIDTH, RANGE));
    /**
     * Half width, in blocks, of the box swept around each sword-wave point when looking for
     * targets.
     */
    private static final double SWORD_AURA_HALF_WIDTH = 1.25d;

    /**
     * Per-player shield bash cooldown in remaining ticks; a missing entry means the bash is ready.
     */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();
    /**
     * Entity UUID mapped to the game tick at which tickSlowModifier removes its bash slow
     * modifier.
     */
    private final Map<UUID, Long> slowedTargets = new HashMap<>();
    /**
     * Last game tick a sword aura fired for each player. The attack event and the aura payload can
     * both call triggerSwordAura in one tick, and this entry stops the second call.
     */
    private final Map<UUID, Long> swordAuraTicks = new HashMap<>();
    /**
     * At most one travelling wave per player; a new aura replaces a wave still in flight.
     */
    private final Map<UUID, SwordWaveVisual> swordWaves = new HashMap<>();
    private final CrossbowEnchantmentHandler crossbowHandler = new CrossbowEnchantmentHandler();
    /**
     * Bleeding bookkeeping per target: who applied it, the tick of its next damage pulse, and the
     * set of targets currently taking a pulse. onLivingDamagePost checks that set so a bleed pulse
     * cannot reapply bleeding.
     */
    private final Map<UUID, UUID> bleedingAttackers = new HashMap<>();
    private final Map<UUID, Long> bleedingNextDamage = new HashMap<>();
    private final Set<UUID> bleedingDamage = new HashSet<>();
    /**
     * Overcharge multipliers computed when a bow is released. The first arrow that joins the
     * level, or ticks, with that player as owner consumes them.
     */
    private final Map<UUID, OverchargeCharge> overchargeCharges = new HashMap<>();
    /**
     * Draw ratio recorded at bow release as held ticks over 20, clamped to 0..1. It is removed
     * when the shot arrow joins.
     */
    private final Map<UUID, Double> bowDrawRatios = new HashMap<>();
    private final Map<UUID, HolyField> holyFields = new HashMap<>();
    /**
     * Per-draw overcharge feedback flags: start effect played, full-charge burst played, last
     * sound stage, and whether an overlay needs clearing.
     */
    private final Set<UUID> overchargeStarted = new HashSet<>();
    private final Set<UUID> overchargeFullPlayed = new HashSet<>();
    private final Map<UUID, Integer> overchargeStages = new HashMap<>();
    private final Set<UUID> overchargeOverlayShown = new HashSet<>();
    private final TridentEnchantmentHandler tridentHandler = new TridentEnchantmentHandler();
    /**
     * Battle momentum per attacker, plus the pending melee swing that onAttackEntity records and
     * recordBattleMomentumHit consumes.
     */
    private final Map<UUID, BattleMomentumState> battleMomentumStates = new HashMap<>();
    private final Map<UUID, PendingMeleeAttack> pendingMeleeAttacks = new HashMap<>();
    private final FrostbiteHandler frostbiteHandler = new FrostbiteHandler();
    /**
     * Combo strike state: the swing awaiting its damage event and the chain itself. The overlay
     * map keeps the last overlay sent, in sendComboOverlay's encoding, so an unchanged overlay is
     * not sent again.
     */
    private final Map<UUID, PendingComboAttack> pendingComboAttacks = new HashMap<>();
    private final Map<UUID, ComboState> comboStates = new HashMap<>();
    private final Map<UUID, Integer> comboOverlayStates = new HashMap<>();
    private final Map<UUID, ForcedMarchState> forcedMarchStates = new HashMap<>();
    private final Set<UUID> clarityActive = new HashSet<>();
    private final ExplosiveArrowHandler explosiveArrowHandler = new ExplosiveArrowHandler();
    private final ArrowRainHandler arrowRainHandler = new ArrowRainHandler();
    private final TrackingHandler trackingHandler = new TrackingHandler();
    /**
     * Last game tick the dimension-wide handlers ran, per dimension. Every player's tick checks
     * it, so with several players in one dimension those handlers still run once per tick.
     */
    private final Map<ResourceKey<Level>, Long> explosiveStateTicks = new HashMap<>();

    /**
     * Static so the static hook methods can use it without INSTANCE. It receives the rod check and
     * the anchor sender as callbacks.
     */
    private static final FlyingHookController FLYING_HOOKS =
            new FlyingHookController(WseeMod::hasFlyingHook, WseeMod::sendFlyingHookAnchor);
    /**
     * Client-side mirror of hook anchors. It is filled from anchor payloads and ticked for hooks
     * whose level is client-side.
     */
    private static final FlyingHookClientState CLIENT_HOOKS = new FlyingHookClientState();
    /**
     * Hand whose enchanted rod is about to cast. prepareFlyingHookCast stores it, and it is
     * removed when the resulting hook joins the level.
     */
    private static final Map<UUID, InteractionHand> PENDING_HOOK_CASTS = new HashMap<>();
    private final DoubleJumpController doubleJumpController = new DoubleJumpController();
    /**
     * Mace hits recorded at incoming damage for Falling Star and Shock Ring, each consumed by the
     * matching damage-post handler, together with the shock rings still expanding.
     */
    private final Map<UUID, FallingStarHit> fallingStarHits = new HashMap<>();
    private final Map<UUID, ShockRingHit> shockRingHits = new HashMap<>();
    private final List<ShockRingInstance> shockRings = new ArrayList<>();

    /**
     * Damage and velocity multipliers, each 1 plus the level's maximum bonus scaled by draw
     * progress.
     */
    private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {
    }

    private record PendingMeleeAttack(UUID target, long tick) {
    }

    /**
     * The stage is captured at swing time, so the damage multiplier and the stage advance both use
     * the value from before the hit.
     */
    private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {
    }

    /**
     * fallDistance is the attacker's fall when the hit was recorded; triggerFallingStar checks it
     * against the threshold again.
     */
    private record FallingStarHit(UUID target, long tick, int level, float fallDistance) {
    }

    /**
     * baseDamage is the mace smash amount seen at incoming damage, which the ring later multiplies
     * by its level factor.
     */
    private record ShockRingHit(UUID target, long tick, int level, float baseDamage) {
    }

    /**
     * An expanding ring of damage and knockback around a mace impact point. tickShockRing advances
     * it once per game tick until its radius reaches maxRadius or it is 8 ticks old.
     */
    private static final class ShockRingInstance {
        private final UUID owner;
        private final Vec3 center;
        private final int level;
        private final double maxRadius;
        private final double expansionSpeed;
        private final double baseDamage;
        private final double knockbackStrength;
        private final ResourceKey<Level> dimension;
        private final Set<UUID> hitEntityUUIDs = new HashSet<>();
        private double currentRadius;
        private double previousRadius;
        private int age;

        private ShockRingInstance(UUID owner, Vec3 center, int level, double baseDamage, ResourceKey<Level> dimension, UUID directTarget) {
            this.owner = owner;
            this.center = center;
            this.level = level;
            this.maxRadius = EnchantmentValues.shockRingRadius(level);
            // Per-tick radius growth, with levels above 2 sharing the level-3 value. At level 1,
            // 0.6 per tick would reach 4.8 blocks by the eighth tick if maxRadius allows.
            this.expansionSpeed = switch (level) {
                case 1 -> 0.60d;
                case 2 -> 0.75d;
                default -> 0.90d;
            };
            this.baseDamage = baseDamage;
            // Horizontal push before knockback resistance; levels above 2 share 0.60.
            this.knockbackStrength = switch (level) {
                case 1 -> 0.30d;
                case 2 -> 0.45d;
                default -> 0.60d;
            };
            this.dimension = dimension;
            // The owner and the entity struck directly are pre-marked as hit, so the ring never
            // damages either of them.
            this.hitEntityUUIDs.add(owner);
            this.hitEntityUUIDs.add(directTarget);
        }
    }

    /**
     * Combo chain for one attacker. The weapon is compared by reference, so swapping to another
     * stack, even an identical one, breaks the chain.
     */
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

    /**
     * Battle momentum stacks for one player. lastHitTick stops two stacks being added in one tick,
     * and appliedStacks and appliedLevel record what the attack-speed modifier currently reflects
     * (-1 for none). wasAtMax lets the max-stack burst play once per state.
     */
    private static final class BattleMomentumState {
        private int stacks;
        private int level;
        private long expiresAt;
        private long lastHitTick = Long.MIN_VALUE;
        private ResourceKey<Level> dimension;
        /**
         * True when the state was adopted from an effect already on the player rather than built
         * from hits. Such a state uses its stored level and ends once the effect is gone.
         */
        private boolean commandGranted;
        private int appliedStacks = -1;
        private int appliedLevel = -1;
        private boolean wasAtMax;

        private BattleMomentumState(int stacks, int level, long expiresAt, ResourceKey<Level> dimension, boolean commandGranted) {
            this.stacks = stacks;
            this.level = level;
            this.expiresAt = expiresAt;
            this.dimension = dimension;
            this.commandGranted = commandGranted;
        }
    }

    /**
     * Forced March progress. sprintTicks counts sprinting ticks up to 80, graceTicks counts
     * consecutive non-sprinting ticks, and appliedLevel is the level the speed modifier was last
     * built for (-1 for none).
     */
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

    /**
     * One sword wave travelling from start to end in 1.5-block steps, one step per owner tick.
     */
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
            this.distance = delta.length();
            this.direction = delta.normalize();
            // Number of steps for the path, at least one. A 5-block path gives ceil(3.33) = 4, and
            // since tickSwordWave handles steps 0 through 4 it visits 0, 1.5, 3, 4.5 and 5 blocks.
            this.steps = Math.max(1, (int) Math.ceil(this.distance / 1.5d));
            this.attackDamage = attackDamage;
        }
    }

    /**
     * nextHealAt is the tick of the next heal pulse. Records are immutable, so tickHolyField
     * replaces the entry instead of editing it.
     */
    private record HolyField(Vec3 center, long expiresAt, long nextHealAt, int level) {
    }

    /**
     * Registers content and attachments on the mod bus and hands the payload handlers to
     * ModNetworking. It then subscribes every game-event listener on the NeoForge bus, each either
     * a method of this instance or a static handler.
     */
    public WseeMod(IEventBus modBus) {
        INSTANCE = this;
        ModRegistries.register(modBus);
        MovementAttachments.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent event) -> ModNetworking.register(event, this::shieldBash, this::triggerSwordAura, this::tryDoubleJump, this::handleFlyingHookAnchor, this::useFlyingHook));
        NeoForge.EVENT_BUS.addListener(this::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        // Clears the static hook maps and the movement controllers when the server stops, since
        // static state would otherwise carry into a later server in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            FLYING_HOOKS.clearAll();
            CLIENT_HOOKS.clearAll();
            PENDING_HOOK_CASTS.clear();
            doubleJumpController.clearAll();
            ServerMotion.clearAll();
        });
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(EnchantmentApplicabilityHandler::onAnvilUpdate);
        NeoForge.EVENT_BUS.addListener(EnchantmentApplicabilityHandler::onPlayerEnchantItem);
        NeoForge.EVENT_BUS.addListener(this::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(this::onLeftClickEmpty);
        NeoForge.EVENT_BUS.addListener(crossbowHandler::onUseItemFinish);
        NeoForge.EVENT_BUS.addListener(this::onUseItemStop);
        NeoForge.EVENT_BUS.addListener(this::onProjectileJoin);
        NeoForge.EVENT_BUS.addListener(this::onFishingHookJoin);
        NeoForge.EVENT_BUS.addListener(this::onItemFished);
        NeoForge.EVENT_BUS.addListener(this::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(this::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(RefiningHandler::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(this::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(this::onLivingDamagePost);
        NeoForge.EVENT_BUS.addListener(this::onEntityTick);
        NeoForge.EVENT_BUS.addListener(this::onLivingFall);
    }

    /**
     * Client-side calls are ignored. A swing at a living target other than the attacker records
     * pending state that damage-post handlers confirm later in the same tick; any other target
     * breaks the combo. Sword aura is tried for every swing, and its own tick guard prevents a
     * double trigger.
     */
    private void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        Player attacker = event.getEntity();
        ItemStack weapon = attacker.getMainHandItem();
        if (event.getTarget() instanceof LivingEntity target && target != attacker) {
            if (EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.BATTLE_MOMENTUM_ID) > 0) {
                pendingMeleeAttacks.put(attacker.getUUID(), new PendingMeleeAttack(target.getUUID(), attacker.level().getGameTime()));
            }
            frostbiteHandler.recordAttack(attacker, target, weapon);
            recordComboAttempt(attacker, target, weapon);
        } else {
            clearCombo(attacker);
        }
        triggerSwordAura(event.getEntity());
    }

    /**
     * An empty swing breaks the combo chain.
     */
    private void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        if (!event.getEntity().level().isClientSide()) {
            clearCombo(event.getEntity());
        }
    }

    /**
     * Starts a new chain at stage 0 when there is none, or when the target, weapon stack or
     * dimension changed. It then records the swing with the current stage clamped to 0..2. An
     * unenchanted or non-sword weapon clears the chain instead.
     */
    private void recordComboAttempt(Player attacker, LivingEntity target, ItemStack weapon) {
        int level = EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.COMBO_STRIKE_ID);
        if (level <= 0 || !weapon.is(ItemTags.SWORDS)) {
            clearCombo(attacker);
            return;
        }
        UUID id = attacker.getUUID();
        ComboState state = comboStates.get(id);
        if (state == null
                || state.target == null || !state.target.equals(target.getUUID())
                || state.weapon != weapon
                || !state.dimension.equals(attacker.level().dimension())) {
            state = new ComboState(target.getUUID(), weapon, 0, attacker.level().dimension());
            comboStates.put(id, state);
        }
        int stage = Math.min(2, Math.max(0, state.stage));
        pendingComboAttacks.put(id, new PendingComboAttack(
                target.getUUID(),
                attacker.level().getGameTime(),
                weapon,
                level,
                stage
        ));
    }

    private void tickFlyingHook(Player player) { FLYING_HOOKS.tickPlayer(player); }

    /**
     * Long Edge range runs before the side check so the held stack carries the same attack range
     * on client and server; everything after it is server-only.
     */
    private void onPlayerTick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        tickLongEdgeRange(player);
        if (player.level().isClientSide()) {
            return;
        }

        // Returning null from computeIfPresent deletes the entry, so an entry at 1 is removed
        // instead of becoming 0.
        cooldowns.computeIfPresent(player.getUUID(), (id, ticks) -> ticks <= 1 ? null : ticks - 1);
        tickSlowModifier(player.level());
        crossbowHandler.onPlayerTick(player);
        tickChestEnchantments(player);
        tickOverchargeParticles(player);
        tickSwordWave(player);
        if (player.level() instanceof ServerLevel serverLevel) {
            long gameTime = serverLevel.getGameTime();
            // The shared per-dimension handlers run only for the first player ticked in each
            // dimension and game tick.
            if (!gameTimeEquals(explosiveStateTicks.get(serverLevel.dimension()), gameTime)) {
                explosiveStateTicks.put(serverLevel.dimension(), gameTime);
                explosiveArrowHandler.tickDetachedStates(serverLevel);
                arrowRainHandler.tickStates(serverLevel);
                tickShockRings(serverLevel);
            }
        }
        tickBattleMomentum(player);
        tickForcedMarch(player);
        tickFoundation(player);
        tickFlyingHook(player);
        tickDoubleJump(player);
        tickClarity(player);
        tickComboState(player);
        // A pending swing recorded at tick T is valid only during T and is stale from the next
        // tick on. A stale combo swing means its hit never produced a damage-post event, so the
        // chain resets as well.
        PendingMeleeAttack pending = pendingMeleeAttacks.get(player.getUUID());
        if (pending != null && pending.tick() < player.level().getGameTime()) {
            pendingMeleeAttacks.remove(player.getUUID());
        }
        PendingComboAttack pendingCombo = pendingComboAttacks.get(player.getUUID());
        if (pendingCombo != null && pendingCombo.tick() < player.level().getGameTime()) {
            pendingComboAttacks.remove(player.getUUID());
            clearCombo(player);
        }
    }

    /**
     * Writes an ATTACK_RANGE component on the main-hand stack: vanilla spear reach plus 0.25,
     * 0.625 or 1.0 for levels 1, 2 and 3 or more. Level 2 gives max reach 5.125 and creative reach
     * 7.125. With no enchantment, the stack is reset to vanilla spear values only when its range
     * matches one of these results, so other ranges are left alone.
     */
    private void tickLongEdgeRange(Player player) {
        ItemStack spear = player.getMainHandItem();
        int level = EnchantmentUtil.enchantmentLevel(player, spear, ModEnchantments.LONG_EDGE_ID);
        AttackRange current = spear.get(DataComponents.ATTACK_RANGE);
        if (level <= 0) {
            if (isLongEdgeRange(current)) {
                spear.set(DataComponents.ATTACK_RANGE, vanillaSpearAttackRange());
            }
            return;
        }
        double bonus = switch (level) {
            case 1 -> 0.25d;
            case 2 -> 0.625d;
            default -> 1.0d;
        };
        AttackRange expected = new AttackRange(2.0f, (float) (4.5d + bonus), 2.0f, (float) (6.5d + bonus), 0.125f, 0.5f);
        // Writes only on change, so a stack already at the expected range is not touched every
        // tick.
        if (!expected.equals(current)) {
            spear.set(DataComponents.ATTACK_RANGE, expected);
        }
    }

    /**
     * Dead or removed players lose their double-jump state. Ground contact counts only if onGround
     * holds outside water and lava and a block collision exists 0.01 below the bounding box.
     */
    private void tickDoubleJump(Player player) {
        if (player.isDeadOrDying() || player.isRemoved()) {
            doubleJumpController.clearPlayer(player.getUUID());
            return;
        }
        boolean genuineGroundContact = player.onGround()
                && !player.isInWater()
                && !player.isInLava()
                && player.level().getBlockCollisions(player, player.getBoundingBox().move(0.0, -0.01, 0.0)).iterator().hasNext();
        // The controller decides from eligibility, ground contact and the jump key whether a
        // mid-air jump should fire this tick; only server players then perform it.
        if (doubleJumpController.tick(
                player.getUUID(),
                player,
                player.level().dimension(),
                isDoubleJumpEligible(player),
                genuineGroundContact,
                player.isJumping())
                && player instanceof ServerPlayer serverPlayer) {
            tryDoubleJump(serverPlayer);
        }
    }

    /**
     * Requires Double Jump on the boots and rules out being dead, removed, spectating, swimming,
     * riding, gliding, in creative flight, or in water or lava.
     */
    private static boolean isDoubleJumpEligible(Player player) {
        return EnchantmentUtil.enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.FEET), ModEnchantments.DOUBLE_JUMP_ID) > 0
                && !player.isDeadOrDying()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.isSwimming()
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isInWater()
                && !player.isInLava();
    }

    /**
     * consumeRequest gates the jump, so a request fires only when the controller allows it. After
     * the motion, fall distance is zeroed so the fall before the jump is not counted, and the
     * flying hook is told about the jump.
     */
    private void tryDoubleJump(ServerPlayer player) {
        if (!doubleJumpController.consumeRequest(player.getUUID(), player, player.level().dimension(),
                isDoubleJumpEligible(player), player.onGround())) {
            return;
        }
        ServerMotion.applyDoubleJump(player);
        player.fallDistance = 0.0;
        noteFlyingHookDoubleJump(player);
        if (player.level() instanceof ServerLevel levelWorld) {
            levelWorld.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY(), player.getZ(), 6, 0.25, 0.08, 0.25, 0.03d);
            levelWorld.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.55F, 1.35F);
        }
    }

    /**
     * Players wearing Double Jump boots have their fall distance reduced by a fixed bonus, never
     * below 0.
     */
    private void onLivingFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player
                && !player.level().isClientSide()
                && EnchantmentUtil.enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.FEET), ModEnchantments.DOUBLE_JUMP_ID) > 0) {
            event.setDistance(Math.max(0.0, event.getDistance() - EnchantmentValues.doubleJumpSafeFallBonus()));
        }
    }

    /**
     * Vanilla spear reach values that the Long Edge bonus is added to.
     */
    private static AttackRange vanillaSpearAttackRange() {
        return new AttackRange(2.0f, 4.5f, 2.0f, 6.5f, 0.125f, 0.5f);
    }

    /**
     * Recognises a range written by tickLongEdgeRange. The fixed fields must match and both
     * reaches must be one of the three bonus results. Exact float comparison works because 4.75,
     * 5.125, 5.5, 6.75, 7.125 and 7.5 are exactly representable.
     */
    private static boolean isLongEdgeRange(AttackRange range) {
        if (range == null || range.minReach() != 2.0f || range.minCreativeReach() != 2.0f || range.hitboxMargin() != 0.125f || range.mobFactor() != 0.5f) {
            return false;
        }
        return (range.maxReach() == 4.75f || range.maxReach() == 5.125f || range.maxReach() == 5.5f)
                && (range.maxCreativeReach() == 6.75f || range.maxCreativeReach() == 7.125f || range.maxCreativeReach() == 7.5f);
    }

    /**
     * Registers /wsee reset_cooldown with shield, holy_light and shield_bash branches, limited to
     * sources with gamemaster permission.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("wsee")
                .then(Commands.literal("reset_cooldown")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("shield").executes(context -> resetCooldown(context.getSource(), "shield")))
                        .then(Commands.literal("holy_light").executes(context -> resetCooldown(context.getSource(), "holy_light")))
                        .then(Commands.literal("shield_bash").executes(context -> resetCooldown(context.getSource(), "shield_bash"))))
        );
    }

    /**
     * Player-only; returns 1 on success and 0 on failure as the command result. Shield sets its
     * refresh tick to 0 and strips the current shield, so the next chest tick builds a fresh one.
     * Holy light zeroes its next trigger tick, and shield bash drops the cooldown entry.
     */
    private int resetCooldown(CommandSourceStack source, String enchantment) {
        if (!(source.getEntity() instanceof Player player)) {
            source.sendFailure(Component.translatable("commands.wsee.reset_cooldown.player_only"));
            return 0;
        }
        switch (enchantment) {
            case "shield" -> {
                player.getPersistentData().putLong(SHIELD_NEXT_REFRESH_KEY, 0L);
                clearShield(player);
            }
            case "holy_light" -> player.getPersistentData().putLong(HOLY_LIGHT_NEXT_TRIGGER_KEY, 0L);
            case "shield_bash" -> cooldowns.remove(player.getUUID());
            default -> {
                source.sendFailure(Component.translatable("commands.wsee.reset_cooldown.unknown"));
                return 0;
            }
        }
        source.sendSuccess(() -> Component.translatable("commands.wsee.reset_cooldown.success", enchantment), true);
        return 1;
    }

    /**
     * Server feedback while an Overcharge bow is drawn. Nothing happens until 20 ticks of draw,
     * and any break in the draw or a missing enchantment clears the per-draw flags.
     */
    private void tickOverchargeParticles(Player player) {
        UUID id = player.getUUID();
        if (!player.isUsingItem()
                || !(player.getUseItem().getItem() instanceof BowItem)) {
            clearOverchargeState(player);
            return;
        }
        ItemStack bow = player.getUseItem();
        int level = EnchantmentUtil.enchantmentLevel(player, bow, ModEnchantments.OVERCHARGE_ID);
        int heldTicks = player.getTicksUsingItem();
        if (level <= 0 || heldTicks < 20 || !(player.level() instanceof ServerLevel serverLevel)) {
            clearOverchargeState(player);
            return;
        }

        double ratio = EnchantmentValues.overchargeProgress(level, heldTicks);
        Vec3 center = player.position().add(player.getLookAngle().scale(0.45)).add(0.0d, player.getBbHeight() * 0.62d, 0.0d);
        if (overchargeStarted.add(id)) {
            serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, 5 + level * 2, 0.30d, 0.30d, 0.30d, 0.03d);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.22F, 0.90F + level * 0.06F);
        }
        // Stage is draw progress in quarters; ratio 0.6 gives stage 2. A sound plays only when the
        // stage rises above the last stored one, so each threshold sounds once per draw.
        int stage = ratio >= 1.0d ? 4 : ratio >= 0.75d ? 3 : ratio >= 0.50d ? 2 : ratio >= 0.25d ? 1 : 0;
        int previousStage = overchargeStages.getOrDefault(id, -1);
        if (stage > previousStage && stage > 0) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.22F + stage * 0.025F, 0.95F + stage * 0.08F);
        }
        overchargeStages.put(id, stage);

        // Every 5 held ticks the action bar shows lit bars and the velocity bonus. Ratio 0.6 shows
        // floor(2.4) + 1 = 3 bars, and a bonus of 0.30 at that ratio shows round(18.0) = 18
        // percent.
        if (heldTicks % 5 == 0) {
            int displayStage = Math.min(4, (int) Math.floor(ratio * 4.0d) + 1);
            int velocityPercent = (int) Math.round(EnchantmentValues.overchargeVelocityBonus(level) * ratio * 100.0d);
            overchargeOverlayShown.add(id);
            player.sendOverlayMessage(overchargeChargeOverlay(displayStage, velocityPercent));
        }

        // Higher levels emit more often and more particles: level 1 every 5 ticks with 1, level 2
        // every 3 ticks with 2, higher levels every 2 ticks with 3. One extra is added from 0.75
        // progress, and end-rod sparks are added from half charge.
        int interval = level == 1 ? 5 : level == 2 ? 3 : 2;
        if (heldTicks % interval == 0) {
            int count = level == 1 ? 1 : level == 2 ? 2 : 3;
            if (ratio >= 0.75d) count++;
            serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z,
                    count, 0.25d + ratio * 0.25d, 0.25d + ratio * 0.25d, 0.25d + ratio * 0.25d, 0.02d + ratio * 0.03d);
            if (ratio >= 0.50d) {
                serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                        Math.min(2, level), 0.18d, 0.18d, 0.18d, 0.01d);
            }
        }

        // Full charge bursts once per draw, because the set add returns false on later ticks.
        if (ratio >= 1.0d && overchargeFullPlayed.add(id)) {
            serverLevel.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z,
                    8 + level * 4, 0.35d, 0.35d, 0.35d, 0.04d);
            serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                    4 + level * 3, 0.25d, 0.25d, 0.25d, 0.03d);
        }
    }

    /**
     * Resets the per-draw flags. The overlay is blanked only if one was shown, so players who
     * never drew an Overcharge bow do not get an empty message on every tick.
     */
    private void clearOverchargeState(Player player) {
        UUID id = player.getUUID();
        overchargeStarted.remove(id);
        overchargeFullPlayed.remove(id);
        overchargeStages.remove(id);
        if (overchargeOverlayShown.remove(id)) {
            player.sendOverlayMessage(Component.empty());
        }
    }

    /**
     * Builds the charge text plus four squares. The first 'filled' squares are red, gold, yellow
     * and green in order, the rest dark gray, followed by the velocity percentage.
     */
    private static Component overchargeChargeOverlay(int stage, int velocityPercent) {
        int filled = Mth.clamp(stage, 1, 4);
        ChatFormatting[] colors = {
                ChatFormatting.RED,
                ChatFormatting.GOLD,
                ChatFormatting.YELLOW,
                ChatFormatting.GREEN
        };
        MutableComponent message = Component.translatable("wsee.overcharge.charge");
        for (int index = 0; index < 4; index++) {
            boolean isFilled = index < filled;
            ChatFormatting color = isFilled ? colors[index] : ChatFormatting.DARK_GRAY;
            message.append(Component.literal(isFilled ? "■" : "□").withStyle(color));
        }
        message.append(Component.translatable("wsee.overcharge.velocity", velocityPercent)
                .withStyle(ChatFormatting.GRAY));
        return message;
    }

    /**
     * Without a Shield level on the chest item, the owned shield is removed. Otherwise the shield
     * is rebuilt once its refresh tick has passed and reconciled with current absorption in
     * between. Expired holy fields of all players are pruned on both paths.
     */
    private void tickChestEnchantments(Player player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        int shieldLevel = directShieldLevel(player, chest);
        if (shieldLevel <= 0) {
            clearShield(player);
            holyFields.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= player.level().getGameTime());
            return;
        }
        // One-time migration of the stored shield data to layout 2; SHIELD_REMAINING is kept.
        if (player.getPersistentData().getIntOr(SHIELD_VERSION_KEY, 0) != 2) {
            player.getPersistentData().remove(SHIELD_EFFECT_KEY);
            player.getPersistentData().remove(SHIELD_AMOUNT_KEY);
            player.getPersistentData().putInt(SHIELD_VERSION_KEY, 2);
        }
        long now = player.level().getGameTime();
        long nextRefresh = player.getPersistentData().getLongOr(SHIELD_NEXT_REFRESH_KEY, 0L);
        if (nextRefresh <= now) {
            applyShield(player, shieldLevel, now);
        } else {
            reconcileShieldAfterReload(player, shieldLevel, nextRefresh);
        }
        holyFields.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= player.level().getGameTime());
    }

    /**
     * Reads the level straight from the chest stack through the enchantment registry and returns 0
     * for items EquipmentRules rejects. lookupOrThrow and getOrThrow throw if the enchantment is
     * not registered.
     */
    private int directShieldLevel(Player player, ItemStack chest) {
        if (!EquipmentRules.isValidEnchantmentItem(chest, ModEnchantments.SHIELD_ID)) {
            return 0;
        }
        Holder<Enchantment> enchantment = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ModEnchantments.SHIELD_ID));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, chest);
    }

    /**
     * Grants max health times the level's percentage as absorption while keeping absorption from
     * other sources. With 20 max health and 0.2 the shield is 4; if absorption is 6 and 2 of it is
     * the old shield, 4 is preserved and the result is 8. The max-absorption limit is raised to
     * fit before the amount is set.
     */
    private void applyShield(Player player, int shieldLevel, long now) {
        double percent = EnchantmentValues.shieldAbsorptionPercent(shieldLevel);
        float shield = (float) (player.getMaxHealth() * percent);
        float previousShield = (float) player.getPersistentData().getDoubleOr(
                SHIELD_REMAINING_KEY,
                player.getPersistentData().getDoubleOr(SHIELD_AMOUNT_KEY, 0.0d));
        float preservedAbsorption = Math.max(0.0f, player.getAbsorptionAmount() - previousShield);
        ensureShieldAbsorptionLimit(player, shield + preservedAbsorption);
        // The Absorption effect is added first and the amount set afterwards, so the final amount
        // is the computed sum rather than what the effect itself grants.
        player.addEffect(new MobEffectInstance(
                MobEffects.ABSORPTION,
                EnchantmentValues.shieldRefreshTicks(),
                shieldLevel - 1,
                false,
                true,
                true
        ));
        player.setAbsorptionAmount(preservedAbsorption + shield);
        player.getPersistentData().putBoolean(SHIELD_EFFECT_KEY, true);
        player.getPersistentData().putDouble(SHIELD_AMOUNT_KEY, shield);
        player.getPersistentData().putDouble(SHIELD_REMAINING_KEY, shield);
        // Next refresh is one refresh period from now, the same duration the effect was given.
        player.getPersistentData().putLong(SHIELD_NEXT_REFRESH_KEY, now + EnchantmentValues.shieldRefreshTicks());
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0d, player.getZ(), 24, 0.60d, 0.90d, 0.60d, 0.04d);
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0d, player.getZ(), 12, 0.55d, 0.80d, 0.55d, 0.02d);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.75F, 1.0F + shieldLevel * 0.06F);
        }
    }

    /**
     * Runs on every tick between refreshes, not only after a reload. If the transient limit
     * modifier is still present, the tracked remainder follows absorption down. If it is gone, as
     * after a reload, the remainder plus any absorption above it is restored and the limit is
     * raised again.
     */
    private void reconcileShieldAfterReload(Player player, int shieldLevel, long nextRefresh) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBooleanOr(SHIELD_EFFECT_KEY, false)) {
            return;
        }
        float fullShield = (float) data.getDoubleOr(SHIELD_AMOUNT_KEY, 0.0d);
        if (fullShield <= 0.0f) {
            return;
        }
        AttributeInstance maxAbsorption = player.getAttribute(Attributes.MAX_ABSORPTION);
        boolean hasLimitModifier = maxAbsorption != null && maxAbsorption.hasModifier(SHIELD_ABSORPTION_LIMIT_ID);
        boolean hasSavedRemaining = data.contains(SHIELD_REMAINING_KEY);
        // Remaining shield is clamped to 0..fullShield; without a saved value the whole shield is
        // assumed.
        float savedRemaining = hasSavedRemaining
                ? Mth.clamp((float) data.getDoubleOr(SHIELD_REMAINING_KEY, 0.0d), 0.0f, fullShield)
                : fullShield;
        float previousRemaining = hasSavedRemaining ? savedRemaining : fullShield;
        float currentAbsorption = Math.max(0.0f, player.getAbsorptionAmount());

        if (hasLimitModifier) {
            // The limit modifier is still present: absorption may have been consumed since,
            // so the tracked shield cannot exceed the current absorption.
            savedRemaining = Math.min(previousRemaining, currentAbsorption);
        } else {
            // The limit modifier is missing: keep any absorption beyond the old shield, raise the
            // limit again and restore only the remaining shield on top of it.
            float preservedAbsorption = Math.max(0.0f, currentAbsorption - previousRemaining);
            float restoredAbsorption = savedRemaining + preservedAbsorption;
            if (restoredAbsorption > 0.0f) {
                ensureShieldAbsorptionLimit(player, restoredAbsorption);
                player.setAbsorptionAmount(restoredAbsorption);
            }
            // Re-adds Absorption only if none is active and some shield remains. It lasts until
            // the scheduled refresh: at least 1 tick, capped at Integer.MAX_VALUE.
            if (player.getEffect(MobEffects.ABSORPTION) == null && savedRemaining > 0.0f) {
                long remainingCooldown = Math.max(1L, nextRefresh - player.level().getGameTime());
                int duration = (int) Math.min(Integer.MAX_VALUE, remainingCooldown);
                player.addEffect(new MobEffectInstance(
                        MobEffects.ABSORPTION,
                        duration,
                        shieldLevel - 1,
                        false,
                        true,
                        true));
            }
        }
        // Stores the updated remainder, which applyShield and clearShield later treat as this
        // code's share. With the modifier present, a saved 4 and 2.5 absorption left store 2.5.
        data.putDouble(SHIELD_REMAINING_KEY, savedRemaining);
    }

    /**
     * Removes the old limit first so getMaxAbsorption reports the value without it, then adds only
     * the shortfall. Requiring 8 over a limit of 0 adds +8; requiring less than the limit adds
     * nothing.
     */
    private static void ensureShieldAbsorptionLimit(Player player, float requiredAbsorption) {
        AttributeInstance maxAbsorption = player.getAttribute(Attributes.MAX_ABSORPTION);
        if (maxAbsorption == null) {
            return;
        }
        maxAbsorption.removeModifier(SHIELD_ABSORPTION_LIMIT_ID);
        double extraLimit = Math.max(0.0d, requiredAbsorption - player.getMaxAbsorption());
        if (extraLimit > 0.0d) {
            maxAbsorption.addTransientModifier(new AttributeModifier(
                    SHIELD_ABSORPTION_LIMIT_ID,
                    extraLimit,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Takes back only this code's share. Absorption drops by the tracked remainder (or the full
     * amount if no remainder is stored), floored at 0. Then the Absorption effect, the limit
     * modifier and the shield keys are removed. Returns early when nothing is owned.
     */
    private void clearShield(Player player) {
        CompoundTag data = player.getPersistentData();
        float ownedShield = (float) data.getDoubleOr(SHIELD_REMAINING_KEY, data.getDoubleOr(SHIELD_AMOUNT_KEY, 0.0d));
        boolean owned = data.getBooleanOr(SHIELD_EFFECT_KEY, false);
        if (!owned && ownedShield <= 0.0f) {
            return;
        }
        player.setAbsorptionAmount(Math.max(0.0f, player.getAbsorptionAmount() - ownedShield));
        player.removeEffect(MobEffects.ABSORPTION);
        if (player.getAttribute(Attributes.MAX_ABSORPTION) != null) {
            player.getAttribute(Attributes.MAX_ABSORPTION).removeModifier(SHIELD_ABSORPTION_LIMIT_ID);
        }
        data.remove(SHIELD_EFFECT_KEY);
        data.remove(SHIELD_AMOUNT_KEY);
        data.remove(SHIELD_REMAINING_KEY);
    }

    /**
     * When a server player releases a bow, stores the draw ratio as held ticks over 20, so 15 held
     * ticks give 0.75. With Overcharge, it also computes the charge for the arrow about to be
     * fired.
     */
    private void onUseItemStop(LivingEntityUseItemEvent.Stop event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getItem().getItem() instanceof BowItem)) {
            return;
        }
        int useDuration = event.getItem().getUseDuration(player);
        if (useDuration > 0) {
            int heldTicks = Math.max(0, useDuration - event.getDuration());
            bowDrawRatios.put(player.getUUID(), Mth.clamp(heldTicks / 20.0d, 0.0d, 1.0d));
        }
        int level = EnchantmentUtil.enchantmentLevel(player, event.getItem(), ModEnchantments.OVERCHARGE_ID);
        if (level <= 0) {
            return;
        }
        // Example: a damage bonus of 0.5 and a velocity bonus of 0.3 at progress 0.5 give
        // multipliers 1.25 and 1.15.
        int heldTicks = Math.max(0, useDuration - event.getDuration());
        double ratio = EnchantmentValues.overchargeProgress(level, heldTicks);
        double maxDamageBonus = EnchantmentValues.overchargeDamageBonus(level);
        double maxVelocityBonus = EnchantmentValues.overchargeVelocityBonus(level);
        overchargeCharges.put(player.getUUID(), new OverchargeCharge(
                1.0d + maxDamageBonus * ratio,
                1.0d + maxVelocityBonus * ratio));
        if (player.level() instanceof ServerLevel serverLevel && ratio > 0.0d) {
            Vec3 center = player.position().add(player.getLookAngle().scale(0.50d)).add(0.0d, player.getBbHeight() * 0.62d, 0.0d);
            serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z,
                    2 + (int) Math.round(ratio * 6.0d), 0.20d, 0.20d, 0.20d, 0.04d);
            if (ratio >= 1.0d) {
                serverLevel.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z,
                        4 + level * 2, 0.20d, 0.20d, 0.20d, 0.05d);
            }
        }
        // A release with no progress leaves no charge behind for the arrow.
        if (ratio <= 0.0d) {
            overchargeCharges.remove(player.getUUID());
        }
        // The draw is over, so the per-draw flags and overlay are cleared.
        clearOverchargeState(player);
    }

    /**
     * Runs when an arrow or trident enters a server level. Tridents are captured first. Arrow-rain
     * projectiles and generated cluster arrows stop here, while generated expansion arrows
     * continue but skip Arrow Rain. The rest needs a living owner and a bow or crossbow weapon.
     */
    private void onProjectileJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof AbstractArrow arrow)
                || !(arrow.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (arrow instanceof ThrownTrident trident) {
            tridentHandler.capture(trident, serverLevel);
        }
        if (arrow.getPersistentData().getBoolean("wsee_arrow_rain_projectile").orElse(false)) {
            return;
        }
        // Expansion status is taken before the cluster check can return. It is used below to skip
        // Arrow Rain and is passed to the follow-up spawner.
        boolean generatedExpansionArrow = crossbowHandler.removeGeneratedExpansion(arrow);
        if (crossbowHandler.removeGeneratedCluster(arrow)) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        if (!(arrow.getOwner() instanceof LivingEntity shooter)) {
            return;
        }
        boolean bow = weapon.getItem() instanceof BowItem;
        boolean crossbow = weapon.getItem() instanceof CrossbowItem;
        if (!bow && !crossbow) {
            return;
        }
        int explosiveLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.EXPLOSIVE_ARROW_ID);
        // Explosive damage base is the shooter's attack damage attribute plus the vanilla Power
        // bonus.
        if (explosiveLevel > 0) {
            explosiveArrowHandler.recordShot(arrow, shooter, explosiveLevel,
                    shooter.getAttributeValue(Attributes.ATTACK_DAMAGE) + vanillaPowerDamageBonus(shooter, weapon));
        }
        // The recorded bow ratio is removed whether or not it is used. Crossbows count as fully
        // drawn. Without a record, the ratio is estimated as speed over 3, so an arrow at 2.4
        // blocks per tick gives 0.8.
        Double recordedDrawRatio = bow ? bowDrawRatios.remove(shooter.getUUID()) : null;
        double drawRatio = crossbow
                ? 1.0d
                : recordedDrawRatio != null
                        ? recordedDrawRatio
                        : Mth.clamp(arrow.getDeltaMovement().length() / 3.0d, 0.0d, 1.0d);

        // Tracking needs a draw of at least 0.8, and Arrow Rain below needs at least 0.9.
        int trackingLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.TRACKING_ID);
        if (trackingLevel > 0 && drawRatio >= 0.80d) {
            trackingHandler.acquireTarget(arrow, shooter, trackingLevel, serverLevel);
        }
        if (bow) {
            // The release charge is removed as it is applied, so the fallback in onEntityTick does
            // not apply it again.
            OverchargeCharge charge = overchargeCharges.remove(shooter.getUUID());
            if (charge != null) {
                applyOvercharge(arrow, charge, serverLevel);
            }
        }
        if (bow && !generatedExpansionArrow) {
            int arrowRainLevel = EnchantmentUtil.enchantmentLevel(shooter, weapon, ModEnchantments.ARROW_RAIN_ID);
            if (arrowRainLevel > 0 && drawRatio >= 0.90d) {
                arrowRainHandler.recordShot(arrow, shooter, arrowRainLevel, ProjectileRules.readArrowBaseDamage(arrow), weapon, serverLevel);
            }
        }
        // Crossbow follow-up shots get the flags gathered above, including whether the arrow was
        // loaded from disk.
        crossbowHandler.spawnFollowups(arrow, shooter, weapon, serverLevel, crossbow, generatedExpansionArrow, event.loadedFromDisk());
    }

    /**
     * Stores on the hook whether Air Force is on either hand's item. It then starts a flying hook
     * if a cast was prepared for a hand that still holds an enchanted rod; the prepared entry is
     * removed either way.
     */
    private void onFishingHookJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof FishingHook hook)
                || !(hook.getOwner() instanceof Player owner)) {
            return;
        }
        boolean airForceActive = EnchantmentUtil.enchantmentLevel(owner, owner.getMainHandItem(), ModEnchantments.AIR_FORCE_ID) > 0
                || EnchantmentUtil.enchantmentLevel(owner, owner.getOffhandItem(), ModEnchantments.AIR_FORCE_ID) > 0;
        hook.getPersistentData().putBoolean("wsee_air_force_active", airForceActive);
        InteractionHand hand = PENDING_HOOK_CASTS.remove(owner.getUUID());
        if (hand != null && hasFlyingHook(owner, owner.getItemInHand(hand))) {
            hook.getPersistentData().putInt(FLYING_HOOK_LEVEL_KEY, 1);
            FLYING_HOOKS.start(hook, owner, hand);
        }
    }

    /**
     * Replaces the fished drops with the list AirForceFishing.replaceLoot builds from a copy of
     * the originals. It uses the main-hand item if that is a fishing rod, otherwise the off-hand
     * item.
     */
    private void onItemFished(ItemFishedEvent event) {
        Player player = event.getEntity();
        if (player.fishing != null) {
            ItemStack rod = player.getMainHandItem().is(Items.FISHING_ROD) ? player.getMainHandItem() : player.getOffhandItem();
            List<ItemStack> loot = AirForceFishing.replaceLoot(player.fishing, rod, List.copyOf(event.getDrops()));
            event.getDrops().clear();
            event.getDrops().addAll(loot);
        }
    }

    /**
     * Hooks leaving a level release their flying-hook state on whichever side they belong to.
     */
    private void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof FishingHook hook) {
            removeFlyingHook(hook);
        }
        // A removed arrow no longer ticks: its tracking ends here (glow cleared on the shooter's client).
        if (event.getEntity() instanceof AbstractArrow arrow && event.getLevel() instanceof ServerLevel level) {
            trackingHandler.tick(arrow, level);
        }
    }

    /**
     * A deflected arrow is turned back and the event cancelled, so explosive, arrow-rain and
     * trident handling are skipped for it. Tridents without physics are also skipped.
     */
    private void onProjectileImpact(ProjectileImpactEvent event) {
        if (deflectArrow(event)) {
            return;
        }
        if (event.getProjectile() instanceof AbstractArrow arrow && arrow.level() instanceof ServerLevel arrowLevel) {
            explosiveArrowHandler.arm(arrow, event, arrowLevel);
            arrowRainHandler.arm(arrow, event, arrowLevel);
        }
        if (event.getProjectile() instanceof ThrownTrident trident
                && trident.level() instanceof ServerLevel level
                && !trident.noPhysics) {
            tridentHandler.onImpact(trident, level, event);
        }
    }

    /**
     * Entry point for arrow block hits reached outside the event bus. A ProjectileImpactEvent is
     * built only to carry the hit and is passed straight to the explosive and arrow-rain handlers,
     * never posted. Does nothing before the instance exists, on the client, or for removed arrows.
     */
    public static void handleArrowBlockImpact(AbstractArrow arrow, BlockHitResult hit) {
        WseeMod instance = INSTANCE;
        if (instance == null || !(arrow.level() instanceof ServerLevel level) || arrow.isRemoved()) {
            return;
        }
        ProjectileImpactEvent event = new ProjectileImpactEvent(arrow, hit);
        instance.explosiveArrowHandler.arm(arrow, event, level);
        instance.arrowRainHandler.arm(arrow, event, level);
    }

    /**
     * Feeds anchor payloads from the server into the client-side hook mirror.
     */
    private void handleFlyingHookAnchor(FlyingHookAnchorPayload payload, Player receiver) {
        CLIENT_HOOKS.update(payload, receiver);
    }

    /**
     * Sends the hook's phase, anchored entity id, anchor point and offset to every player tracking
     * the hook. Nothing is sent if the controller has no snapshot for it.
     */
    private static void sendFlyingHookAnchor(FishingHook hook, Vec3 anchor) {
        FlyingHookController.Anchor state = FLYING_HOOKS.snapshot(hook);
        if (state == null) return;
        Vec3 offset = state.offset();
        PacketDistributor.sendToPlayersTrackingEntity(hook, new FlyingHookAnchorPayload(
                hook.getId(), hook.getUUID(), state.phase(), state.entityId(),
                anchor.x, anchor.y, anchor.z, offset.x, offset.y, offset.z
        ));
    }

    /**
     * A flying hook needs a vanilla fishing rod carrying the enchantment.
     */
    public static boolean hasFlyingHook(Player player, ItemStack rod) {
        return rod.is(Items.FISHING_ROD)
                && EnchantmentUtil.enchantmentLevel(player, rod, ModEnchantments.FLYING_HOOK_ID) > 0;
    }

    public static int getFlyingHookLevel(FishingHook hook) {
        return hook.getPersistentData().getIntOr(FLYING_HOOK_LEVEL_KEY, 0);
    }

    public static int flyingHookMaxDistance(int level) {
        return EnchantmentValues.flyingHookMaxDistance(level);
    }

    /**
     * Remembers the casting hand only when its rod qualifies and otherwise forgets any earlier
     * entry, so a later plain cast cannot pick up a stale hand.
     */
    public static void prepareFlyingHookCast(Player player, InteractionHand hand) {
        if (hasFlyingHook(player, player.getItemInHand(hand))) {
            PENDING_HOOK_CASTS.put(player.getUUID(), hand);
        } else {
            PENDING_HOOK_CASTS.remove(player.getUUID());
        }
    }

    /**
     * Dispatches a hook tick to the client mirror or the server controller by side and returns
     * whatever that tick reports.
     */
    public static boolean tickFlyingHookEntity(FishingHook hook) {
        return hook.level().isClientSide() ? CLIENT_HOOKS.tickHook(hook) : FLYING_HOOKS.tickHook(hook);
    }

    /**
     * Retrieval is server-only; the client side reports 0.
     */
    public static int retrieveFlyingHook(FishingHook hook, ItemStack rod) {
        return hook.level().isClientSide() ? 0 : FLYING_HOOKS.retrieve(hook, rod);
    }

    public static void removeFlyingHook(FishingHook hook) {
        if (hook.level().isClientSide()) {
            CLIENT_HOOKS.remove(hook);
        } else {
            FLYING_HOOKS.remove(hook);
        }
    }

    public static void clearFlyingHookClientState() {
        CLIENT_HOOKS.clearAll();
    }

    public static void noteFlyingHookDoubleJump(Player player) {
        FLYING_HOOKS.noteDoubleJump(player);
    }

    /**
     * True while the player's own hook is alive and in the reeling phase. The cast to
     * FlyingHookAccess throws unless the hook implements that interface.
     */
    public static boolean isFlyingHookPulling(Player player) {
        return player.fishing != null
                && player.fishing.isAlive()
                && ((FlyingHookAccess) player.fishing).wsee$getPhase() == FlyingHookController.REELING;
    }

    /**
     * Applies a hook-use request from a client, mapping the payload's offhand flag to a hand.
     */
    private void useFlyingHook(ServerPlayer player, FlyingHookUsePayload payload) {
        FLYING_HOOKS.use(
                player,
                payload.hookUuid(),
                payload.phase(),
                payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND
        );
    }

    /**
     * Deflect: a plain or spectral arrow hitting a blocking server player whose blocking item has
     * Deflect is sent back along the player's look. Explosive-registered arrows and arrows already
     * deflected are left alone.
     */
    private boolean deflectArrow(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)
                || !(arrow instanceof Arrow || arrow instanceof SpectralArrow)
                || !(arrow.level() instanceof ServerLevel level)
                || explosiveArrowHandler.isRegistered(arrow)
                || arrow.getPersistentData().getBoolean(DEFLECTED_KEY).orElse(false)
                || !(event.getRayTraceResult() instanceof EntityHitResult entityHit)
                || !(entityHit.getEntity() instanceof ServerPlayer player)
                || !player.isBlocking()) {
            return false;
        }
        ItemStack shield = player.getItemBlockingWith();
        int deflectLevel = EnchantmentUtil.enchantmentLevel(player, shield, ModEnchantments.DEFLECT_ID);
        if (deflectLevel <= 0) {
            return false;
        }

        // Only arrows on the player's front side count: the direction from the eyes to the arrow
        // must have a positive dot product with the look vector. A near-zero offset or speed
        // returns early to avoid normalising a zero vector.
        Vec3 look = player.getLookAngle();
        Vec3 toArrow = arrow.position().subtract(player.getEyePosition());
        if (toArrow.lengthSqr() < 1.0E-6d || look.dot(toArrow.normalize()) <= 0.0d) {
            return false;
        }
        Vec3 originalVelocity = arrow.getDeltaMovement();
        double originalSpeed = originalVelocity.length();
        if (originalSpeed <= 1.0E-6d) {
            return false;
        }

        // The arrow becomes the blocker's, keeps 90 percent of its speed (3.0 becomes 2.7) and
        // restarts 0.75 blocks ahead of the eyes. Cancelling the event stops the arrow's hit on
        // the player.
        arrow.getPersistentData().putBoolean(DEFLECTED_KEY, true);
        arrow.setOwner(player);
        Vec3 reflectedVelocity = look.normalize().scale(originalSpeed * 0.90d);
        Vec3 launchPosition = player.getEyePosition().add(look.normalize().scale(0.75d));
        arrow.setPos(launchPosition.x, launchPosition.y, launchPosition.z);
        arrow.setDeltaMovement(reflectedVelocity);
        arrow.syncVelocity = true;
        event.setCanceled(true);

        // Finds the hand holding the shield for durability loss. When the shield is not the item
        // in use, the main hand is chosen if it holds that exact stack, otherwise the off hand.
        InteractionHand hand = player.getUsedItemHand();
        if (shield != player.getUseItem()) {
            hand = player.getMainHandItem() == shield ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        if (!player.isCreative() && shield.isDamageableItem()) {
            shield.hurtAndBreak(1, player, hand);
        }
        int particles = 4 + player.getRandom().nextInt(5);
        level.sendParticles(ParticleTypes.CRIT,
                player.getX() + look.x * 0.65d,
                player.getEyeY() - 0.25d + look.y * 0.35d,
                player.getZ() + look.z * 0.65d,
                particles, 0.18d, 0.18d, 0.18d, 0.08d);
        level.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
                SoundSource.PLAYERS, 0.80F, 1.35F);
        return true;
    }

    /**
     * Vanilla Power arrow damage bonus: 0 without the enchantment, otherwise 1 plus 0.5 per level
     * above the first, so level 5 adds 3.0.
     */
    private static double vanillaPowerDamageBonus(LivingEntity shooter, ItemStack weapon) {
        if (weapon.isEmpty()) {
            return 0.0d;
        }
        Holder<Enchantment> power = shooter.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.POWER);
        int level = EnchantmentHelper.getItemEnchantmentLevel(power, weapon);
        return level <= 0 ? 0.0d : 1.0d + 0.5d * (level - 1);
    }

    /**
     * Null-safe check used by the per-dimension guard; a dimension with no entry counts as not yet
     * ticked.
     */
    private static boolean gameTimeEquals(Long previous, long current) {
        return previous != null && previous == current;
    }

    /**
     * Sets base damage to 2 times the damage multiplier divided by the velocity multiplier, then
     * scales velocity by the velocity multiplier. Because arrow hit damage grows with speed, the
     * velocity factor cancels and the hit scales by the damage multiplier. Damage 1.25 and
     * velocity 1.15 give a base of about 2.17. The base starts from 2.0, not the arrow's current
     * value. Arrows with near-zero speed are left untouched.
     */
    private static void applyOvercharge(AbstractArrow arrow, OverchargeCharge charge, ServerLevel level) {
        Vec3 velocity = arrow.getDeltaMovement();
        double speed = velocity.length();
        if (speed <= 1.0E-6d) {
            return;
        }
        arrow.setBaseDamage(2.0d * charge.damageMultiplier() / charge.velocityMultiplier());
        Vec3 boostedVelocity = velocity.scale(charge.velocityMultiplier());
        arrow.setDeltaMovement(boostedVelocity);

        Vec3 direction = boostedVelocity.normalize();
        Vec3 origin = arrow.position().add(direction.scale(0.15d));
        // Particle count grows with the velocity bonus: 1.15 gives round(7.5) = 8, with at least 2
        // and at most 8.
        int particles = (int) Math.max(2.0d, Math.round((charge.velocityMultiplier() - 1.0d) * 50.0d));
        level.sendParticles(ParticleTypes.END_ROD, origin.x, origin.y, origin.z,
                Math.min(8, particles), 0.08d, 0.08d, 0.08d, 0.02d);
    }

    /**
     * Logout clears the player's static and controller state; the instance maps in this class are
     * not touched here.
     */
    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUUID();
        FLYING_HOOKS.clear(player);
        PENDING_HOOK_CASTS.remove(playerId);
        crossbowHandler.onPlayerLoggedOut(playerId);
        doubleJumpController.clearPlayer(playerId);
        ServerMotion.clear(player);
    }

    /**
     * Adjusts damage before it lands. Mace smashes record Falling Star and Shock Ring hits for the
     * damage-post handlers. A confirmed combo swing is scaled by the combo multiplier for its
     * stage. Axes with Execution add 15, 25 or 35 percent when health plus absorption is at most
     * 30 percent of max health (6 for 20 max). Arrows then get the deflection factor and crossbow
     * changes.
     */
    private void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().is(DamageTypes.MACE_SMASH)
                && event.getSource().getDirectEntity() instanceof ServerPlayer attacker
                && event.getEntity() instanceof LivingEntity target
                && attacker.getMainHandItem().getItem() instanceof MaceItem
                && event.getAmount() > 0.0f) {
            ItemStack weapon = attacker.getMainHandItem();
            recordFallingStar(attacker, target, weapon);
            int shockRingLevel = EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.SHOCK_RING_ID);
            if (shockRingLevel > 0) {
                // The ring's base is the smash amount as seen when this handler starts.
                shockRingHits.put(attacker.getUUID(), new ShockRingHit(
                        target.getUUID(), attacker.level().getGameTime(), shockRingLevel, event.getAmount()));
            }
        }
        if (event.getSource().getDirectEntity() instanceof Player attacker && event.getEntity() != attacker) {
            PendingComboAttack pending = pendingComboAttacks.get(attacker.getUUID());
            ComboState state = comboStates.get(attacker.getUUID());
            long now = attacker.level().getGameTime();
            // The multiplier applies only to the hit confirmed by the pending swing: same tick,
            // same target, and the same main-hand stack instance for both the swing and the chain.
            if (pending != null
                    && state != null
                    && pending.tick() == now
                    && pending.target().equals(event.getEntity().getUUID())
                    && pending.weapon() == attacker.getMainHandItem()
                    && state.weapon == attacker.getMainHandItem()) {
                event.setAmount(event.getAmount() * (float) EnchantmentValues.comboDamageMultiplier(pending.level(), pending.stage()));
            }
        }
        tridentHandler.modifyIncomingDamage(event);
        // Execution bonus for axe strikes on low-health targets; explosive arrow damage is excluded.
        if (!event.getSource().is(ModDamageTypes.EXPLOSIVE_ARROW_DAMAGE_TYPE)
                && event.getSource().getDirectEntity() instanceof Player attacker
                && attacker.getMainHandItem().is(ItemTags.AXES)) {
            int execution = EnchantmentUtil.enchantmentLevel(attacker, attacker.getMainHandItem(), ModEnchantments.EXECUTION_ID);
            LivingEntity target = event.getEntity();
            if (execution > 0 && target.getHealth() + target.getAbsorptionAmount() <= target.getMaxHealth() * 0.3f) {
                float multiplier = switch (execution) {
                    case 1 -> 1.15f;
                    case 2 -> 1.25f;
                    default -> 1.35f;
                };
                event.setAmount(event.getAmount() * multiplier);
            }
        }
        if (!(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)
                || !(event.getEntity().level() instanceof ServerLevel)
                || !(arrow.getOwner() instanceof LivingEntity shooter)) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        // Deflected arrows hit for 80 percent.
        if (arrow.getPersistentData().getBoolean(DEFLECTED_KEY).orElse(false)) {
            event.setAmount(event.getAmount() * 0.80f);
        }
        if (weapon != null) {
            crossbowHandler.modifyArrowDamage(event, shooter, weapon);
        }
    }

    /**
     * Static entry point for mace smashes. If the instance exists, it records a Falling Star hit
     * the same way onIncomingDamage does.
     */
    public static void captureFallingStarAttack(Entity attackerEntity, Entity target, DamageSource source) {
        if (INSTANCE != null && attackerEntity instanceof ServerPlayer attacker && target instanceof LivingEntity livingTarget
                && source.is(DamageTypes.MACE_SMASH) && attacker.getMainHandItem().getItem() instanceof MaceItem) {
            INSTANCE.recordFallingStar(attacker, livingTarget, attacker.getMainHandItem());
        }
    }

    /**
     * Records only when the attacker has Falling Star on the mace and has fallen at least the
     * threshold. A later record in the same tick replaces an earlier one.
     */
    private void recordFallingStar(ServerPlayer attacker, LivingEntity target, ItemStack weapon) {
        int fallingStarLevel = EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.FALLING_STAR_ID);
        if (fallingStarLevel > 0 && attacker.fallDistance >= EnchantmentValues.fallingStarFallThreshold()) {
            fallingStarHits.put(attacker.getUUID(), new FallingStarHit(
                    target.getUUID(), attacker.level().getGameTime(), fallingStarLevel, (float) attacker.fallDistance));
        }
    }

    /**
     * Runs after damage is final. Falling Star, Shock Ring, trident follow-ups and Holy Light run
     * before the source filter. Explosive-arrow and shock-ring damage then stop, so they cannot
     * cause frostbite, combos, momentum or bleeding. Bleeding needs real health damage dealt
     * directly by a player.
     */
    private void onLivingDamagePost(LivingDamageEvent.Post event) {
        triggerFallingStar(event);
        triggerShockRing(event);
        tridentHandler.afterDamage(event);
        if (event.getEntity() instanceof ServerPlayer player && player.getHealth() > 0.0f) {
            tryTriggerHolyLight(player);
        }
        if (event.getSource().is(ModDamageTypes.EXPLOSIVE_ARROW_DAMAGE_TYPE)
                || event.getSource().is(ModDamageTypes.SHOCK_RING_DAMAGE_TYPE)) {
            return;
        }
        frostbiteHandler.apply(event);
        recordComboStrikeHit(event);
        recordBattleMomentumHit(event);
        // Bleed pulses put the target in bleedingDamage while dealing damage, so a pulse never
        // reapplies bleeding.
        if (event.getHealthDamage() <= 0.0f || bleedingDamage.contains(event.getEntity().getUUID())) {
            return;
        }
        if (!(event.getSource().getDirectEntity() instanceof Player attacker)) {
            return;
        }
        // A spear in the main hand is checked; otherwise the off-hand item is used.
        ItemStack weapon = attacker.getMainHandItem();
        if (!weapon.is(ItemTags.SPEARS)) {
            weapon = attacker.getOffhandItem();
        }
        int level = EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.BLEEDING_ID);
        if (level <= 0) {
            return;
        }
        // A stronger existing bleed is kept and an equal or weaker one is replaced. Duration is 60
        // plus 20 per level, so level 2 lasts 100 ticks, and the first pulse comes 20 ticks later.
        MobEffectInstance existing = event.getEntity().getEffect(BLEEDING_EFFECT);
        if (existing != null && existing.getAmplifier() > level - 1) {
            return;
        }
        int duration = 60 + level * 20;
        event.getEntity().addEffect(new MobEffectInstance(BLEEDING_EFFECT, duration, level - 1, false, true, true));
        UUID targetId = event.getEntity().getUUID();
        bleedingAttackers.put(targetId, attacker.getUUID());
        bleedingNextDamage.put(targetId, event.getEntity().level().getGameTime() + 20L);
        event.getEntity().getPersistentData().putString(BLEEDING_ATTACKER_KEY, attacker.getUUID().toString());
    }

    /**
     * Consumes the recorded Falling Star hit. If it matches this tick, target and fall threshold,
     * enemies around the struck entity are slowed. Level 1 gives 40 ticks and other levels 60;
     * only level 3 gets amplifier 1.
     */
    private void triggerFallingStar(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0f
                || !event.getSource().is(DamageTypes.MACE_SMASH)
                || !(event.getSource().getDirectEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        FallingStarHit hit = fallingStarHits.remove(attacker.getUUID());
        if (hit == null || hit.tick() != attacker.level().getGameTime()
                || !hit.target().equals(event.getEntity().getUUID())
                || hit.fallDistance() < EnchantmentValues.fallingStarFallThreshold()) {
            return;
        }
        LivingEntity impactTarget = event.getEntity();
        double radius = EnchantmentValues.fallingStarRadius(hit.level());
        int duration = hit.level() == 1 ? 40 : 60;
        int amplifier = hit.level() == 3 ? 1 : 0;
        AABB area = impactTarget.getBoundingBox().inflate(radius);
        // The box is widened by the radius, and each candidate's box centre must also lie within
        // the radius of the struck entity's feet. The attacker and its allies are excluded; the
        // struck entity is not.
        for (LivingEntity target : attacker.level().getEntitiesOfClass(LivingEntity.class, area,
                living -> living.isAlive()
                        && !living.isSpectator()
                        && living != attacker
                        && !attacker.isAlliedTo(living)
                        && living.getBoundingBox().getCenter().distanceTo(impactTarget.position()) <= radius)) {
            MobEffectInstance existing = target.getEffect(MobEffects.SLOWNESS);
            // Slowness is applied only when it is stronger than the existing one, or equal in
            // strength but longer, so a weaker Falling Star never shortens a stronger slow.
            if (existing == null || existing.getAmplifier() < amplifier
                    || existing.getAmplifier() == amplifier && existing.getDuration() < duration) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, amplifier, false, true, true));
            }
        }
        Vec3 center = impactTarget.position();
        int particles = switch (hit.level()) {
            case 1 -> 10;
            case 2 -> 16;
            default -> 24;
        };
        attacker.level().sendParticles(ParticleTypes.END_ROD, center.x, center.y + 4.0d, center.z,
                particles, radius * 0.55d, 1.5d, radius * 0.55d, 0.30d);
        attacker.level().sendParticles(ParticleTypes.CRIT, center.x, center.y + 0.2d, center.z,
                Math.max(2, particles / 4), radius * 0.35d, 0.25d, radius * 0.35d, 0.12d);
        attacker.level().playSound(null, impactTarget.blockPosition(), SoundEvents.MACE_SMASH_AIR,
                SoundSource.PLAYERS, 0.45F, 1.25F);
    }

    /**
     * Consumes the recorded Shock Ring hit. If it matches this tick and target with positive
     * damage, a ring starts at the struck entity's position in the attacker's dimension.
     */
    private void triggerShockRing(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0f
                || !event.getSource().is(DamageTypes.MACE_SMASH)
                || !(event.getSource().getDirectEntity() instanceof ServerPlayer attacker)
                || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        ShockRingHit hit = shockRingHits.remove(attacker.getUUID());
        if (hit == null
                || hit.tick() != attacker.level().getGameTime()
                || !hit.target().equals(target.getUUID())
                || hit.baseDamage() <= 0.0f) {
            return;
        }
        shockRings.add(new ShockRingInstance(
                attacker.getUUID(),
                target.position(),
                hit.level(),
                hit.baseDamage(),
                attacker.level().dimension(),
                target.getUUID()
        ));
        attacker.level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 0.55F, 0.85F);
    }

    /**
     * Advances every ring in this level's dimension by one tick and removes those that report they
     * are done. Rings in other dimensions wait for their own level.
     */
    private void tickShockRings(ServerLevel level) {
        Iterator<ShockRingInstance> iterator = shockRings.iterator();
        while (iterator.hasNext()) {
            ShockRingInstance ring = iterator.next();
            if (!ring.dimension.equals(level.dimension())) {
                continue;
            }
            if (tickShockRing(ring, level)) {
                iterator.remove();
            }
        }
    }

    /**
     * One tick of a ring: grow the radius, draw it, then hit entities that the moving edge crossed
     * this tick. The owner may be offline, in which case ownerEntity is null and the damage has no
     * attacker.
     */
    private boolean tickShockRing(ShockRingInstance ring, ServerLevel level) {
        ring.previousRadius = ring.currentRadius;
        ring.currentRadius = Math.min(ring.maxRadius, ring.currentRadius + ring.expansionSpeed);
        ring.age++;
        spawnShockRingParticles(ring, level);

        Entity ownerEntity = level.getServer().getPlayerList().getPlayer(ring.owner);
        double thickness = 0.65d;
        // The search box spans the current radius plus edge thickness horizontally and 1.75
        // vertically; the finer band test follows.
        AABB area = new AABB(ring.center, ring.center)
                .inflate(ring.currentRadius + thickness, 1.75d, ring.currentRadius + thickness);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                living -> living.isAlive()
                        && !living.isSpectator()
                        && !ring.hitEntityUUIDs.contains(living.getUUID())
                        && canShockRingAffect(ownerEntity, ring.owner, living))) {
            Vec3 targetCenter = target.getBoundingBox().getCenter();
            double dx = targetCenter.x - ring.center.x;
            double dz = targetCenter.z - ring.center.z;
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            // Keeps entities in the band swept this tick, at horizontal distance in
            // (previousRadius - 0.65, currentRadius + 0.65]. At speed 0.6 the second tick covers
            // (-0.05, 1.85] and the third (0.55, 2.45], so bands overlap and the hit set stops
            // repeat hits.
            if ((horizontalDistance <= ring.previousRadius - thickness)
                    || (horizontalDistance > ring.currentRadius + thickness)
                    || Math.abs(targetCenter.y - ring.center.y) > 1.75d) {
                continue;
            }

            // An entity is marked hit before the line-of-sight test, so one behind a wall is
            // skipped for the rest of this ring rather than hit later.
            ring.hitEntityUUIDs.add(target.getUUID());
            if (!hasShockRingLineOfSight(level, ring.center, target, ownerEntity)) {
                continue;
            }
            // Damage is the smash amount times the level multiplier, capped at Float.MAX_VALUE.
            float damage = (float) Math.min(ring.baseDamage
                    * EnchantmentValues.shockRingDamageMultiplier(ring.level), Float.MAX_VALUE);
            if (damage <= 0.0f) {
                continue;
            }
            Holder<DamageType> shockRingType = level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(ModDamageTypes.SHOCK_RING_DAMAGE_TYPE);
            DamageSource source = new DamageSource(shockRingType, ownerEntity, ownerEntity, ring.center);
            boolean damaged = target.hurtServer(level, source, damage);
            // Survivors are pushed outward, at full strength if the damage applied and at 0.3
            // strength if it did not.
            if (target.isAlive()) {
                applyShockRingKnockback(target, ring, dx, dz, damaged ? 1.0d : 0.3d);
            }
        }
        // The ring is done when its radius reaches the level's maximum or after 8 ticks, whichever
        // comes first.
        return ring.currentRadius >= ring.maxRadius || ring.age >= 8;
    }

    /**
     * Excludes the owner by UUID even when offline, allies of an online living owner, and players
     * the owner player may not harm. Anything else can be affected.
     */
    private static boolean canShockRingAffect(Entity ownerEntity, UUID ownerId, LivingEntity target) {
        if (target.getUUID().equals(ownerId)) {
            return false;
        }
        if (ownerEntity instanceof LivingEntity livingOwner && livingOwner.isAlliedTo(target)) {
            return false;
        }
        return !(ownerEntity instanceof Player player)
                || !(target instanceof Player other)
                || player.canHarmPlayer(other);
    }

    /**
     * Traces block colliders from just above the ring centre to the target's box centre. A miss,
     * or a stop within 0.1 blocks of that centre, counts as clear.
     */
    private static boolean hasShockRingLineOfSight(ServerLevel level, Vec3 center, LivingEntity target, Entity ownerEntity) {
        Vec3 from = center.add(0.0d, 0.20d, 0.0d);
        Vec3 to = target.getBoundingBox().getCenter();
        BlockHitResult hit = level.clip(new ClipContext(
                from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                ownerEntity));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.01d;
    }

    /**
     * Adds an outward horizontal push along the centre-to-target direction and a small upward
     * nudge, both scaled by 1 minus knockback resistance clamped to 0..1. At level 2 and full
     * effect, 0.4 resistance gives 0.27 outward and 0.048 up.
     */
    private static void applyShockRingKnockback(LivingEntity target, ShockRingInstance ring,
                                                double dx, double dz, double effectScale) {
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        if (horizontalLength <= 1.0E-6d) {
            return;
        }
        double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0d, 1.0d);
        double scale = ring.knockbackStrength * effectScale * (1.0d - resistance);
        Vec3 current = target.getDeltaMovement();
        target.setDeltaMovement(
                current.x + dx / horizontalLength * scale,
                current.y + 0.08d * effectScale * (1.0d - resistance),
                current.z + dz / horizontalLength * scale);
        target.syncVelocity = true;
    }

    /**
     * Spaces particles about 0.6 blocks apart around the ring: the count is ceil(2πr / 0.6) kept
     * between 6 and 48, so radius 3 gives 32. The start angle turns 0.08 radians per tick of age,
     * and every fourth point also gets a crit.
     */
    private static void spawnShockRingParticles(ShockRingInstance ring, ServerLevel level) {
        double radius = Math.max(0.25d, ring.currentRadius);
        int count = Math.min(48, Math.max(6, (int) Math.ceil((Math.PI * 2.0d * radius) / 0.60d)));
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0d * i / count + ring.age * 0.08d;
            double x = ring.center.x + Math.cos(angle) * radius;
            double z = ring.center.z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.POOF, x, ring.center.y + 0.15d, z, 1, 0.06d, 0.04d, 0.06d, 0.01d);
            if ((i & 3) == 0) {
                level.sendParticles(ParticleTypes.CRIT, x, ring.center.y + 0.20d, z, 1, 0.03d, 0.03d, 0.03d, 0.01d);
            }
        }
    }

    /**
     * Turns a confirmed melee swing into a momentum stack. The pending swing is consumed and must
     * match this tick and target, and the main hand must still carry Battle Momentum. State from
     * another dimension is replaced.
     */
    private void recordBattleMomentumHit(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0f
                || !(event.getSource().getDirectEntity() instanceof Player attacker)
                || event.getEntity() == attacker) {
            return;
        }
        PendingMeleeAttack pending = pendingMeleeAttacks.remove(attacker.getUUID());
        long now = attacker.level().getGameTime();
        if (pending == null || pending.tick() != now || !pending.target().equals(event.getEntity().getUUID())) {
            return;
        }
        ItemStack weapon = attacker.getMainHandItem();
        int level = EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.BATTLE_MOMENTUM_ID);
        if (level <= 0) {
            return;
        }
        BattleMomentumState state = battleMomentumStates.get(attacker.getUUID());
        if (state == null || !state.dimension.equals(attacker.level().dimension())) {
            state = new BattleMomentumState(0, level, now, attacker.level().dimension(), false);
            battleMomentumStates.put(attacker.getUUID(), state);
        }
        // Several damage events in one tick add only one stack.
        if (state.lastHitTick == now) {
            return;
        }
        state.lastHitTick = now;
        state.commandGranted = false;
        state.level = level;
        // Stacks grow by one up to the level's cap, and each hit resets expiry to 80 ticks from
        // now.
        state.stacks = Math.min(EnchantmentValues.battleMomentumMaxStacks(level), state.stacks + 1);
        state.expiresAt = now + 80L;
        // reachedMax is true only on the first hit that reaches the cap in this state, and it
        // drives the one-off firework.
        boolean reachedMax = !state.wasAtMax
                && state.stacks >= EnchantmentValues.battleMomentumMaxStacks(level);
        state.wasAtMax = state.wasAtMax
                || state.stacks >= EnchantmentValues.battleMomentumMaxStacks(level);
        // The effect's amplifier mirrors stacks minus one, so three stacks show amplifier 2.
        attacker.addEffect(new MobEffectInstance(BATTLE_MOMENTUM_EFFECT, 80, state.stacks - 1, false, false, true));
        updateBattleMomentumModifier(attacker, state, level);
        if (attacker.level() instanceof ServerLevel serverLevel) {
            Vec3 center = attacker.position().add(0.0d, attacker.getBbHeight() * 0.65d, 0.0d);
            serverLevel.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z,
                    Math.min(6, 1 + state.stacks), 0.25d, 0.35d, 0.25d, 0.015d);
            if (reachedMax) {
                serverLevel.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z,
                        6, 0.25d, 0.35d, 0.25d, 0.03d);
            }
        }
    }

    /**
     * An effect found on a player with no state is adopted as a command-granted state at level 3.
     * Its stacks come from the amplifier, clamped to 1..5, and it expires when the effect does.
     * With no state at all, the modifier is removed.
     */
    private void tickBattleMomentum(Player player) {
        UUID id = player.getUUID();
        BattleMomentumState state = battleMomentumStates.get(id);
        MobEffectInstance commandEffect = player.getEffect(BATTLE_MOMENTUM_EFFECT);
        if (state == null && commandEffect != null) {
            int stacks = Mth.clamp(commandEffect.getAmplifier() + 1, 1, 5);
            state = new BattleMomentumState(stacks, 3, player.level().getGameTime() + commandEffect.getDuration(), player.level().dimension(), true);
            battleMomentumStates.put(id, state);
        }
        if (state == null) {
            removeBattleMomentumModifier(player);
            return;
        }
        long now = player.level().getGameTime();
        // State ends on death, dimension change or expiry, or when a command-granted state's
        // effect is gone.
        if (player.isDeadOrDying()
                || !state.dimension.equals(player.level().dimension())
                || now >= state.expiresAt
                || (state.commandGranted && commandEffect == null)) {
            clearBattleMomentum(player);
            return;
        }
        int currentLevel = EnchantmentUtil.enchantmentLevel(player, player.getMainHandItem(), ModEnchantments.BATTLE_MOMENTUM_ID);
        // For hit-earned state, a lower current weapon level cuts stacks to its cap and counts as
        // being at max, so the burst does not replay.
        if (!state.commandGranted && currentLevel > 0) {
            int maxStacks = EnchantmentValues.battleMomentumMaxStacks(currentLevel);
            if (state.stacks > maxStacks) {
                state.stacks = maxStacks;
                state.wasAtMax = true;
            }
            state.level = currentLevel;
        }
        // A hit-earned effect removed early is restored with the remaining time, between 1 and 80
        // ticks.
        if (!state.commandGranted && commandEffect == null && state.stacks > 0) {
            int duration = (int) Math.min(80L, Math.max(1L, state.expiresAt - now));
            player.addEffect(new MobEffectInstance(BATTLE_MOMENTUM_EFFECT, duration, state.stacks - 1, false, false, true));
        }
        // Because the current main-hand level is passed, switching to a weapon without the
        // enchantment drops the modifier while the state itself runs on until expiry.
        updateBattleMomentumModifier(player, state, currentLevel);
    }

    /**
     * Keeps one attack-speed modifier worth stacks times the per-stack bonus, as
     * ADD_MULTIPLIED_TOTAL. It is rebuilt only when stacks or effective level change, or when it
     * must be removed; appliedStacks of -1 means no modifier is on.
     */
    private void updateBattleMomentumModifier(Player player, BattleMomentumState state, int currentLevel) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) {
            return;
        }
        boolean active = state.stacks > 0 && (state.commandGranted || currentLevel > 0);
        int effectiveLevel = state.commandGranted ? state.level : currentLevel;
        if (state.appliedStacks == state.stacks
                && state.appliedLevel == effectiveLevel
                && (active || state.appliedStacks < 0)) {
            return;
        }
        attribute.removeModifier(BATTLE_MOMENTUM_MODIFIER_ID);
        if (active) {
            double bonus = state.stacks * EnchantmentValues.battleMomentumPerStack(effectiveLevel);
            attribute.addTransientModifier(new AttributeModifier(
                    BATTLE_MOMENTUM_MODIFIER_ID,
                    bonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            state.appliedStacks = state.stacks;
            state.appliedLevel = effectiveLevel;
        } else {
            state.appliedStacks = -1;
            state.appliedLevel = -1;
        }
    }

    private static void removeBattleMomentumModifier(Player player) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute != null) {
            attribute.removeModifier(BATTLE_MOMENTUM_MODIFIER_ID);
        }
    }

    /**
     * Drops the state, any pending swing, the modifier and the effect together.
     */
    private void clearBattleMomentum(Player player) {
        battleMomentumStates.remove(player.getUUID());
        pendingMeleeAttacks.remove(player.getUUID());
        removeBattleMomentumModifier(player);
        player.removeEffect(BATTLE_MOMENTUM_EFFECT);
    }

    /**
     * With no chain, a player holding a Combo Strike item sees an empty charge overlay, sent again
     * only when it changes. An existing chain ends on death, on dimension change, or when the main
     * hand is no longer the same enchanted sword stack.
     */
    private void tickComboState(Player player) {
        ComboState state = comboStates.get(player.getUUID());
        if (state == null) {
            if (EnchantmentUtil.enchantmentLevel(player, player.getMainHandItem(), ModEnchantments.COMBO_STRIKE_ID) > 0) {
                sendComboOverlay(player, 0, false);
            } else {
                comboOverlayStates.remove(player.getUUID());
            }
            return;
        }
        ItemStack weapon = player.getMainHandItem();
        if (player.isDeadOrDying()
                || !state.dimension.equals(player.level().dimension())
                || state.weapon != weapon
                || !weapon.is(ItemTags.SWORDS)
                || EnchantmentUtil.enchantmentLevel(player, weapon, ModEnchantments.COMBO_STRIKE_ID) <= 0) {
            clearCombo(player);
        }
    }

    private void clearCombo(Player player) {
        clearCombo(player, true);
    }

    /**
     * Ends the chain and the pending swing. If a chain existed and the overlay is to be cleared,
     * it falls back to empty bars while the main hand still has Combo Strike, or to a blank
     * overlay otherwise.
     */
    private void clearCombo(Player player, boolean clearOverlay) {
        UUID id = player.getUUID();
        boolean hadState = comboStates.remove(id) != null;
        pendingComboAttacks.remove(id);
        if (hadState && clearOverlay) {
            if (EnchantmentUtil.enchantmentLevel(player, player.getMainHandItem(), ModEnchantments.COMBO_STRIKE_ID) > 0) {
                sendComboOverlay(player, 0, false);
            } else {
                comboOverlayStates.remove(id);
                player.sendOverlayMessage(Component.empty());
            }
        }
    }

    /**
     * Advances the chain from a confirmed swing; the pending entry is consumed and must match
     * tick, target and stack. A hit without health damage resets the chain, and so does a kill
     * before the finisher. Stages run 0 to 2, and the hit made at stage 2 is the finisher.
     */
    private void recordComboStrikeHit(LivingDamageEvent.Post event) {
        if (!(event.getSource().getDirectEntity() instanceof Player attacker)
                || event.getEntity() == attacker) {
            return;
        }
        UUID id = attacker.getUUID();
        PendingComboAttack pending = pendingComboAttacks.remove(id);
        ComboState state = comboStates.get(id);
        long now = attacker.level().getGameTime();
        if (pending == null
                || pending.tick() != now
                || state == null
                || !pending.target().equals(event.getEntity().getUUID())
                || pending.weapon() != attacker.getMainHandItem()
                || state.weapon != attacker.getMainHandItem()) {
            return;
        }
        if (event.getHealthDamage() <= 0.0f) {
            clearCombo(attacker);
            return;
        }
        int newStage = pending.stage() + 1;
        boolean finishingStrike = newStage >= 3;
        if (!event.getEntity().isAlive() && !finishingStrike) {
            clearCombo(attacker);
            return;
        }

        // After the first hit one bar is lit; after the second hit both are, and the finishing
        // flag is set.
        if (!finishingStrike) {
            int displayedCharge = Math.min(2, newStage);
            sendComboOverlay(attacker, displayedCharge, displayedCharge >= 2);
        }
        if (attacker.level() instanceof ServerLevel level) {
            Vec3 center = event.getEntity().position().add(0.0d, event.getEntity().getBbHeight() * 0.55d, 0.0d);
            int particleCount = newStage >= 3 ? 8 : 3;
            level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z,
                    particleCount, 0.28d, 0.35d, 0.28d, 0.05d);
            if (finishingStrike) {
                level.playSound(null, event.getEntity().blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                        SoundSource.PLAYERS, 0.45F, 1.05F);
            }
        }
        // The finisher boosts the target's motion and restarts the chain; other hits store the new
        // stage and target.
        if (finishingStrike) {
            applyComboKnockback(attacker, event.getEntity());
            clearCombo(attacker);
        } else {
            state.stage = newStage;
            state.target = event.getEntity().getUUID();
        }
    }

    /**
     * Shows the charge text and two squares: lit squares are yellow, then red, and unlit ones are
     * white.
     */
    private static Component comboChargeOverlay(int stage, boolean finishingStrike) {
        int filled = Mth.clamp(stage, 0, 2);
        MutableComponent message = Component.translatable("wsee.combo_strike.charge")
                .withStyle(ChatFormatting.WHITE);
        for (int index = 0; index < 2; index++) {
            ChatFormatting color = index >= filled
                    ? ChatFormatting.WHITE
                    : index == 0 ? ChatFormatting.YELLOW : ChatFormatting.RED;
            message.append(Component.literal(index < filled ? "■" : "□").withStyle(color));
        }
        return message;
    }

    /**
     * Encodes the stage in the low two bits and the finishing flag as 0b100, so stage 2 while
     * finishing is 6. The overlay is sent only when that code differs from the last one sent.
     */
    private void sendComboOverlay(Player player, int stage, boolean finishingStrike) {
        int encoded = Mth.clamp(stage, 0, 2) | (finishingStrike ? 0b100 : 0);
        UUID id = player.getUUID();
        Integer previous = comboOverlayStates.put(id, encoded);
        if (previous == null || previous != encoded) {
            player.sendOverlayMessage(comboChargeOverlay(stage, finishingStrike));
        }
    }

    /**
     * Multiplies the target's current horizontal motion by 1.1 and leaves vertical motion as it
     * is. Nearly motionless targets, with squared horizontal speed at most 1e-8, are left alone.
     */
    private static void applyComboKnockback(Player attacker, LivingEntity target) {
        Vec3 motion = target.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0d, motion.z);
        if (horizontal.lengthSqr() > 1.0E-8d) {
            Vec3 boosted = horizontal.scale(1.10d);
            target.setDeltaMovement(boosted.x, motion.y, boosted.z);
            target.syncVelocity = true;
        }
    }

    /**
     * Forced March: sprinting with enchanted boots counts up to the level's required ticks, after
     * which a speed modifier stays on until 15 consecutive non-sprinting ticks. Unsuitable states
     * such as swimming, riding, gliding or flying drop the state and the modifier.
     */
    private void tickForcedMarch(Player player) {
        UUID id = player.getUUID();
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        int level = EnchantmentUtil.enchantmentLevel(player, boots, ModEnchantments.FORCED_MARCH_ID);
        ForcedMarchState state = forcedMarchStates.get(id);
        if (level <= 0
                || player.isDeadOrDying()
                || player.isSpectator()
                || player.isSwimming()
                || player.isPassenger()
                || player.isFallFlying()
                || player.getAbilities().flying) {
            if (state != null) {
                clearForcedMarch(player);
            } else {
                removeForcedMarchModifier(player);
            }
            return;
        }
        if (state == null || !state.dimension.equals(player.level().dimension())) {
            state = new ForcedMarchState(level, player.level().dimension());
            forcedMarchStates.put(id, state);
        }
        state.level = level;
        // Any sprinting tick resets the grace count; sprint ticks cap at 80.
        if (player.isSprinting()) {
            state.graceTicks = 0;
            state.sprintTicks = Math.min(state.sprintTicks + 1, 80);
            if (!state.active && state.sprintTicks >= EnchantmentValues.forcedMarchRequiredTicks(level)) {
                state.active = true;
                state.activationPlayed = false;
            }
        } else {
            // While not sprinting, the modifier stays on during the grace period. After it,
            // everything is cleared, including sprint progress.
            state.graceTicks++;
            if (state.graceTicks >= MARCH_GRACE_TICKS) {
                clearForcedMarch(player);
                return;
            }
        }
        updateForcedMarchModifier(player, state);
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Activation effects play once per activation. While active and sprinting, a trail appears
        // every 8th player tick, with two puffs from level 4.
        if (state.active && !state.activationPlayed) {
            state.activationPlayed = true;
            Vec3 center = player.position().add(0.0d, 0.08d, 0.0d);
            serverLevel.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z,
                    4 + level, 0.30d, 0.06d, 0.30d, 0.03d);
            serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.12d, center.z,
                    Math.max(1, level / 2), 0.20d, 0.08d, 0.20d, 0.01d);
        }
        if (state.active && player.isSprinting() && player.tickCount % 8 == 0) {
            Vec3 look = player.getLookAngle();
            Vec3 trail = player.position().add(-look.x * 0.45d, 0.12d, -look.z * 0.45d);
            serverLevel.sendParticles(ParticleTypes.CLOUD, trail.x, trail.y, trail.z,
                    level >= 4 ? 2 : 1, 0.12d, 0.08d, 0.12d, 0.02d);
        }
    }

    /**
     * Rebuilds the speed modifier only when the level has changed since the last build. An
     * inactive state removes the modifier and forgets the applied level.
     */
    private void updateForcedMarchModifier(Player player, ForcedMarchState state) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) {
            return;
        }
        if (!state.active) {
            removeForcedMarchModifier(player);
            state.appliedLevel = -1;
            return;
        }
        if (state.appliedLevel == state.level) {
            return;
        }
        attribute.removeModifier(FORCED_MARCH_MODIFIER_ID);
        attribute.addTransientModifier(new AttributeModifier(
                FORCED_MARCH_MODIFIER_ID,
                EnchantmentValues.forcedMarchSpeedBonus(state.level),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        state.appliedLevel = state.level;
    }

    private static void removeForcedMarchModifier(Player player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) {
            attribute.removeModifier(FORCED_MARCH_MODIFIER_ID);
        }
    }

    /**
     * Foundation keeps a flat knockback resistance bonus from the legs slot. The modifier is
     * replaced only if it is missing or its amount or operation differ, and it is removed when the
     * enchantment is gone or the player is dying.
     */
    private void tickFoundation(Player player) {
        AttributeInstance attribute = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (attribute == null) {
            return;
        }
        int level = EnchantmentUtil.enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.LEGS), ModEnchantments.FOUNDATION_ID);
        if (level <= 0 || player.isDeadOrDying()) {
            attribute.removeModifier(FOUNDATION_MODIFIER_ID);
            return;
        }
        double bonus = EnchantmentValues.foundationKnockbackBonus(level);
        AttributeModifier modifier = attribute.getModifier(FOUNDATION_MODIFIER_ID);
        if (modifier == null
                || modifier.amount() != bonus
                || modifier.operation() != AttributeModifier.Operation.ADD_VALUE) {
            attribute.removeModifier(FOUNDATION_MODIFIER_ID);
            attribute.addTransientModifier(new AttributeModifier(
                    FOUNDATION_MODIFIER_ID,
                    bonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private void clearForcedMarch(Player player) {
        forcedMarchStates.remove(player.getUUID());
        removeForcedMarchModifier(player);
    }

    /**
     * Per-entity server tick. Tridents and arrows get projectile handling, and arrows return
     * there. Living entities get holy field healing (players only) and bleed pulses.
     */
    private void onEntityTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof ThrownTrident trident
                && trident.level() instanceof ServerLevel level) {
            tridentHandler.tick(trident, level);
        }
        if (event.getEntity() instanceof AbstractArrow arrow
                && arrow.level() instanceof ServerLevel level) {
            trackingHandler.tick(arrow, level);
            explosiveArrowHandler.tickArrow(arrow, level);
            if (arrow.getOwner() instanceof LivingEntity shooter) {
                // Applies a release charge that was not consumed at join; each charge is used
                // once.
                OverchargeCharge charge = overchargeCharges.remove(shooter.getUUID());
                if (charge != null) {
                    applyOvercharge(arrow, charge, level);
                }
            }
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity target) || !(target.level() instanceof ServerLevel level)) return;
        if (target instanceof ServerPlayer player) {
            tickHolyField(player, level);
        }
        MobEffectInstance effect = target.getEffect(BLEEDING_EFFECT);
        // No bleed effect means all bleed records for the entity are dropped.
        if (effect == null) {
            bleedingAttackers.remove(target.getUUID());
            bleedingNextDamage.remove(target.getUUID());
            target.getPersistentData().remove(BLEEDING_ATTACKER_KEY);
            return;
        }
        long now = level.getGameTime();
        // The first tick seen without a schedule sets the next pulse 20 ticks ahead; after that,
        // pulses come every 20 ticks.
        if (now < bleedingNextDamage.computeIfAbsent(target.getUUID(), id -> now + 20L)) {
            return;
        }
        UUID attackerId = bleedingAttackers.get(target.getUUID());
        // Falls back to the stored attacker string; an empty or malformed value gives no attacker.
        if (attackerId == null) {
            String storedAttacker = target.getPersistentData().getStringOr(BLEEDING_ATTACKER_KEY, "");
            try {
                attackerId = storedAttacker.isEmpty() ? null : UUID.fromString(storedAttacker);
            } catch (IllegalArgumentException ignored) {
                attackerId = null;
            }
            if (attackerId != null) {
                bleedingAttackers.put(target.getUUID(), attackerId);
            }
        }
        // Only online players are looked up, so an attacker who has left leaves a bleed with no
        // source.
        Entity attacker = attackerId == null ? null : level.getServer().getPlayerList().getPlayer(attackerId);
        // Per-pulse share of max health by amplifier: 0.5, 0.75 or 1 percent. An entity with 20
        // max health at amplifier 1 takes 0.15.
        double rate = switch (effect.getAmplifier()) {
            case 0 -> 0.005d;
            case 1 -> 0.0075d;
            default -> 0.01d;
        };
        float damage = percentMaxHealthDamage(target, rate);
        // The guard stays set for the hurt call and is cleared in finally, even if hurt throws.
        bleedingDamage.add(target.getUUID());
        try {
            if (attacker instanceof Player player) {
                target.hurtServer(level, level.damageSources().source(ModDamageTypes.BLEEDING_DAMAGE_TYPE, player), damage);
            } else {
                target.hurtServer(level, level.damageSources().source(ModDamageTypes.BLEEDING_DAMAGE_TYPE), damage);
            }
        } finally {
            bleedingDamage.remove(target.getUUID());
        }
        bleedingNextDamage.put(target.getUUID(), now + 20L);
    }

    /**
     * Heals the field's owner at each interval until expiry, by the level's percentage of max
     * health. The next pulse is scheduled before healing.
     */
    private void tickHolyField(ServerPlayer player, ServerLevel level) {
        HolyField field = holyFields.get(player.getUUID());
        if (field == null) return;
        long now = level.getGameTime();
        if (now >= field.expiresAt()) {
            holyFields.remove(player.getUUID());
            return;
        }
        if (now < field.nextHealAt()) return;
        holyFields.put(player.getUUID(), new HolyField(
                field.center(),
                field.expiresAt(),
                now + EnchantmentValues.holyLightHealIntervalTicks(),
                field.level()));
        double percent = EnchantmentValues.holyLightHealPercent(field.level());
        player.heal((float) (player.getMaxHealth() * percent));
        level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0d, player.getZ(),
                3, 0.35d, 0.55d, 0.35d, 0.0d);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.8d, player.getZ(),
                2, 0.25d, 0.40d, 0.25d, 0.01d);
    }

    /**
     * Clarity strips Darkness, Blindness and Nausea on every tick the helmet carries it.
     */
    private void tickClarity(Player player) {
        UUID id = player.getUUID();
        int level = EnchantmentUtil.enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.HEAD), ModEnchantments.CLARITY_ID);
        if (level <= 0) {
            clarityActive.remove(id);
            return;
        }
        clarityActive.add(id);
        player.removeEffect(MobEffects.DARKNESS);
        player.removeEffect(MobEffects.BLINDNESS);
        player.removeEffect(MobEffects.NAUSEA);
    }

    /**
     * Runs from every player's tick. An entry stays while its entity is a living entity found in
     * any server level and its expiry tick lies in the future. Otherwise the slow modifier is
     * removed if a living entity was found, and the entry is dropped.
     */
    private void tickSlowModifier(Level level) {
        slowedTargets.entrySet().removeIf(entry -> {
            Entity entity = null;
            if (level instanceof ServerLevel serverLevel) {
                for (ServerLevel each : serverLevel.getServer().getAllLevels()) {
                    entity = entity == null ? each.getEntity(entry.getKey()) : entity;
                }
            }
            if (entity instanceof LivingEntity && level.getGameTime() < entry.getValue()) {
                return false;
            }
            if (entity instanceof LivingEntity living && living.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
                living.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SLOW_MODIFIER_ID);
            }
            return true;
        });
    }

    /**
     * Shield bash from a client request: server-only, outside spectator mode, off cooldown, with a
     * Shield Bash shield in a hand. The bash is horizontal along the look, so looking straight up
     * or down does nothing.
     */
    private void shieldBash(Player player) {
        Level level = player.level();
        if (level.isClientSide() || player.isSpectator() || cooldowns.containsKey(player.getUUID())) {
            return;
        }

        InteractionHand hand = findShieldHand(player);
        if (hand == null) {
            return;
        }
        ItemStack shield = hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getOffhandItem();
        Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 look = player.getLookAngle();
        Vec3 horizontalDirection = new Vec3(look.x, 0.0, look.z);
        if (horizontalDirection.lengthSqr() < 1.0E-6) {
            return;
        }
        horizontalDirection = horizontalDirection.normalize();
        Vec3 bashDirection = horizontalDirection;

        // The cast holds because client levels returned above.
        ServerLevel serverLevel = (ServerLevel) level;
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1.0f, 1.15f);
        serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK,
                origin.x + bashDirection.x * 0.8, origin.y, origin.z + bashDirection.z * 0.8,
                6, 0.55, 0.45, 0.55, 0.0);
        serverLevel.sendParticles(ParticleTypes.CRIT,
                origin.x + bashDirection.x * 0.9, origin.y, origin.z + bashDirection.z * 0.9,
                20, 0.75, 0.50, 0.75, 0.15);

        // A broad box around the path, which inBashArea then narrows to the cone.
        AABB searchBox = player.getBoundingBox().expandTowards(bashDirection.scale(RANGE)).inflate(HALF_WIDTH, HALF_WIDTH, HALF_WIDTH);
        List<LivingEntity> targets = level.getEntities(player, searchBox, entity -> entity instanceof LivingEntity living
                        && living.isAlive() && !living.isSpectator() && inBashArea(origin, bashDirection, living))
                .stream()
                .map(LivingEntity.class::cast)
                .toList();

        // A bash that hits nothing still starts the cooldown.
        if (targets.isEmpty()) {
            cooldowns.put(player.getUUID(), BASH_COOLDOWN_TICKS);
            return;
        }

        // Each target takes 1.5 percent of max health and gets slowed. It is pushed with
        // horizontal speed 1, or 2 to 3 if the basher sprints, and at least 0.2 upward motion.
        for (LivingEntity target : targets) {
            target.hurt(level.damageSources().playerAttack(player), percentMaxHealthDamage(target, 0.0150d));
            applySlow(target);
            double knockback = player.isSprinting() ? 2.0 + player.getRandom().nextDouble() : 1.0;
            Vec3 push = bashDirection.scale(knockback);
            target.setDeltaMovement(push.x, Math.max(0.2, target.getDeltaMovement().y), push.z);
            target.syncVelocity = true;
        }

        cooldowns.put(player.getUUID(), BASH_COOLDOWN_TICKS);
        // A bash that hits costs 2 durability outside creative.
        if (!player.isCreative() && shield.isDamageableItem()) {
            shield.hurtAndBreak(2, player, hand);
        }
    }

    /**
     * Holy Light needs the chest enchantment, health at or below the threshold, and the persistent
     * cooldown to have passed. It then writes the next cooldown and starts a healing field whose
     * first pulse comes one interval later.
     */
    private void tryTriggerHolyLight(ServerPlayer player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        int level = EnchantmentUtil.enchantmentLevel(player, chest, ModEnchantments.HOLY_LIGHT_ID);
        if (level <= 0
                || player.getHealth() > player.getMaxHealth() * EnchantmentValues.holyLightTriggerThreshold()) {
            return;
        }
        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLongOr(HOLY_LIGHT_NEXT_TRIGGER_KEY, 0L)) {
            return;
        }
        player.getPersistentData().putLong(
                HOLY_LIGHT_NEXT_TRIGGER_KEY,
                now + EnchantmentValues.holyLightCooldownTicks());
        holyFields.put(player.getUUID(), new HolyField(
                player.position(),
                now + EnchantmentValues.holyLightDurationTicks(),
                now + EnchantmentValues.holyLightHealIntervalTicks(),
                level));
        if (player.level() instanceof ServerLevel levelWorld) {
            levelWorld.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 0.8d, player.getZ(),
                    14, 0.55d, 0.80d, 0.55d, 0.03d);
            levelWorld.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0d, player.getZ(),
                    8, 0.55d, 0.75d, 0.55d, 0.01d);
            levelWorld.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.2F);
        }
    }

    public static boolean hasShieldBash(Player player) {
        return findShieldHand(player) != null;
    }

    /**
     * Prefers the shield in use, then the main hand, then the off hand; null means neither hand
     * qualifies.
     */
    private static InteractionHand findShieldHand(Player player) {
        if (player.isUsingItem() && hasShieldBash(player, player.getUseItem())) {
            return player.getUsedItemHand();
        }
        if (hasShieldBash(player, player.getMainHandItem())) {
            return InteractionHand.MAIN_HAND;
        }
        return hasShieldBash(player, player.getOffhandItem()) ? InteractionHand.OFF_HAND : null;
    }

    /**
     * Only vanilla shields with the enchantment count.
     */
    private static boolean hasShieldBash(Player player, ItemStack stack) {
        if (!stack.is(Items.SHIELD)) {
            return false;
        }
        Holder<Enchantment> enchantment = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ModEnchantments.SHIELD_BASH_ID));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack) > 0;
    }

    public static boolean hasSwordAura(Player player) {
        ItemStack sword = player.getMainHandItem();
        if (!sword.is(ItemTags.SWORDS)) {
            return false;
        }
        Holder<Enchantment> enchantment = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ModEnchantments.SWORD_AURA_ID));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, sword) > 0;
    }

    /**
     * Unlike isDoubleJumpEligible, this checks only the boots, through EquipmentRules and the
     * registry, and ignores the player's state.
     */
    public static boolean hasDoubleJump(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (!EquipmentRules.isFootEquipment(boots)) {
            return false;
        }
        Holder<Enchantment> enchantment = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ModEnchantments.DOUBLE_JUMP_ID));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, boots) > 0;
    }

    /**
     * Fires a sword wave on a fully charged swing with a Sword Aura sword, at most once per player
     * per tick, and not while a shield is raised.
     */
    private void triggerSwordAura(Player player) {
        Level level = player.level();
        if (level.isClientSide()) {
            return;
        }
        long gameTime = level.getGameTime();
        if (swordAuraTicks.getOrDefault(player.getUUID(), Long.MIN_VALUE) == gameTime) {
            return;
        }
        ItemStack sword = player.getMainHandItem();
        if (player.isSpectator() || !sword.is(ItemTags.SWORDS) || player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) {
            return;
        }
        Holder<Enchantment> enchantment = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ModEnchantments.SWORD_AURA_ID));
        int levelValue = EnchantmentHelper.getItemEnchantmentLevel(enchantment, sword);
        if (levelValue <= 0) {
            return;
        }
        // Requires attack strength of at least 0.999, so rapid uncharged swings fire no waves.
        if (player.getAttackStrengthScale(0.5F) < 0.999F) {
            return;
        }

        swordAuraTicks.put(player.getUUID(), gameTime);
        ServerLevel serverLevel = (ServerLevel) level;
        Vec3 start = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        // The wave follows yaw only, so it stays level, and it stops at the first block collider
        // within the level's range.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 direction = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        double waveRange = EnchantmentValues.swordAuraRange(levelValue);
        Vec3 end = start.add(direction.scale(waveRange));
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            end = blockHit.getLocation();
        }

        // Replaces any wave in flight and stores the attack damage at firing time. It costs 1
        // sword durability outside creative.
        swordWaves.put(player.getUUID(), new SwordWaveVisual(player.getUUID(), levelValue, start, end, player.getAttributeValue(Attributes.ATTACK_DAMAGE)));
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.75F + levelValue * 0.05F);
        if (!player.isCreative() && sword.isDamageableItem()) {
            sword.hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
        }
    }

    private static boolean isInWave(Vec3 start, Vec3 direction, Vec3 end, LivingEntity target) {
        Vec3 offset = target.getBoundingBox().getCenter().subtract(start);
        double along = offset.dot(direction);
        if (along < 0.0 || along > start.distanceTo(end)) {
            return false;
        }
        AABB endpointBox = target.getBoundingBox().inflate(SWORD_AURA_HALF_WIDTH, 0.75, SWORD_AURA_HALF_WIDTH);
        return endpointBox.intersects(start, end);
    }

    /**
     * Caps the percentage at 8 percent before multiplying, and the result at Float.MAX_VALUE; 500
     * max health at 1.5 percent gives 7.5.
     */
    private static float percentMaxHealthDamage(LivingEntity target, double percent) {
        return percentMaxHealthDamageForPercent(target.getMaxHealth(), percent);
    }

    private static float percentMaxHealthDamageForPercent(double maxHealth, double percent) {
        return (float) Math.min(maxHealth * Math.min(percent, 0.08d), Float.MAX_VALUE);
    }

    /**
     * Advances the wave one step per owner tick and removes it after the last step. Each step
     * spawns a particle and, if the owner is in this level, hits targets nearest first, up to the
     * wave's level in distinct targets overall.
     */
    private void tickSwordWave(Player player) {
        SwordWaveVisual wave = swordWaves.get(player.getUUID());
        if (wave == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (wave.step > wave.steps) {
            swordWaves.remove(player.getUUID());
            return;
        }

        double distance = Math.min(wave.distance, wave.step * 1.5d);
        Vec3 point = wave.start.add(wave.direction.scale(distance));
        level.sendParticles(SWORD_WAVE_PARTICLE.get(), point.x, point.y - 0.15, point.z,
                1, 0.02, 0.05, 0.02, 0.0);

        Entity owner = level.getEntity(wave.owner);
        if (owner instanceof Player attacker) {
            AABB contact = new AABB(point, point).inflate(SWORD_AURA_HALF_WIDTH, 0.90d, SWORD_AURA_HALF_WIDTH);
            // The remaining budget is the level minus targets already hit, so a level-2 wave that
            // has hit one target can hit one more.
            int maxTargets = wave.level;
            float waveDamage = (float) Math.min(wave.attackDamage * EnchantmentValues.swordAuraDamageMultiplier(wave.level), Float.MAX_VALUE);
            level.getEntities(attacker, contact, entity -> entity instanceof LivingEntity living
                    && living.isAlive() && !living.isSpectator() && !wave.hitTargets.contains(living.getUUID()))
                    .stream()
                    .map(LivingEntity.class::cast)
                    .sorted(Comparator.comparingDouble(target -> target.position().distanceToSqr(point)))
                    .limit(Math.max(0, maxTargets - wave.hitTargets.size()))
                    .forEach(target -> {
                        // Frostbite is recorded before each hit and cleared when the hit fails.
                        // Only damaged targets count, so a target that resisted can be hit on a
                        // later step.
                        ItemStack weapon = attacker.getMainHandItem();
                        frostbiteHandler.recordAttack(attacker, target, weapon);
                        boolean damaged = target.hurtServer(level, level.damageSources().playerAttack(attacker), waveDamage);
                        if (damaged) {
                            wave.hitTargets.add(target.getUUID());
                        } else {
                            frostbiteHandler.clearPending(attacker);
                        }
                    });
        }
        wave.step++;
    }

    /**
     * The target's box centre must lie within 0.75 plus half its height vertically, and within 2
     * blocks horizontally but not at zero offset. It must also fall within about 20.6 degrees of
     * the bash direction.
     */
    private static boolean inBashArea(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
        if (Math.abs(offset.y) > HALF_WIDTH + target.getBbHeight() * 0.5d) {
            return false;
        }
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        double distance = horizontal.length();
        if (distance < 1.0E-6 || distance > RANGE) {
            return false;
        }
        return horizontal.normalize().dot(direction) >= HALF_ANGLE_COS;
    }

    /**
     * Replaces any existing bash slow with a 25 percent total speed cut and sets its expiry 10
     * ticks ahead, so repeat bashes refresh the slow rather than stack it.
     */
    private void applySlow(LivingEntity target) {
        AttributeInstance attribute = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) {
            return;
        }
        attribute.removeModifier(SLOW_MODIFIER_ID);
        attribute.addTransientModifier(new AttributeModifier(SLOW_MODIFIER_ID, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        slowedTargets.put(target.getUUID(), target.level().getGameTime() + SLOW_TICKS);
    }
}
