package cn.bridenex.oatz;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class OatzMod implements ModInitializer {
    public static final DeferredHolder<MobEffect, MobEffect> BATTLE_MOMENTUM_EFFECT =
            OatzMod.MOB_EFFECTS.register(
                    "battle_momentum",
                    () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF59B23) {
                    });

    private static final Identifier FROSTBITE_ID = Identifier.fromNamespaceAndPath("wsee", "frostbite");
    private static final Identifier COMBO_STRIKE_ID = Identifier.fromNamespaceAndPath("wsee", "combo_strike");
    private static final Identifier BATTLE_MOMENTUM_ID = Identifier.fromNamespaceAndPath("wsee", "battle_momentum");
    private static final Identifier FORCED_MARCH_ID = Identifier.fromNamespaceAndPath("wsee", "forced_march");
    private static final Identifier BATTLE_MOMENTUM_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("wsee", "battle_momentum_attack_speed");
    private static final Identifier FORCED_MARCH_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("wsee", "forced_march_movement_speed");

    private final Map<UUID, BattleMomentumState> battleMomentumStates = new HashMap<>();
    private final Map<UUID, PendingMeleeAttack> pendingMeleeAttacks = new HashMap<>();
    private final Map<UUID, PendingFrostbiteAttack> pendingFrostbiteAttacks = new HashMap<>();
    private final Map<UUID, PendingComboAttack> pendingComboAttacks = new HashMap<>();
    private final Map<UUID, ComboState> comboStates = new HashMap<>();
    private final Map<UUID, Integer> comboOverlayStates = new HashMap<>();
    private final Map<UUID, ForcedMarchState> forcedMarchStates = new HashMap<>();

    private void applyFrostbite(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F
                || !(event.getSource().getDirectEntity() instanceof Player attacker)) {
            return;
        }

        PendingFrostbiteAttack pending = pendingFrostbiteAttacks.remove(attacker.getUUID());
        long now = attacker.level().getGameTime();
        if (pending == null || pending.tick() != now
                || !pending.target().equals(event.getEntity().getUUID())
                || pending.weapon() != attacker.getMainHandItem()) {
            return;
        }

        ItemStack weapon = attacker.getMainHandItem();
        if (!weapon.is(ItemTags.SWORDS) && !weapon.is(ItemTags.SPEARS)) {
            return;
        }

        int level = enchantmentLevel(attacker, weapon, FROSTBITE_ID);
        if (level <= 0) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target.canFreeze()) {
            int amount = switch (level) {
                case 1 -> 30;
                case 2 -> 45;
                default -> 60;
            };
            target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze(), target.getTicksFrozen() + amount));
        }

        int duration = level == 1 ? 40 : 60;
        int amplifier = level == 3 ? 1 : 0;
        MobEffectInstance existing = target.getEffect(MobEffects.SLOWNESS);
        if (existing == null || existing.getAmplifier() <= amplifier || existing.getDuration() < duration) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, amplifier, false, true, true));
        }

        if (target.level() instanceof ServerLevel serverLevel) {
            int particles = switch (level) {
                case 1 -> 4;
                case 2 -> 6;
                default -> 9;
            };
            serverLevel.sendParticles(
                    ParticleTypes.SNOWFLAKE,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(),
                    particles,
                    0.28,
                    0.45,
                    0.28,
                    0.02);
        }
    }

    private void recordBattleMomentumHit(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F
                || !(event.getSource().getDirectEntity() instanceof Player attacker)
                || event.getEntity() == attacker) {
            return;
        }

        PendingMeleeAttack pending = pendingMeleeAttacks.remove(attacker.getUUID());
        long now = attacker.level().getGameTime();
        if (pending == null || pending.tick() != now
                || !pending.target().equals(event.getEntity().getUUID())) {
            return;
        }

        ItemStack weapon = attacker.getMainHandItem();
        int level = enchantmentLevel(attacker, weapon, BATTLE_MOMENTUM_ID);
        if (level <= 0) {
            return;
        }

        BattleMomentumState state = battleMomentumStates.get(attacker.getUUID());
        if (state == null || !state.dimension.equals(attacker.level().dimension())) {
            state = new BattleMomentumState(0, level, now, attacker.level().dimension(), false);
            battleMomentumStates.put(attacker.getUUID(), state);
        }

        if (state.lastHitTick == now) {
            return;
        }

        state.lastHitTick = now;
        state.commandGranted = false;
        state.level = level;
        state.stacks = Math.min(battleMomentumMaxStacks(level), state.stacks + 1);
        state.expiresAt = now + 80L;
        boolean reachedMax = !state.wasAtMax
                && state.stacks >= battleMomentumMaxStacks(level);
        state.wasAtMax = state.wasAtMax
                || state.stacks >= battleMomentumMaxStacks(level);
        attacker.addEffect(new MobEffectInstance(BATTLE_MOMENTUM_EFFECT.holder(), 80, state.stacks - 1, false, false, true));
        updateBattleMomentumModifier(attacker, state, level);

        if (attacker.level() instanceof ServerLevel serverLevel) {
            Vec3 center = attacker.position().add(0.0, attacker.getBbHeight() * 0.65, 0.0);
            serverLevel.sendParticles(
                    ParticleTypes.FLAME,
                    center.x,
                    center.y,
                    center.z,
                    Math.min(6, 1 + state.stacks),
                    0.25,
                    0.35,
                    0.25,
                    0.015);
            if (reachedMax) {
                serverLevel.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 6, 0.25, 0.35, 0.25, 0.03);
            }
        }
    }

    private void tickBattleMomentum(Player player) {
        UUID id = player.getUUID();
        BattleMomentumState state = battleMomentumStates.get(id);
        MobEffectInstance commandEffect = player.getEffect(BATTLE_MOMENTUM_EFFECT.holder());
        if (state == null && commandEffect != null) {
            int stacks = Mth.clamp(commandEffect.getAmplifier() + 1, 1, 5);
            state = new BattleMomentumState(
                    stacks,
                    3,
                    player.level().getGameTime() + commandEffect.getDuration(),
                    player.level().dimension(),
                    true);
            battleMomentumStates.put(id, state);
        }
        if (state == null) {
            removeBattleMomentumModifier(player);
            return;
        }

        long now = player.level().getGameTime();
        if (player.isDeadOrDying()
                || !state.dimension.equals(player.level().dimension())
                || now >= state.expiresAt
                || (state.commandGranted && commandEffect == null)) {
            clearBattleMomentum(player);
            return;
        }

        int currentLevel = enchantmentLevel(player, player.getMainHandItem(), BATTLE_MOMENTUM_ID);
        if (!state.commandGranted && currentLevel > 0) {
            int maxStacks = battleMomentumMaxStacks(currentLevel);
            if (state.stacks > maxStacks) {
                state.stacks = maxStacks;
                state.wasAtMax = true;
            }
            state.level = currentLevel;
        }
        if (!state.commandGranted && commandEffect == null && state.stacks > 0) {
            int duration = (int) Math.min(80L, Math.max(1L, state.expiresAt - now));
            player.addEffect(new MobEffectInstance(
                    BATTLE_MOMENTUM_EFFECT.holder(),
                    duration,
                    state.stacks - 1,
                    false,
                    false,
                    true));
        }
        updateBattleMomentumModifier(player, state, currentLevel);
    }

    private void updateBattleMomentumModifier(Player player, BattleMomentumState state, int currentLevel) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) {
            return;
        }

        boolean active = state.stacks > 0
                && (state.commandGranted || currentLevel > 0);
        int effectiveLevel = state.commandGranted ? state.level : currentLevel;
        if (state.appliedStacks == state.stacks
                && state.appliedLevel == effectiveLevel
                && (active || state.appliedStacks < 0)) {
            return;
        }

        attribute.removeModifier(BATTLE_MOMENTUM_MODIFIER_ID);
        if (active) {
            double bonus = state.stacks * battleMomentumPerStack(effectiveLevel);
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

    private void clearBattleMomentum(Player player) {
        battleMomentumStates.remove(player.getUUID());
        pendingMeleeAttacks.remove(player.getUUID());
        removeBattleMomentumModifier(player);
        player.removeEffect(BATTLE_MOMENTUM_EFFECT.holder());
    }

    private void tickComboState(Player player) {
        ComboState state = comboStates.get(player.getUUID());
        if (state == null) {
            if (enchantmentLevel(player, player.getMainHandItem(), COMBO_STRIKE_ID) > 0) {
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
                || enchantmentLevel(player, weapon, COMBO_STRIKE_ID) <= 0) {
            clearCombo(player);
        }
    }

    private void clearCombo(Player player) {
        clearCombo(player, true);
    }

    private void clearCombo(Player player, boolean clearOverlay) {
        UUID id = player.getUUID();
        boolean hadState = comboStates.remove(id) != null;
        pendingComboAttacks.remove(id);
        if (hadState && clearOverlay) {
            if (enchantmentLevel(player, player.getMainHandItem(), COMBO_STRIKE_ID) > 0) {
                sendComboOverlay(player, 0, false);
            } else {
                comboOverlayStates.remove(id);
                player.sendOverlayMessage(Component.empty());
            }
        }
    }

    private static double comboDamageMultiplier(int level, int stage) {
        if (stage <= 0) {
            return 1.0;
        }
        if (stage == 1) {
            return switch (level) {
                case 1 -> 1.05;
                case 2 -> 1.08;
                default -> 1.10;
            };
        }
        return switch (level) {
            case 1 -> 1.12;
            case 2 -> 1.18;
            default -> 1.25;
        };
    }

    private void recordComboStrikeHit(LivingDamageEvent.Post event) {
        if (!(event.getSource().getDirectEntity() instanceof Player attacker)
                || event.getEntity() == attacker) {
            return;
        }

        UUID id = attacker.getUUID();
        PendingComboAttack pending = pendingComboAttacks.remove(id);
        ComboState state = comboStates.get(id);
        long now = attacker.level().getGameTime();
        if (pending == null || pending.tick() != now || state == null
                || !pending.target().equals(event.getEntity().getUUID())
                || pending.weapon() != attacker.getMainHandItem()
                || state.weapon != attacker.getMainHandItem()) {
            return;
        }

        if (event.getHealthDamage() <= 0.0F) {
            clearCombo(attacker);
            return;
        }

        int newStage = pending.stage() + 1;
        boolean finishingStrike = newStage >= 3;
        if (!event.getEntity().isAlive() && !finishingStrike) {
            clearCombo(attacker);
            return;
        }

        if (!finishingStrike) {
            int displayedCharge = Math.min(2, newStage);
            sendComboOverlay(attacker, displayedCharge, displayedCharge >= 2);
        }

        if (attacker.level() instanceof ServerLevel level) {
            Vec3 center = event.getEntity().position().add(0.0, event.getEntity().getBbHeight() * 0.55, 0.0);
            int particleCount = newStage >= 3 ? 8 : 3;
            level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, particleCount, 0.28, 0.35, 0.28, 0.05);
            if (finishingStrike) {
                level.playSound(
                        null,
                        event.getEntity().blockPosition(),
                        SoundEvents.PLAYER_ATTACK_CRIT,
                        SoundSource.PLAYERS,
                        0.45F,
                        1.05F);
            }
        }

        if (finishingStrike) {
            applyComboKnockback(attacker, event.getEntity());
            clearCombo(attacker);
        } else {
            state.stage = newStage;
            state.target = event.getEntity().getUUID();
        }
    }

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

    private void sendComboOverlay(Player player, int stage, boolean finishingStrike) {
        int encoded = Mth.clamp(stage, 0, 2) | (finishingStrike ? 4 : 0);
        UUID id = player.getUUID();
        Integer previous = comboOverlayStates.put(id, encoded);
        if (previous == null || previous != encoded) {
            player.sendOverlayMessage(comboChargeOverlay(stage, finishingStrike));
        }
    }

    private static void applyComboKnockback(Player attacker, LivingEntity target) {
        Vec3 motion = target.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        if (!(horizontal.lengthSqr() > 1.0E-8)) {
            return;
        }

        Vec3 boosted = horizontal.scale(1.10);
        target.setDeltaMovement(boosted.x, motion.y, boosted.z);
        target.hurtMarked = true;
    }

    private static int battleMomentumMaxStacks(int level) {
        return switch (level) {
            case 1 -> 3;
            case 2 -> 4;
            default -> 5;
        };
    }

    private static double battleMomentumPerStack(int level) {
        return switch (level) {
            case 1 -> 0.04;
            case 2 -> 0.05;
            default -> 0.06;
        };
    }

    private void tickForcedMarch(Player player) {
        UUID id = player.getUUID();
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        int level = enchantmentLevel(player, boots, FORCED_MARCH_ID);
        ForcedMarchState state = forcedMarchStates.get(id);
        if (level <= 0 || player.isDeadOrDying() || player.isSpectator()
                || player.isSwimming() || player.isPassenger() || player.isFallFlying()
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

        if (player.onGround() && player.isSprinting()) {
            state.graceTicks = 0;
            state.sprintTicks = Math.min(state.sprintTicks + 1, 80);
            if (!state.active && state.sprintTicks >= forcedMarchRequiredTicks(level)) {
                state.active = true;
                state.activationPlayed = false;
            }
        } else {
            state.graceTicks++;
            if (state.graceTicks >= 15) {
                clearForcedMarch(player);
                return;
            }
        }

        updateForcedMarchModifier(player, state);

        if (player.level() instanceof ServerLevel serverLevel) {
            if (state.active && !state.activationPlayed) {
                state.activationPlayed = true;
                Vec3 center = player.position().add(0.0, 0.08, 0.0);
                serverLevel.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z, 4 + level, 0.3, 0.06, 0.3, 0.03);
                serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.12, center.z, Math.max(1, level / 2), 0.2, 0.08, 0.2, 0.01);
            }
            if (state.active && player.isSprinting() && player.tickCount % 8 == 0) {
                Vec3 look = player.getLookAngle();
                Vec3 trail = player.position().add(-look.x * 0.45, 0.12, -look.z * 0.45);
                serverLevel.sendParticles(ParticleTypes.CLOUD, trail.x, trail.y, trail.z, level >= 4 ? 2 : 1, 0.12, 0.08, 0.12, 0.02);
            }
        }
    }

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
                forcedMarchSpeedBonus(state.level),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        state.appliedLevel = state.level;
    }

    private static void removeForcedMarchModifier(Player player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) {
            attribute.removeModifier(FORCED_MARCH_MODIFIER_ID);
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

        private BattleMomentumState(
                int stacks,
                int level,
                long expiresAt,
                ResourceKey<Level> dimension,
                boolean commandGranted
        ) {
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

    private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {
    }

    private record PendingFrostbiteAttack(UUID target, long tick, ItemStack weapon) {
    }

    private record PendingMeleeAttack(UUID target, long tick) {
    }
}
