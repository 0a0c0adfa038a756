package cn.bridenex.oatz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

public final class OatzMod implements ModInitializer {
  private static final Identifier LONG_EDGE_ID =
      Identifier.fromNamespaceAndPath("wsee", "long_edge");
  private static final Identifier OVERCHARGE_ID =
      Identifier.fromNamespaceAndPath("wsee", "overcharge");
  private static final Identifier SHIELD_ID =
      Identifier.fromNamespaceAndPath("wsee", "shield");
  private static final Identifier DOUBLE_JUMP_ID =
      Identifier.fromNamespaceAndPath("wsee", "double_jump");
  private static final Identifier SHIELD_ABSORPTION_LIMIT_ID =
      Identifier.fromNamespaceAndPath("wsee", "shield_absorption_limit");

  private final Map<UUID, Integer> cooldowns = new HashMap<>();
  private final Map<UUID, HolyField> holyFields = new HashMap<>();
  private final Map<UUID, Float> shieldObservedAbsorption = new HashMap<>();
  private final Set<UUID> overchargeStarted = new HashSet<>();
  private final Set<UUID> overchargeFullPlayed = new HashSet<>();
  private final Map<UUID, Integer> overchargeStages = new HashMap<>();
  private final Set<UUID> overchargeOverlayShown = new HashSet<>();
  private final Map<UUID, Boolean> doubleJumpAvailable = new HashMap<>();
  private final Map<UUID, Boolean> doubleJumpKeyDown = new HashMap<>();
  private final Map<UUID, Boolean> doubleJumpAirPressReady = new HashMap<>();
  private final Map<UUID, Integer> doubleJumpAirborneTicks = new HashMap<>();

  private void tickLongEdgeRange(Player player) {
    ItemStack spear = player.getMainHandItem();
    int level = enchantmentLevel(player, spear, LONG_EDGE_ID);
    AttackRange current = (AttackRange) spear.get(DataComponents.ATTACK_RANGE);
    if (level <= 0) {
      if (isLongEdgeRange(current)) {
        spear.set(DataComponents.ATTACK_RANGE, vanillaSpearAttackRange());
      }
    } else {
      double bonus = switch (level) { case 1 -> 0.25; case 2 -> 0.625; default -> 1.0; };
      AttackRange expected = new AttackRange(2.0F, (float) (4.50 + bonus), 2.0F, (float) (6.50 + bonus), 0.125F, 0.5F);
      if (!expected.equals(current)) {
        spear.set(DataComponents.ATTACK_RANGE, expected);
      }
    }
  }

  private void tickDoubleJump(Player player) {
    UUID id = player.getUUID();
    boolean keyDown = player.isJumping();
    boolean jumpPressed = keyDown && !doubleJumpKeyDown.getOrDefault(id, false);
    doubleJumpKeyDown.put(id, keyDown);
    int level = enchantmentLevel(
        player,
        player.getItemBySlot(EquipmentSlot.FEET),
        DOUBLE_JUMP_ID);
    if (level <= 0
        || player.isDeadOrDying()
        || player.isSpectator()
        || player.isSwimming()
        || player.isPassenger()
        || player.isFallFlying()
        || player.getAbilities().flying) {
      doubleJumpAvailable.remove(id);
      doubleJumpKeyDown.remove(id);
      doubleJumpAirPressReady.remove(id);
      doubleJumpAirborneTicks.remove(id);
      return;
    }
    // 只有站在地面上（不在水、岩浆或可攀爬方块中）才算真正着地。
    boolean genuineGroundContact =
        player.onGround()
            && !player.isInWater()
            && !player.isInLava()
            && !player.onClimbable();
    if (genuineGroundContact) {
      doubleJumpAvailable.put(id, true);
      // 只有真正回到地面才重新武装。
      doubleJumpAirPressReady.put(id, false);
      doubleJumpAirborneTicks.put(id, 0);
    } else {
      if (!keyDown) {
        // 必须松开正常跳跃键后，下一次按下才被视为二段跳输入。
        // 如果落地瞬间已经按住跳跃，则继续等待这次松开。
        doubleJumpAirPressReady.put(id, true);
      }
      doubleJumpAirborneTicks.merge(id, 1, Integer::sum);
    }
    if (jumpPressed
        && doubleJumpAirPressReady.getOrDefault(id, false)
        && doubleJumpAirborneTicks.getOrDefault(id, 0) > 0
        && player
            instanceof ServerPlayer serverPlayer) {
      tryDoubleJump(serverPlayer);
    }
  }

  private void tryDoubleJump(ServerPlayer player) {
    UUID id = player.getUUID();
    int level = enchantmentLevel(
        player,
        player.getItemBySlot(EquipmentSlot.FEET),
        DOUBLE_JUMP_ID);
    if (level <= 0
        || player.onGround()
        || player.isSpectator()
        || player.isSwimming()
        || player.isPassenger()
        || player.isFallFlying()
        || player.getAbilities().flying
        || player.isInWater()
        || player.isInLava()
        || player.onClimbable()
        || !doubleJumpAvailable.getOrDefault(id, false)
        || !doubleJumpAirPressReady.getOrDefault(id, false)) {
      return;
    }
    Vec3 current = player.getDeltaMovement();
    player.setDeltaMovement(
        current.x,
        0.65,
        current.z);
    player.hurtMarked = true;
    player.connection.send(new ClientboundSetEntityMotionPacket(player));
    player.fallDistance = 0.0;
    doubleJumpAvailable.put(id, false);
    doubleJumpAirPressReady.put(id, false);
    if (player.level() instanceof ServerLevel levelWorld) {
      levelWorld.sendParticles(
          ParticleTypes.CLOUD,
          player.getX(),
          player.getY(),
          player.getZ(),
          6,
          0.25,
          0.08,
          0.25,
          0.03);
      levelWorld.playSound(
          null,
          player.blockPosition(),
          SoundEvents.PLAYER_ATTACK_KNOCKBACK,
          SoundSource.PLAYERS,
          0.55F,
          1.35F);
    }
  }

  private void onLivingFall(LivingFallEvent event) {
    if (event.getEntity()
            instanceof Player player
        && !player.level().isClientSide()
        && enchantmentLevel(
                player,
                player.getItemBySlot(EquipmentSlot.FEET),
                DOUBLE_JUMP_ID)
            > 0) {
      event.setDistance(
          Math.max(
              0.0F,
              event.getDistance()
                  - 2.0F));
    }
  }

  private static AttackRange vanillaSpearAttackRange() {
    return new AttackRange(2.0F, 4.50F, 2.0F, 6.50F, 0.125F, 0.5F);
  }

  private static boolean isLongEdgeRange(AttackRange range) {
    return range != null && range.minReach() == 2.0F
        && range.minCreativeReach() == 2.0F && range.hitboxMargin() == 0.125F
        && range.mobFactor() == 0.5F
        && (range.maxReach() == 4.75F || range.maxReach() == 5.125F || range.maxReach() == 5.5F)
        && (range.maxCreativeReach() == 6.75F || range.maxCreativeReach() == 7.125F
            || range.maxCreativeReach() == 7.5F);
  }

  private void onRegisterCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(
        Commands.literal("wsee")
            .then(Commands.literal("reset_cooldown")
                .requires(source -> source.permissions()
                    .hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("shield")
                    .executes(context -> resetCooldown(
                        context.getSource(),
                        "shield")))
                .then(Commands.literal("holy_light")
                    .executes(context -> resetCooldown(
                        context.getSource(),
                        "holy_light")))
                .then(Commands.literal("shield_bash")
                    .executes(context -> resetCooldown(
                        context.getSource(),
                        "shield_bash")))));
  }

  private int resetCooldown(
      CommandSourceStack source,
      String enchantment) {
    if (!(source.getEntity() instanceof Player player)) {
      source.sendFailure(Component.translatable(
          "commands.wsee.reset_cooldown.player_only"));
      return 0;
    }
    switch (enchantment) {
      case "shield" -> {
        persistentData(player).putLong("oatz_shield_next_refresh", 0L);
        clearShield(player);
      }
      case "holy_light" -> persistentData(player).putLong("oatz_holy_light_next_trigger", 0L);
      case "shield_bash" -> cooldowns.remove(player.getUUID());
      default -> {
        source.sendFailure(Component.translatable(
            "commands.wsee.reset_cooldown.unknown"));
        return 0;
      }
    }
    source.sendSuccess(
        () -> Component.translatable(
            "commands.wsee.reset_cooldown.success",
            enchantment),
        true);
    return 1;
  }

  private void tickOverchargeParticles(Player player) {
    UUID id = player.getUUID();
    if (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof BowItem)) {
      clearOverchargeState(player);
      return;
    }
    ItemStack bow = player.getUseItem();
    int level = enchantmentLevel(player, bow, OVERCHARGE_ID);
    int heldTicks = player.getTicksUsingItem();
    // 从默认弓拉满的 20 tick 开始充能
    if (level <= 0 || heldTicks < 20 || !(player.level() instanceof ServerLevel serverLevel)) {
      clearOverchargeState(player);
      return;
    }
    int maxExtraTicks = switch (level) {
      case 1 -> 10;   // 基础 20 tick 拉满，+10 = 30 tick
      case 2 -> 15;   // 基础 20 tick 拉满，+15 = 35 tick
      default -> 20;  // 基础 20 tick 拉满，+20 = 40 tick
    };
    double ratio = Mth.clamp((heldTicks - 20.0) / maxExtraTicks, 0.0, 1.0);
    Vec3 center = player.position().add(player.getLookAngle().scale(0.45)).add(0.0, player.getBbHeight() * 0.62, 0.0);
    if (overchargeStarted.add(id)) {
      serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, 5 + level * 2, 0.30, 0.30, 0.30, 0.03);
      serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.22F, 0.90F + level * 0.06F);
    }
    int stage = ratio >= 1.00 ? 4 : ratio >= 0.75 ? 3 : ratio >= 0.50 ? 2 : ratio >= 0.25 ? 1 : 0;
    int previousStage = overchargeStages.getOrDefault(id, -1);
    if (stage > previousStage && stage > 0) {
      serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.22F + stage * 0.025F, 0.95F + stage * 0.08F);
    }
    overchargeStages.put(id, stage);
    // 每 5 tick 向动作栏推送结晶充能进度
    if (heldTicks % 5 == 0) {
      int displayStage = Math.min(4, (int) Math.floor(ratio * 4.0) + 1);
      double velocityScale = switch (level) {
        case 1 -> 0.05;
        case 2 -> 0.08;
        default -> 0.12;
      };
      int velocityPercent = (int) Math.round(velocityScale * ratio * 100.0);
      overchargeOverlayShown.add(id);
      player.sendOverlayMessage(overchargeChargeOverlay(displayStage, velocityPercent));
    }
    int interval = level == 1 ? 5 : level == 2 ? 3 : 2;
    if (heldTicks % interval == 0) {
      int count = level == 1 ? 1 : level == 2 ? 2 : 3;
      if (ratio >= 0.75) {
        count += 1;
      }
      serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, count, 0.25 + ratio * 0.25, 0.25 + ratio * 0.25, 0.25 + ratio * 0.25, 0.02 + ratio * 0.03);
      if (ratio >= 0.50) {
        serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, Math.min(2, level), 0.18, 0.18, 0.18, 0.01);
      }
    }
    if (ratio >= 1.00 && overchargeFullPlayed.add(id)) {
      serverLevel.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 8 + level * 4, 0.35, 0.35, 0.35, 0.04);
      serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 4 + level * 3, 0.25, 0.25, 0.25, 0.03);
    }
  }

  private void clearOverchargeState(Player player) {
    UUID id = player.getUUID();
    overchargeStarted.remove(id);
    overchargeFullPlayed.remove(id);
    overchargeStages.remove(id);
    if (overchargeOverlayShown.remove(id)) {
      player.sendOverlayMessage(Component.empty());
    }
  }

  private static Component overchargeChargeOverlay(
      int stage,
      int velocityPercent) {
    int filled = Mth.clamp(stage, 1, 4);
    ChatFormatting[] colors = {
        ChatFormatting.RED, ChatFormatting.GOLD,
        ChatFormatting.YELLOW, ChatFormatting.GREEN
    };
    MutableComponent message = Component.translatable("wsee.overcharge.charge");
    for (int index = 0; index < 4; index++) {
      boolean isFilled = index < filled;
      ChatFormatting color =
          isFilled ? colors[index] : ChatFormatting.DARK_GRAY;
      message.append(Component.literal(isFilled ? "■" : "□").withStyle(color));
    }
    return message.append(Component.translatable(
        "wsee.overcharge.velocity",
        velocityPercent).withStyle(ChatFormatting.GRAY));
  }

  private void tickChestEnchantments(Player player) {
    ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
    int shieldLevel = directShieldLevel(player, chest);
    recordShieldAbsorptionChange(player);
    if (shieldLevel <= 0) {
      clearShield(player);
      holyFields.remove(player.getUUID());
      return;
    }
    if (persistentData(player).getIntOr("oatz_shield_version", 0) != 2) {
      persistentData(player).remove("oatz_shield_effect");
      persistentData(player).remove("oatz_shield_amount");
      persistentData(player).putInt("oatz_shield_version", 2);
    }
    long now = player.level().getGameTime();
    long nextRefresh =
        persistentData(player).getLongOr("oatz_shield_next_refresh", 0L);
    if (nextRefresh <= now) {
      applyShield(player, shieldLevel, now);
    } else {
      reconcileShieldAfterReload(player, shieldLevel, nextRefresh);
    }
    shieldObservedAbsorption.put(
        player.getUUID(),
        player.getAbsorptionAmount());
    holyFields.entrySet().removeIf(
        entry -> entry.getValue().expiresAt() <= player.level().getGameTime());
  }

  private int directShieldLevel(Player player, ItemStack chest) {
    if (!isValidEnchantmentItem(chest, SHIELD_ID)) {
      return 0;
    }
    Holder<Enchantment> enchantment = player.level()
        .registryAccess()
        .lookupOrThrow(Registries.ENCHANTMENT)
        .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, SHIELD_ID));
    return EnchantmentHelper.getItemEnchantmentLevel(enchantment, chest);
  }

  private void applyShield(
      Player player,
      int shieldLevel,
      long now) {
    double percent = switch (shieldLevel) {
      case 1 -> 0.08;
      case 2 -> 0.12;
      case 3 -> 0.16;
      case 4 -> 0.20;
      default -> 0.25;
    };
    float shield = (float) (player.getMaxHealth() * percent);
    float previousShield = (float) persistentData(player).getDoubleOr(
        "oatz_shield_remaining",
        persistentData(player).getDoubleOr("oatz_shield_amount", 0.0));
    float preservedAbsorption = Math.max(
        0.0F,
        player.getAbsorptionAmount() - previousShield);
    ensureShieldAbsorptionLimit(
        player,
        shield + preservedAbsorption);
    player.addEffect(new MobEffectInstance(
        MobEffects.ABSORPTION,
        4800,
        shieldLevel - 1,
        false,
        true,
        true));
    player.setAbsorptionAmount(preservedAbsorption + shield);
    persistentData(player).putBoolean("oatz_shield_effect", true);
    persistentData(player).putDouble("oatz_shield_amount", shield);
    persistentData(player).putDouble(
        "oatz_shield_remaining",
        shield);
    persistentData(player).putLong(
        "oatz_shield_next_refresh",
        now + 4800L);
    shieldObservedAbsorption.put(
        player.getUUID(),
        player.getAbsorptionAmount());
    if (player.level() instanceof ServerLevel level) {
      level.sendParticles(
          ParticleTypes.TOTEM_OF_UNDYING,
          player.getX(),
          player.getY() + 1.0,
          player.getZ(),
          24,
          0.6,
          0.9,
          0.6,
          0.04);
      level.sendParticles(
          ParticleTypes.END_ROD,
          player.getX(),
          player.getY() + 1.0,
          player.getZ(),
          12,
          0.55,
          0.8,
          0.55,
          0.02);
      level.playSound(
          null,
          player.blockPosition(),
          SoundEvents.BEACON_POWER_SELECT,
          SoundSource.PLAYERS,
          0.75F,
          1.0F + shieldLevel * 0.06F);
    }
  }

  private void reconcileShieldAfterReload(
      Player player,
      int shieldLevel,
      long nextRefresh) {
    CompoundTag data = persistentData(player);
    if (!data.getBooleanOr("oatz_shield_effect", false)) {
      return;
    }
    float fullShield = (float) data.getDoubleOr("oatz_shield_amount", 0.0D);
    if (fullShield <= 0.0F) {
      return;
    }
    AttributeInstance maxAbsorption =
        player.getAttribute(Attributes.MAX_ABSORPTION);
    boolean hasLimitModifier =
        maxAbsorption != null
            && maxAbsorption.hasModifier(
                SHIELD_ABSORPTION_LIMIT_ID);
    boolean hasSavedRemaining =
        data.contains("oatz_shield_remaining");
    float savedRemaining = hasSavedRemaining
        ? Mth.clamp(
            (float) data.getDoubleOr("oatz_shield_remaining", 0.0D),
            0.0F,
            fullShield)
        : fullShield;
    float previousRemaining = hasSavedRemaining
        ? savedRemaining
        : fullShield;
    float currentAbsorption = Math.max(
        0.0F,
        player.getAbsorptionAmount());
    if (hasLimitModifier) {
      // 上限修饰符仍在时只校正记录的剩余护盾，不重复叠加吸收量。
      savedRemaining = Math.min(
          previousRemaining,
          currentAbsorption);
    } else {
      // 上限修饰符已丢失：把剩余护盾和额外吸收量一起恢复。
      float preservedAbsorption = Math.max(
          0.0F,
          currentAbsorption - previousRemaining);
      float restoredAbsorption =
          savedRemaining + preservedAbsorption;
      if (restoredAbsorption > 0.0F) {
        ensureShieldAbsorptionLimit(
            player,
            restoredAbsorption);
        player.setAbsorptionAmount(restoredAbsorption);
      }
      // 吸收效果缺失时，按剩余冷却时间补回。
      if (player.getEffect(MobEffects.ABSORPTION) == null
          && savedRemaining > 0.0F) {
        long remainingCooldown = Math.max(
            1L,
            nextRefresh - player.level().getGameTime());
        int duration = (int) Math.min(
            Integer.MAX_VALUE,
            remainingCooldown);
        player.addEffect(new MobEffectInstance(
            MobEffects.ABSORPTION,
            duration,
            shieldLevel - 1,
            false,
            true,
            true));
      }
    }
    data.putDouble("oatz_shield_remaining", savedRemaining);
  }

  // 仅在所需吸收量超过当前上限时，临时提高吸收上限。
  private static void ensureShieldAbsorptionLimit(
      Player player,
      float requiredAbsorption) {
    AttributeInstance maxAbsorption =
        player.getAttribute(Attributes.MAX_ABSORPTION);
    if (maxAbsorption == null) {
      return;
    }
    maxAbsorption.removeModifier(SHIELD_ABSORPTION_LIMIT_ID);
    double extraLimit = Math.max(
        0.0,
        requiredAbsorption - player.getMaxAbsorption());
    if (extraLimit > 0.0) {
      maxAbsorption.addTransientModifier(new AttributeModifier(
          SHIELD_ABSORPTION_LIMIT_ID,
          extraLimit,
          AttributeModifier.Operation.ADD_VALUE));
    }
  }
}
