/*
 * Adds a set of custom enchantments and their effects to a Minecraft server by reacting to game
 * events. The class registers a creative tab, two mob effects and a particle, adds its handlers to
 * the NeoForge event bus in the constructor, and forwards Fabric callbacks into that bus in
 * onInitialize. Per-player and per-entity state lives in UUID-keyed maps on the single instance.
 * Short-lived "pending" records are written when an attack, smash or shot starts, then consumed by
 * the damage event of the same game tick for the same target. The end of each server tick posts a
 * player tick for every online player, which runs cooldowns, attribute modifiers, queued arrows,
 * arrow rain and explosive fuses, and then advances falling-star visuals and shock rings. Public
 * static methods reach the instance through INSTANCE so outside callers can feed trident, mace and
 * arrow-block hits into the same state.
 */
package cn.bridenex.oatz;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Fabric calls onInitialize to register payloads and the callback bridges, while the constructor
 * registers the NeoForge listeners those bridges post to; most features depend on both having run.
 */
public final class OatzMod implements ModInitializer {
    /**
     * Namespace for every enchantment, tag, damage type and registry id below; the
     * attribute-modifier ids further down write the same namespace as a literal, so changing this
     * value alone would not move them.
     */
    public static final String MOD_ID = "wsee";
    /**
     * Set by the constructor; every public static hook returns early or passes its input through
     * unchanged while this is null.
     */
    private static OatzMod INSTANCE;

    /**
     * Deferred registers for the tab, effects and particle type; the constructor calls register on
     * each before any listener is added.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MOD_ID);
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, MOD_ID);

    /**
     * Particle emitted once per step along a sword-aura wave by tickSwordWave.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SWORD_WAVE_PARTICLE =
            PARTICLE_TYPES.register("sword_wave", () -> FabricParticleTypes.simple(true));
    /**
     * The bleeding effect's own tick is allowed only every 20 ticks, but its damage comes from
     * onEntityTick, which schedules it with bleedingNextDamage and scales it by the amplifier.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING_EFFECT =
            MOB_EFFECTS.register("bleeding", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB51A2B) {
                @Override
                public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
                    // True at tickCount 0, 20, 40 and so on, that is once per second at 20 ticks
                    // per second.
                    return tickCount % 20 == 0;
                }
            });

    /**
     * Carries no behaviour itself; its amplifier mirrors momentum stacks minus one, and
     * tickBattleMomentum reads it back, so an effect given by command with no hits still creates
     * momentum state.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BATTLE_MOMENTUM_EFFECT =
            OatzMod.MOB_EFFECTS.register(
                    "battle_momentum",
                    () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF59B23) {
                    });

    /**
     * Lists one enchanted book per enchantment and level; getOrThrow fails while the tab is built
     * if any of these keys is missing from the data-driven enchantment registry.
     */
    public static final Supplier<CreativeModeTab> OA_ENCHANTMENTS_TAB = CREATIVE_MODE_TABS.register(
            "oa_enchantments",
            () -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.wsee.enchantments")
                            .withStyle(ChatFormatting.LIGHT_PURPLE))
                    .icon(() -> new ItemStack(Items.ENCHANTED_BOOK))
                    .displayItems((parameters, output) -> {
                        // Enchantments are data-driven, so holders are fetched from the lookup the
                        // tab builder supplies rather than from a static field.
                        HolderLookup.RegistryLookup<Enchantment> enchantments = parameters.holders().lookupOrThrow(Registries.ENCHANTMENT);
                        Holder<Enchantment> shieldBash = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "shield_bash")
                        ));
                        Holder<Enchantment> frostbite = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "frostbite")
                        ));
                        Holder<Enchantment> deflect = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "deflect")
                        ));
                        Holder<Enchantment> swordAura = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "sword_aura")
                        ));
                        Holder<Enchantment> expansion = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "expansion")
                        ));
                        Holder<Enchantment> cluster = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "cluster")
                        ));
                        Holder<Enchantment> armorPiercing = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "armor_piercing")
                        ));
                        Holder<Enchantment> bleedingEnchantment = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "bleeding")
                        ));
                        Holder<Enchantment> longEdge = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "long_edge")
                        ));
                        Holder<Enchantment> surge = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "surge")
                        ));
                        Holder<Enchantment> tether = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "tether")
                        ));
                        Holder<Enchantment> rebound = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "rebound")
                        ));
                        Holder<Enchantment> hydroshock = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "hydroshock")
                        ));
                        Holder<Enchantment> overcharge = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "overcharge")
                        ));
                        Holder<Enchantment> comboStrike = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "combo_strike")
                        ));
                        Holder<Enchantment> explosiveArrow = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "explosive_arrow")
                        ));
                        Holder<Enchantment> arrowRain = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "arrow_rain")
                        ));
                        Holder<Enchantment> tracking = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "tracking")
                        ));
                        Holder<Enchantment> battleMomentum = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "battle_momentum")
                        ));
                        Holder<Enchantment> forcedMarch = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "forced_march")
                        ));
                        Holder<Enchantment> clarity = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "clarity")
                        ));
                        Holder<Enchantment> execution = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "execution")
                        ));
                        Holder<Enchantment> shield = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "shield")
                        ));
                        Holder<Enchantment> holyLight = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "holy_light")
                        ));
                        Holder<Enchantment> refining = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "refining")
                        ));
                        Holder<Enchantment> foundation = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "foundation")
                        ));
                        Holder<Enchantment> airForce = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "air_force")
                        ));
                        Holder<Enchantment> flyingHook = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "flying_hook")
                        ));
                        Holder<Enchantment> doubleJump = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "double_jump")
                        ));
                        Holder<Enchantment> fallingStar = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "falling_star")
                        ));
                        Holder<Enchantment> shockRing = enchantments.getOrThrow(ResourceKey.create(
                                Registries.ENCHANTMENT,
                                Identifier.fromNamespaceAndPath(MOD_ID, "shock_ring")
                        ));

                        // Loop bounds set only which book levels the tab shows; effect code
                        // handles levels on its own, usually sending anything above its last case
                        // to the strongest default.
                        for (int level = 1; level <= 5; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(swordAura, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(comboStrike, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(battleMomentum, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(execution, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(fallingStar, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(shockRing, level)));
                        }
                        // Shield bash and deflect are only tested for level above zero, so a
                        // single book level is listed.
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(shieldBash, 1)));
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(deflect, 1)));
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(frostbite, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(bleedingEnchantment, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(longEdge, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(surge, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(tether, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(rebound, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(hydroshock, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(overcharge, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(explosiveArrow, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(arrowRain, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(tracking, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(expansion, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(cluster, level)));
                        }
                        // Armor piercing removes 10% of the target's armor per level, so level 4
                        // treats armor as 60% of its value.
                        for (int level = 1; level <= 4; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(armorPiercing, level)));
                        }
                        // Refining and clarity are on/off effects that only check for a level
                        // above zero.
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(refining, 1)));
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(clarity, 1)));
                        for (int level = 1; level <= 5; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(forcedMarch, level)));
                        }
                        for (int level = 1; level <= 5; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(shield, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(holyLight, level)));
                        }
                        for (int level = 1; level <= 3; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(foundation, level)));
                        }

                        // Air force and double jump are also on/off; flying hook scales pull speed
                        // and range up to level 5.
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(airForce, 1)));
                        for (int level = 1; level <= 5; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(flyingHook, level)));
                        }
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(doubleJump, 1)));
                    })
                    .build()
    );

    /**
     * Enchantment identifiers; isValidEnchantmentItem maps each one to the items it may act on,
     * and enchantmentLevel resolves them against the registry.
     */
    private static final Identifier SHIELD_BASH_ID = Identifier.fromNamespaceAndPath(MOD_ID, "shield_bash");
    private static final Identifier DEFLECT_ID = Identifier.fromNamespaceAndPath(MOD_ID, "deflect");
    /**
     * Persistent-data flag on arrows spawned by arrow rain, checked so those arrows never start
     * rain, arm explosions or get handled again in onProjectileJoin.
     */
    private static final String PERSISTENT_ARROW_RAIN_PROJECTILE = "wsee_arrow_rain_projectile";
    /**
     * A tracked arrow steers for at most 40 ticks, about two seconds at 20 ticks per second,
     * before tracking is dropped.
     */
    private static final int MAX_TRACKING_TICKS = 40;
    /**
     * Ticks the warning ring is shown after impact before rain arrows begin to fall.
     */
    private static final int ARROW_RAIN_WARNING_TICKS = 10;
    private static final Identifier FROSTBITE_ID = Identifier.fromNamespaceAndPath(MOD_ID, "frostbite");
    private static final Identifier SWORD_AURA_ID = Identifier.fromNamespaceAndPath(MOD_ID, "sword_aura");
    private static final Identifier EXPANSION_ID = Identifier.fromNamespaceAndPath(MOD_ID, "expansion");
    private static final Identifier CLUSTER_ID = Identifier.fromNamespaceAndPath(MOD_ID, "cluster");
    private static final Identifier ARMOR_PIERCING_ID = Identifier.fromNamespaceAndPath(MOD_ID, "armor_piercing");
    private static final Identifier BLEEDING_ID = Identifier.fromNamespaceAndPath(MOD_ID, "bleeding");
    private static final Identifier LONG_EDGE_ID = Identifier.fromNamespaceAndPath(MOD_ID, "long_edge");
    private static final Identifier SURGE_ID = Identifier.fromNamespaceAndPath(MOD_ID, "surge");
    private static final Identifier TETHER_ID = Identifier.fromNamespaceAndPath(MOD_ID, "tether");
    private static final Identifier REBOUND_ID = Identifier.fromNamespaceAndPath(MOD_ID, "rebound");
    private static final Identifier HYDROSHOCK_ID = Identifier.fromNamespaceAndPath(MOD_ID, "hydroshock");
    private static final Identifier OVERCHARGE_ID = Identifier.fromNamespaceAndPath(MOD_ID, "overcharge");
    private static final Identifier COMBO_STRIKE_ID = Identifier.fromNamespaceAndPath(MOD_ID, "combo_strike");
    private static final Identifier EXPLOSIVE_ARROW_ID = Identifier.fromNamespaceAndPath(MOD_ID, "explosive_arrow");
    private static final Identifier ARROW_RAIN_ID = Identifier.fromNamespaceAndPath(MOD_ID, "arrow_rain");
    private static final Identifier TRACKING_ID = Identifier.fromNamespaceAndPath(MOD_ID, "tracking");
    private static final Identifier BATTLE_MOMENTUM_ID = Identifier.fromNamespaceAndPath(MOD_ID, "battle_momentum");
    private static final Identifier FORCED_MARCH_ID = Identifier.fromNamespaceAndPath(MOD_ID, "forced_march");
    private static final Identifier CLARITY_ID = Identifier.fromNamespaceAndPath(MOD_ID, "clarity");
    private static final Identifier EXECUTION_ID = Identifier.fromNamespaceAndPath(MOD_ID, "execution");
    private static final Identifier SHIELD_ID = Identifier.fromNamespaceAndPath(MOD_ID, "shield");
    private static final Identifier HOLY_LIGHT_ID = Identifier.fromNamespaceAndPath(MOD_ID, "holy_light");
    private static final Identifier REFINING_ID = Identifier.fromNamespaceAndPath(MOD_ID, "refining");
    private static final Identifier FOUNDATION_ID = Identifier.fromNamespaceAndPath(MOD_ID, "foundation");
    private static final Identifier AIR_FORCE_ID = Identifier.fromNamespaceAndPath(MOD_ID, "air_force");
    private static final Identifier FLYING_HOOK_ID = Identifier.fromNamespaceAndPath(MOD_ID, "flying_hook");
    private static final Identifier DOUBLE_JUMP_ID = Identifier.fromNamespaceAndPath(MOD_ID, "double_jump");
    private static final Identifier FALLING_STAR_ID = Identifier.fromNamespaceAndPath(MOD_ID, "falling_star");
    private static final Identifier SHOCK_RING_ID = Identifier.fromNamespaceAndPath(MOD_ID, "shock_ring");
    /**
     * Keys under which trident enchantment levels are copied onto the trident entity, so tickSurge
     * can still read them when the item stack no longer resolves or surgeStates lost its entry.
     */
    private static final String SURGE_LEVEL_KEY = "wsee_surge_level";
    private static final String TETHER_LEVEL_KEY = "wsee_tether_level";
    private static final String REBOUND_LEVEL_KEY = "wsee_rebound_level";
    private static final String HYDROSHOCK_LEVEL_KEY = "wsee_hydroshock_level";
    /**
     * Mirrors SurgeState.active on the entity so modifySurgeDamage and tickSurge can restore the
     * active flag from the trident itself.
     */
    private static final String SURGE_ACTIVE_KEY = "wsee_surge_active";
    /**
     * Blocks whose drops refining may smelt; breaking anything outside this tag leaves drops
     * untouched.
     */
    private static final TagKey<Block> REFINABLE_ORES = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath(MOD_ID, "refinable_ores")
    );

    /**
     * Checked by the anvil and enchanting-table handlers, which strip or block any listed
     * enchantment sitting on an item it is not valid for; an id left out of this list escapes that
     * check.
     */
    private static final List<Identifier> OATZ_ENCHANTMENT_IDS = List.of(
            SWORD_AURA_ID,
            SHIELD_BASH_ID,
            DEFLECT_ID,
            FROSTBITE_ID,
            EXPANSION_ID,
            CLUSTER_ID,
            ARMOR_PIERCING_ID,
            BLEEDING_ID,
            LONG_EDGE_ID,
            SURGE_ID,
            TETHER_ID,
            REBOUND_ID,
            HYDROSHOCK_ID,
            OVERCHARGE_ID,
            COMBO_STRIKE_ID,
            EXPLOSIVE_ARROW_ID,
            ARROW_RAIN_ID,
            TRACKING_ID,
            BATTLE_MOMENTUM_ID,
            FORCED_MARCH_ID,
            CLARITY_ID,
            EXECUTION_ID,
            SHIELD_ID,
            HOLY_LIGHT_ID,
            REFINING_ID,
            FOUNDATION_ID,
            AIR_FORCE_ID,
            FLYING_HOOK_ID,
            DOUBLE_JUMP_ID,
            FALLING_STAR_ID,
            SHOCK_RING_ID
    );

    /**
     * Items in this tag, and in the three tags after it, are kept out of the air force catch pool
     * along with raw fish and the built-in blacklist.
     */
    private static final TagKey<Item> AIR_FORCE_FISH = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "air_force_fish")
    );

    private static final TagKey<Item> AIR_FORCE_UNOBTAINABLE = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "air_force_unobtainable")
    );

    private static final TagKey<Item> AIR_FORCE_ADMIN_BLACKLIST = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "air_force_admin_blacklist")
    );

    private static final TagKey<Item> AIR_FORCE_BLACKLIST = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "air_force_blacklist")
    );

    /**
     * Custom damage types serve to deal damage and to recognise it later: onLivingDamagePost
     * returns early on explosive-arrow and shock-ring damage so those hits do not feed frostbite,
     * combo, momentum or bleeding, and execution ignores explosive-arrow damage.
     */
    private static final ResourceKey<DamageType> BLEEDING_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "bleeding")
    );

    private static final ResourceKey<DamageType> EXPLOSIVE_ARROW_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "explosive_arrow")
    );

    private static final ResourceKey<DamageType> SHOCK_RING_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath(MOD_ID, "shock_ring")
    );

    /**
     * Bleeding attacker UUID stored as a string on the target, read back when bleedingAttackers
     * has no entry.
     */
    private static final String BLEEDING_ATTACKER_KEY = "oatz_bleeding_attacker";
    /**
     * Shield and holy light timers are absolute game times kept on the player; a stored value of 0
     * means ready at once.
     */
    private static final String SHIELD_NEXT_REFRESH_KEY = "oatz_shield_next_refresh";
    private static final String HOLY_LIGHT_NEXT_TRIGGER_KEY = "oatz_holy_light_next_trigger";
    private static final String SHIELD_AMOUNT_KEY = "oatz_shield_amount";
    private static final String SHIELD_REMAINING_KEY = "oatz_shield_remaining";
    private static final String SHIELD_EFFECT_KEY = "oatz_shield_effect";
    private static final String SHIELD_VERSION_KEY = "oatz_shield_version";
    /**
     * Entity tag that multiplies explosive-arrow damage by a further 0.65, on top of the player
     * halving.
     */
    private static final String EXPLOSIVE_ARROW_BOSS_TAG = "wsee:explosive_arrow_boss";
    /**
     * Set on an arrow once it has been bounced, so a later impact on another deflecting shield is
     * not redirected again.
     */
    private static final String DEFLECTED_KEY = "wsee_deflected";
    private static final String ARROW_RAIN_PROJECTILE_KEY = "wsee_arrow_rain_projectile";
    /**
     * String form of a UUID shared by all arrows of one cluster shot; onIncomingDamage counts hits
     * per target under it to scale repeated volley damage.
     */
    private static final String CLUSTER_VOLLEY_KEY = "wsee_cluster_volley";
    /**
     * Reflective handle to the arrow's private baseDamage field; null if the lookup failed, in
     * which case readArrowBaseDamage returns 2.0.
     */
    private static final Field ARROW_BASE_DAMAGE_FIELD = findArrowBaseDamageField();
    /**
     * Movement-speed modifier added by shield bash and removed by tickSlowModifier once its expiry
     * passes.
     */
    private static final Identifier SLOW_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee", "shield_bash_slow");
    /**
     * Extra max-absorption allowance added so the chest shield plus other absorption fits under
     * the cap; rebuilt by ensureShieldAbsorptionLimit.
     */
    private static final Identifier SHIELD_ABSORPTION_LIMIT_ID = Identifier.fromNamespaceAndPath("wsee",
            "shield_absorption_limit");

    private static final Identifier BATTLE_MOMENTUM_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
            "battle_momentum_attack_speed");

    private static final Identifier FORCED_MARCH_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
            "forced_march_movement_speed");

    private static final Identifier FOUNDATION_MODIFIER_ID = Identifier.fromNamespaceAndPath("wsee",
            "foundation_knockback_resistance");
    /**
     * Once surge is active, it stays active for this many ticks after the trident last counted as
     * in water.
     */
    private static final int SURGE_HOLD_TICKS = 20;
    /**
     * 50 ticks, 2.5 seconds; onPlayerTick counts it down and removes the entry at the last tick.
     */
    private static final int BASH_COOLDOWN_TICKS = 50;
    /**
     * The bash slow lasts 10 ticks, half a second.
     */
    private static final int SLOW_TICKS = 10;
    /**
     * Ticks a forced-march player may spend not sprinting on the ground before the built-up sprint
     * time is lost.
     */
    private static final int MARCH_GRACE_TICKS = 15;
    private static final int WAVE_GROUND_RECHARGE_TICKS = 10;
    private static final int WAVE_GRACE_TICKS = 6;
    /**
     * Bash reach and half width; together they fix the half-angle of the bash cone.
     */
    private static final double RANGE = 2.0;
    private static final double HALF_WIDTH = 0.75;
    /**
     * cos(atan2(0.75, 2.0)) is about cos(20.6°) ≈ 0.936, so a target must lie within roughly 20.6°
     * of the bash direction.
     */
    private static final double HALF_ANGLE_COS = Math.cos(Math.atan2(HALF_WIDTH, RANGE));
    /**
     * Horizontal half-size of the contact box around each sword-wave step; the vertical half-size
     * is 0.9.
     */
    private static final double SWORD_AURA_HALF_WIDTH = 1.25;

    /**
     * Remaining shield-bash cooldown ticks per player; presence of a key means the bash is
     * blocked.
     */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();
    /**
     * Entity UUID to the game time at which the bash slow modifier is taken off.
     */
    private final Map<UUID, Long> slowedTargets = new HashMap<>();
    /**
     * Last game tick a sword wave fired per player, so the payload and the attack event in the
     * same tick launch only one wave.
     */
    private final Map<UUID, Long> swordAuraTicks = new HashMap<>();
    /**
     * At most one travelling wave per player; a new trigger replaces the current one.
     */
    private final Map<UUID, SwordWaveVisual> swordWaves = new HashMap<>();
    /**
     * Expansion follow-up arrows per shooter, created but not yet added to the world, in due-tick
     * order.
     */
    private final Map<UUID, ArrayDeque<QueuedProjectile>> delayedCrossbowShots = new HashMap<>();
    /**
     * Marks that a shooter's expansion follow-ups were already queued this tick; onPlayerTick
     * clears it at the start of each tick.
     */
    private final Map<UUID, Long> expansionShotTicks = new HashMap<>();
    /**
     * UUIDs of arrows this code spawns itself; onProjectileJoin removes the mark and skips the
     * arrow, so extra arrows do not multiply again.
     */
    private final Set<UUID> generatedClusterArrows = new HashSet<>();
    private final Set<UUID> generatedExpansionArrows = new HashSet<>();
    /**
     * Target UUID to the player who applied bleeding, so bleed ticks can be credited to that
     * player.
     */
    private final Map<UUID, UUID> bleedingAttackers = new HashMap<>();
    /**
     * Target UUID to the game time of the next bleed damage tick.
     */
    private final Map<UUID, Long> bleedingNextDamage = new HashMap<>();
    /**
     * Targets currently taking bleed damage; onLivingDamagePost skips bleeding application while a
     * target is in this set.
     */
    private final Set<UUID> bleedingDamage = new HashSet<>();
    /**
     * Charge computed when a bow release stops, keyed by shooter; the next arrow of that shooter
     * seen joining or ticking consumes it.
     */
    private final Map<UUID, OverchargeCharge> overchargeCharges = new HashMap<>();
    /**
     * Bow draw fraction 0..1 recorded on release and consumed when the arrow joins.
     */
    private final Map<UUID, Double> bowDrawRatios = new HashMap<>();
    /**
     * Active holy light healing field per player.
     */
    private final Map<UUID, HolyField> holyFields = new HashMap<>();
    /**
     * Absorption seen at the end of the previous shield update, used to measure how much of the
     * chest shield was used up.
     */
    private final Map<UUID, Float> shieldObservedAbsorption = new HashMap<>();
    /**
     * Overcharge charging feedback state; clearOverchargeState resets all four together.
     */
    private final Set<UUID> overchargeStarted = new HashSet<>();
    private final Set<UUID> overchargeFullPlayed = new HashSet<>();
    private final Map<UUID, Integer> overchargeStages = new HashMap<>();
    private final Set<UUID> overchargeOverlayShown = new HashSet<>();
    /**
     * Trident enchantment state keyed by the thrown trident's UUID.
     */
    private final Map<UUID, SurgeState> surgeStates = new HashMap<>();
    private final Map<UUID, BattleMomentumState> battleMomentumStates = new HashMap<>();
    /**
     * Pending records are written when a swing starts with the current game time and only honoured
     * by a damage event in that same tick against the same target.
     */
    private final Map<UUID, PendingMeleeAttack> pendingMeleeAttacks = new HashMap<>();
    private final Map<UUID, PendingFrostbiteAttack> pendingFrostbiteAttacks = new HashMap<>();
    private final Map<UUID, PendingComboAttack> pendingComboAttacks = new HashMap<>();
    /**
     * Combo progress per player, and the last overlay code sent so the same overlay is not resent.
     */
    private final Map<UUID, ComboState> comboStates = new HashMap<>();
    private final Map<UUID, Integer> comboOverlayStates = new HashMap<>();
    private final Map<UUID, ForcedMarchState> forcedMarchStates = new HashMap<>();
    private final Set<UUID> clarityActive = new HashSet<>();
    private final Map<UUID, ExplosiveArrowState> explosiveArrows = new HashMap<>();
    private final Map<UUID, ArrowRainState> arrowRainStates = new HashMap<>();
    private final Map<UUID, TrackingState> trackingStates = new HashMap<>();
    /**
     * Last game time each dimension ran its level-wide work; tasks started from player ticks then
     * run once per dimension per tick whatever the number of players there.
     */
    private final Map<ResourceKey<Level>, Long> explosiveStateTicks = new HashMap<>();
    private final Map<UUID, FlyingHookState> flyingHooks = new HashMap<>();
    /**
     * Double jump per-player flags: jump charge left, last jump key state, whether a new press
     * counts, and airborne tick count.
     */
    private final Map<UUID, Boolean> doubleJumpAvailable = new HashMap<>();
    private final Map<UUID, Boolean> doubleJumpKeyDown = new HashMap<>();
    private final Map<UUID, Boolean> doubleJumpAirPressReady = new HashMap<>();
    private final Map<UUID, Integer> doubleJumpAirborneTicks = new HashMap<>();
    /**
     * Volley UUID to target UUID to hit count, read to scale cluster damage down on repeat hits.
     */
    private final Map<UUID, Map<UUID, Integer>> clusterVolleyHits = new HashMap<>();
    /**
     * Mace smash data recorded at the smash for falling star and shock ring, and the running
     * visuals and rings they start.
     */
    private final Map<UUID, FallingStarAttack> fallingStarAttacks = new HashMap<>();
    private final List<FallingStarVisual> fallingStarVisuals = new ArrayList<>();
    private final Map<UUID, ShockRingAttack> shockRingAttacks = new HashMap<>();
    private final List<ShockRingInstance> shockRingInstances = new ArrayList<>();
    /**
     * Reflective handle to the hook's hooked-entity getter; null when not found, which leaves only
     * ground anchoring.
     */
    private static final Method FISHING_HOOKED_ENTITY = findFishingHookedEntityMethod();

    /**
     * Snapshot from captureFallingStarAttack; triggerFallingStar uses it only in the tick it was
     * made and against the same target.
     */
    private record FallingStarAttack(UUID target, int level, double fallDistance, long tick) {
    }

    /**
     * Particle shower spread over duration ticks; emitted counts particles sent so far so
     * tickFallingStarVisuals can pace them evenly.
     */
    private static final class FallingStarVisual {
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final double radius;
        private final int level;
        private final int duration;
        private final int particleCount;
        private final long startedAt;
        private final double fallDistance;
        /**
         * Number of particles already sent; compared with the target count for the elapsed time.
         */
        private int emitted;

        private FallingStarVisual(ResourceKey<Level> dimension, Vec3 center, double radius, int level, int duration,
                                  int particleCount, double fallDistance, long startedAt) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.level = level;
            this.duration = duration;
            this.particleCount = particleCount;
            this.startedAt = startedAt;
            this.fallDistance = fallDistance;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private Vec3 center() {
            return center;
        }

        private double radius() {
            return radius;
        }

        private int level() {
            return level;
        }

        private int duration() {
            return duration;
        }

        private int particleCount() {
            return particleCount;
        }

        private long startedAt() {
            return startedAt;
        }

        private double fallDistance() {
            return fallDistance;
        }
    }

    /**
     * Recorded at the smash; baseDamage is filled later by captureShockRingBaseDamage from the
     * incoming damage, and while it stays 0 triggerShockRing does nothing.
     */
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

    /**
     * Made when a fully drawn rain bow arrow joins and armed on its impact; the bow is copied so
     * later changes to the held stack do not alter spawned arrows.
     */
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
            // Copy taken so rain arrows keep the bow's state at the time of the shot.
            this.weapon = weapon.copy();
            this.dimension = dimension;
        }
    }

    /**
     * Per-arrow homing data; targetEntityId is the numeric id used in the client indicator
     * payload, kept so the indicator can be cleared even if the target is gone.
     */
    private static final class TrackingState {
        private final UUID owner;
        private final int level;
        private final Vec3 initialDirection;
        private final ResourceKey<Level> dimension;
        private UUID target;
        private final int targetEntityId;
        private int ticks;
        /**
         * Set false when the target is lost; the next tick then clears the state.
         */
        private boolean active = true;

        private TrackingState(UUID owner, int level, Vec3 initialDirection, ResourceKey<Level> dimension,
                              UUID target, int targetEntityId) {
            this.owner = owner;
            this.level = level;
            this.initialDirection = initialDirection;
            this.dimension = dimension;
            this.target = target;
            this.targetEntityId = targetEntityId;
        }
    }

    /**
     * Expanding ring from a mace smash; per level the radius grows 0.6/0.75/0.9 blocks a tick up
     * to 3/4/5 blocks, and each entity is struck at most once.
     */
    private static final class ShockRingInstance {
        private final UUID owner;
        private final UUID primaryTarget;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final int level;
        private final double maxRadius;
        private final double expansionSpeed;
        private final double damageMultiplier;
        private final double knockbackStrength;
        private final float baseDamage;
        private final Set<UUID> hitEntityUUIDs = new HashSet<>();
        private double currentRadius;
        private double previousRadius;
        private int age;

        private ShockRingInstance(UUID owner, UUID primaryTarget, ResourceKey<Level> dimension, Vec3 center, int level, float baseDamage) {
            this.owner = owner;
            this.primaryTarget = primaryTarget;
            this.dimension = dimension;
            this.center = center;
            this.level = level;
            this.baseDamage = baseDamage;
            // Levels above 3 take the default, level 3 values; at level 2 the ring takes 6 ticks
            // to reach 4.0, since 5 × 0.75 = 3.75 is still short.
            this.maxRadius = switch (level) {
                case 1 -> 3.0;
                case 2 -> 4.0;
                default -> 5.0;
            };
            this.expansionSpeed = switch (level) {
                case 1 -> 0.60;
                case 2 -> 0.75;
                default -> 0.90;
            };
            // Fraction of the smash damage dealt by the ring, e.g. 30 smash damage at level 1
            // gives 3.6.
            this.damageMultiplier = switch (level) {
                case 1 -> 0.12;
                case 2 -> 0.16;
                default -> 0.20;
            };
            this.knockbackStrength = switch (level) {
                case 1 -> 0.30;
                case 2 -> 0.45;
                default -> 0.60;
            };
            // Owner and primary target start in the hit set, so the ring never damages either.
            hitEntityUUIDs.add(owner);
            hitEntityUUIDs.add(primaryTarget);
        }
    }

    /**
     * Battle momentum per player; appliedStacks and appliedLevel record what the attack-speed
     * modifier was built from, with -1 meaning none applied.
     */
    private static final class BattleMomentumState {
        private int stacks;
        private int level;
        private long expiresAt;
        /**
         * Guard so several damage events in one tick add at most one stack.
         */
        private long lastHitTick = Long.MIN_VALUE;
        private ResourceKey<Level> dimension;
        private boolean commandGranted;
        /**
         * commandGranted marks state adopted from an effect the player already had, which is not
         * tied to a held weapon.
         */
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

    /**
     * Combo progress; weapon is compared by object identity with the main-hand stack, so any
     * replacement of the stack breaks the combo.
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
     * Fuse state: armed on impact, detonates 20 ticks later at lastPosition, which follows the
     * entity the arrow struck.
     */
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

    /**
     * Sprint build-up for forced march; appliedLevel is the level the speed modifier was built
     * for, -1 when none.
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

	// Healing area left by Holy Light; times are in game ticks.
    private record HolyField(Vec3 center, long expiresAt, long nextHealAt, int level) {
    }

    /**
     * Multipliers of at least 1.0 for arrow damage and speed, from how long the bow was held past
     * a full draw.
     */
    private record OverchargeCharge(double damageMultiplier, double velocityMultiplier) {
    }

    /**
     * Combo swing waiting for its damage event; stage is the combo stage before this hit.
     */
    private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {
    }

    /**
     * Frostbite swing waiting for its damage event; weapon is the exact stack swung.
     */
    private record PendingFrostbiteAttack(UUID target, long tick, ItemStack weapon) {
    }

    /**
     * Momentum swing waiting for its damage event in the same tick.
     */
    private record PendingMeleeAttack(UUID target, long tick) {
    }

    /**
     * Arrow entity built ahead of time; releaseQueuedShot adds it to the world once dueTick is
     * reached.
     */
    private record QueuedProjectile(Projectile projectile, long dueTick) {
    }

	// Per-trident state for the trident enchantments.
	private static final class SurgeState {
		private int surgeLevel;
		private int tetherLevel;
		private int reboundLevel;
		private int hydroshockLevel;
		/**
		 * Consecutive ticks the outbound trident has counted as in water; surge turns on when this
		 * reaches 6, 5 or 4 by level.
		 */
		private int waterFlightTicks;
		private boolean active;
		/**
		 * True until the trident starts returning, detected through noPhysics; surge, tether and
		 * hydroshock act only outbound, rebound only on the way back.
		 */
		private boolean outbound = true;
		/**
		 * The tether pull is applied at most once per throw.
		 */
		private boolean tetherTriggered;
		/**
		 * Hydroshock fires at most once per throw.
		 */
		private boolean shockwaveTriggered;
		/**
		 * Entities struck on the return leg; rebound stops after reboundLevel of them.
		 */
		private final Set<UUID> returnHitEntities = new HashSet<>();
		/**
		 * Game time after which active surge turns off if the trident is no longer in water.
		 */
		private long activeUntil;
		/**
		 * Horizontal unit direction from the first non-zero motion seen, used to push targets hit
		 * during surge.
		 */
		private Vec3 launchDirection = Vec3.ZERO;

		private SurgeState(int surgeLevel, int tetherLevel, int reboundLevel, int hydroshockLevel) {
			this.surgeLevel = surgeLevel;
			this.tetherLevel = tetherLevel;
			this.reboundLevel = reboundLevel;
			this.hydroshockLevel = hydroshockLevel;
		}
	}

    /**
     * A wave moves 1.5 blocks per player tick from start toward end; e.g. an 8-block path gives
     * ceil(8 / 1.5) = 6 steps, and tickSwordWave processes steps 0 through 6, the last one clamped
     * to the end point.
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
            distance = delta.length();
            // distance and direction are fixed here, so the wave keeps its path even if the player
            // turns.
            direction = delta.normalize();
            // One visual step per 1.5 blocks of travel
            steps = Math.max(1, (int) Math.ceil(distance / 1.5));
            this.attackDamage = attackDamage;
        }
    }

    /**
     * Flying hook per player: pulling starts on right-click, anchor stays fixed once found, and
     * lastDistance is NaN until the first pull tick.
     */
    private static final class FlyingHookState {
        private final UUID hook;
        private final int level;
        private final ResourceKey<Level> dimension;
        private Vec3 anchor;
        private UUID anchorEntity;
        private int ticks;
        private int stuckTicks;
        /**
         * NaN means no prior distance, so the first pull tick cannot count as stuck.
         */
        private double lastDistance = Double.NaN;
        private boolean pulling;

        private FlyingHookState(final UUID hook, final int level, final ResourceKey<Level> dimension) {
            this.hook = hook;
            this.level = level;
            this.dimension = dimension;
        }
    }

    /**
     * Stores the instance for the static hooks, registers the deferred entries, and adds each
     * handler to the NeoForge bus; several of those events reach the bus only through the bridges
     * in onInitialize.
     */
    public OatzMod() {
        INSTANCE = this;
        CREATIVE_MODE_TABS.register(null);
        MOB_EFFECTS.register(null);
        PARTICLE_TYPES.register(null);
        // Player ticks arrive from the END_SERVER_TICK bridge in onInitialize, which posts
        // PlayerTickEvent.Pre for each online player.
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

	/**
	 * On an arrow impact, creates explosive state if join time did not, picking the bow from the
	 * arrow's weapon slot or else the owner's hands, and skipping rain arrows. It then arms once:
	 * it records the hit point, follows a struck living entity, and sets detonation 20 ticks
	 * later. Later impacts find state.armed and stop.
	 */
	private void armExplosiveArrow(AbstractArrow arrow, ProjectileImpactEvent event, ServerLevel level) {
		ExplosiveArrowState state = this.explosiveArrows.get(arrow.getUUID());
		if (state == null
			&& !persistentData(arrow).getBoolean(PERSISTENT_ARROW_RAIN_PROJECTILE).orElse(false)
			&& arrow.getOwner() instanceof LivingEntity owner) {
			ItemStack weapon = arrow.getWeaponItem();
			// Falls back to a bow in the main hand, then the offhand; a non-bow weapon then gives
			// level 0 through isValidEnchantmentItem.
			if (weapon == null || weapon.isEmpty() || !(weapon.getItem() instanceof BowItem)) {
				if (owner.getMainHandItem().getItem() instanceof BowItem) {
					weapon = owner.getMainHandItem();
				} else if (owner.getOffhandItem().getItem() instanceof BowItem) {
					weapon = owner.getOffhandItem();
				}
			}
			int explosiveLevel = enchantmentLevel(owner, weapon, EXPLOSIVE_ARROW_ID);
			if (explosiveLevel > 0) {
				state = new ExplosiveArrowState(owner.getUUID(), explosiveLevel, owner.getAttributeValue(Attributes.ATTACK_DAMAGE), level.dimension());
				this.explosiveArrows.put(arrow.getUUID(), state);
			}
		}

		// Arming happens once per arrow; bouncing or re-hitting does not reset the fuse.
		if (state == null || state.armed) {
			return;
		}

		Vec3 impactPosition = event.getRayTraceResult().getLocation();
		state.lastPosition = impactPosition;
		// When a living entity is hit, the explosion point becomes the middle of its bounding
		// height and keeps tracking it until detonation.
		if (event.getRayTraceResult() instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
			state.attachedEntity = target.getUUID();
			state.lastPosition = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
		}
		state.armed = true;
		// 20 ticks is one second at the normal tick rate.
		state.detonationTick = level.getGameTime() + 20L;
		level.sendParticles(ParticleTypes.FLAME, state.lastPosition.x, state.lastPosition.y, state.lastPosition.z, 2, 0.1, 0.1, 0.1, 0.01);
		level.playSound(null, arrow.blockPosition(), SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.35F, 1.4F);
	}

	/**
	 * Advances the fuse for a live arrow and drops its entry once it has gone off.
	 */
	private void tickExplosiveArrow(AbstractArrow arrow, ServerLevel level) {
		ExplosiveArrowState state = this.explosiveArrows.get(arrow.getUUID());
		if (state == null || !state.armed || state.detonated || arrow.isRemoved()) {
			return;
		}
		this.tickExplosiveState(state, level, arrow);
		if (state.detonated) {
			this.explosiveArrows.remove(arrow.getUUID());
		}
	}

	/**
	 * Runs once per dimension per tick. It iterates a copy because entries are removed inside the
	 * loop. Unarmed entries are dropped once their arrow is gone, while armed ones keep ticking
	 * with a null arrow, so the explosion still happens at the recorded position.
	 */
	private void tickDetachedExplosiveStates(ServerLevel level) {
		long gameTime = level.getGameTime();
		for (Map.Entry<UUID, ExplosiveArrowState> entry : new ArrayList<>(this.explosiveArrows.entrySet())) {
			UUID arrowId = entry.getKey();
			ExplosiveArrowState state = entry.getValue();
			if (!state.dimension.equals(level.dimension())) {
				continue;
			}
			Entity liveEntity = level.getEntity(arrowId);
			// A removed arrow counts as absent, which makes tickExplosiveState rely on
			// lastPosition or an attached entity.
			AbstractArrow arrow = liveEntity instanceof AbstractArrow found && !found.isRemoved() ? found : null;
			if (state.detonated) {
				this.explosiveArrows.remove(arrowId);
				continue;
			}
			if (!state.armed) {
				if (arrow == null) {
					this.explosiveArrows.remove(arrowId);
				}
				continue;
			}
			this.tickExplosiveState(state, level, arrow);
			// Drops the entry once it has detonated or its fuse time has been reached.
			if (state.detonated || gameTime >= state.detonationTick) {
				this.explosiveArrows.remove(arrowId);
			}
		}
	}

	/**
	 * Null-safe compare of a stored tick with the current game time.
	 */
	private static boolean gameTimeEquals(Long previous, long gameTime) {
		return previous != null && previous.longValue() == gameTime;
	}

	/**
	 * Refreshes the explosion point from the attached entity, shows fuse particles more often as
	 * time runs out, and detonates when the fuse reaches zero. The explosion runs before the arrow
	 * is discarded, so lastPosition is final when damage is dealt.
	 */
	private void tickExplosiveState(ExplosiveArrowState state, ServerLevel level, AbstractArrow arrow) {
		if (state.detonated) {
			return;
		}

		Entity attachedEntity = state.attachedEntity == null ? null : level.getEntity(state.attachedEntity);
		if (attachedEntity != null && !attachedEntity.isRemoved()) {
			state.lastPosition = attachedEntity.position().add(0.0, attachedEntity.getBbHeight() * 0.5, 0.0);
		} else if (state.lastPosition == null) {
			// Without a hit position or entity, the arrow's own position is used, or the world
			// origin if the arrow is also gone.
			state.lastPosition = arrow == null ? Vec3.ZERO : arrow.position();
		}

		long remainingTicks = state.detonationTick - level.getGameTime();
		long visualTick = arrow == null ? level.getGameTime() : arrow.tickCount;
		// Particle interval: every 5 ticks while more than 10 ticks remain, every 2 for 5 to 10,
		// every tick for the last 4; e.g. 15 ticks left shows flames only when the tick count
		// divides by 5.
		int interval = remainingTicks <= 4L ? 1 : remainingTicks <= 10L ? 2 : 5;
		if (remainingTicks > 0L && visualTick % interval == 0L) {
			Vec3 pos = state.lastPosition;
			level.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, remainingTicks <= 4L ? 2 : 1, 0.1, 0.1, 0.1, 0.01);
		}
		// The detonated flag is set before the blast so a re-entrant call cannot explode twice.
		if (remainingTicks <= 0L) {
			state.detonated = true;
			this.detonateExplosiveArrow(state, level);
			if (arrow != null) {
				arrow.discard();
			}
		}
	}

	/**
	 * Deals falloff damage and outward knockback around the blast point, scaled by level. Damage
	 * is owner attack damage × level ratio × (1 − 0.65 × distance/radius) × target factor. E.g.
	 * level 2 with 10 attack damage and a mob 1.25 blocks away in a 2.5 radius gives 10 × 0.45 ×
	 * 0.675 ≈ 3.04, and a player takes half, about 1.52.
	 */
	private void detonateExplosiveArrow(ExplosiveArrowState state, ServerLevel level) {
		Vec3 center = state.lastPosition == null ? Vec3.ZERO : state.lastPosition;
		double radius = switch (state.level) {
			case 1 -> 2.0;
			case 2 -> 2.5;
			default -> 3.0;
		};
		double explosionRatio = switch (state.level) {
			case 1 -> 0.25;
			case 2 -> 0.45;
			default -> 0.65;
		};
		double knockback = switch (state.level) {
			case 1 -> 0.25;
			case 2 -> 0.35;
			default -> 0.45;
		};
		Entity owner = level.getEntity(state.owner);
		// The box is only a broad search; the distance check below keeps a sphere around the
		// centre.
		AABB area = new AABB(center, center).inflate(radius);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
			candidate.isAlive() && !candidate.isSpectator() && candidate != owner
		)) {
			double distance = target.getBoundingBox().getCenter().distanceTo(center);
			if (distance > radius) {
				continue;
			}
			double factor = 1.0 - 0.65 * Mth.clamp(distance / radius, 0.0, 1.0);
			// Players take half explosion damage; tagged bosses take a further 0.65.
			double targetFactor = target instanceof Player ? 0.5 : 1.0;
			if (target.entityTags().contains(EXPLOSIVE_ARROW_BOSS_TAG)) {
				targetFactor *= 0.65;
			}
			// The Float.MAX_VALUE cap keeps a very large attack damage from turning into float
			// infinity.
			float amount = (float) Math.min(state.attackDamage * explosionRatio * factor * targetFactor, Float.MAX_VALUE);
			if (amount > 0.0F) {
				// With the owner offline or in another level, the damage has no attacker.
				DamageSource source = owner == null
					? level.damageSources().source(EXPLOSIVE_ARROW_DAMAGE_TYPE)
					: level.damageSources().source(EXPLOSIVE_ARROW_DAMAGE_TYPE, owner);
				target.hurtServer(level, source, amount);
			}
			Vec3 delta = target.getBoundingBox().getCenter().subtract(center);
			Vec3 horizontalDelta = new Vec3(delta.x, 0.0, delta.z);
			// A target standing right at the centre has no horizontal push direction, so it is
			// pushed away from the owner instead.
			if (horizontalDelta.lengthSqr() < 1.0E-6 && owner != null) {
				horizontalDelta = target.position().subtract(owner.position());
				horizontalDelta = new Vec3(horizontalDelta.x, 0.0, horizontalDelta.z);
			}
			if (horizontalDelta.lengthSqr() > 1.0E-6) {
				double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
				// The entity the arrow was stuck in gets half knockback.
				double directFactor = state.attachedEntity != null && state.attachedEntity.equals(target.getUUID()) ? 0.5 : 1.0;
				double strength = knockback * factor * directFactor * (1.0 - resistance);
				Vec3 direction = horizontalDelta.normalize();
				Vec3 motion = target.getDeltaMovement();
				target.setDeltaMovement(
					motion.x + direction.x * strength,
					motion.y + Math.min(0.12, strength * 0.25),
					motion.z + direction.z * strength
				);
				// hurtMarked makes the server send the changed velocity to clients.
				target.hurtMarked = true;
			}
		}

		level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
		level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 8 + state.level * 6, radius * 0.3, radius * 0.25, radius * 0.3, 0.04);
		level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65F, 1.15F);
	}

	/**
	 * Pushes living entities within 2/3/4 blocks of a water impact outward with a small lift,
	 * scaled by one minus knockback resistance, with no damage. The directly hit target is
	 * excluded. An entity straight above or below the impact has no horizontal direction and is
	 * skipped.
	 */
	private void triggerHydroshock(ThrownTrident trident, ServerLevel level, Vec3 impactPoint, LivingEntity directTarget, int hydroshockLevel) {
		double radius = switch (hydroshockLevel) {
			case 1 -> 2.0;
			case 2 -> 3.0;
			default -> 4.0;
		};
		double horizontalStrength = switch (hydroshockLevel) {
			case 1 -> 0.35;
			case 2 -> 0.50;
			default -> 0.65;
		};
		double verticalStrength = switch (hydroshockLevel) {
			case 1 -> 0.08;
			case 2 -> 0.12;
			default -> 0.16;
		};
		AABB shockArea = new AABB(impactPoint, impactPoint).inflate(radius);
		level.getEntitiesOfClass(LivingEntity.class, shockArea, target ->
			target.isAlive() && !target.isSpectator() && target != directTarget
		).forEach(target -> {
			Vec3 delta = target.getBoundingBox().getCenter().subtract(impactPoint);
			double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
			double totalDistance = delta.length();
			// Distance is tested in 3D against the radius, but the push direction uses only the
			// horizontal part.
			if (totalDistance > radius || horizontalDistance < 1.0E-6) {
				return;
			}
			double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
			double factor = 1.0 - resistance;
			Vec3 direction = new Vec3(delta.x / horizontalDistance, 0.0, delta.z / horizontalDistance);
			Vec3 motion = target.getDeltaMovement();
			target.setDeltaMovement(
				motion.x + direction.x * horizontalStrength * factor,
				motion.y + verticalStrength * factor,
				motion.z + direction.z * horizontalStrength * factor
			);
			target.hurtMarked = true;
		});

		int particleCount = switch (hydroshockLevel) {
			case 1 -> 10;
			case 2 -> 17;
			default -> 25;
		};
		level.sendParticles(
			ParticleTypes.SPLASH,
			impactPoint.x,
			impactPoint.y,
			impactPoint.z,
			particleCount,
			radius * 0.35,
			0.2,
			radius * 0.35,
			0.18
		);
		level.sendParticles(
			ParticleTypes.BUBBLE,
			impactPoint.x,
			impactPoint.y,
			impactPoint.z,
			Math.max(4, particleCount / 2),
			radius * 0.25,
			0.2,
			radius * 0.25,
			0.08
		);
		// E.g. level 3 draws 22 splash points on each of two rings, at half and full radius.
		int segments = 10 + hydroshockLevel * 4;
		for (int ring = 1; ring <= 2; ring++) {
			double ringRadius = radius * ring / 2.0;
			for (int i = 0; i < segments; i++) {
				// The outer ring is turned by half a segment so its points sit between those of
				// the inner ring.
				double angle = Math.PI * 2.0 * i / segments + (ring == 2 ? Math.PI / segments : 0.0);
				double x = impactPoint.x + Math.cos(angle) * ringRadius;
				double z = impactPoint.z + Math.sin(angle) * ringRadius;
				level.sendParticles(ParticleTypes.SPLASH, x, impactPoint.y + 0.08, z, 1, Math.cos(angle) * 0.03, 0.04, Math.sin(angle) * 0.03, 0.02);
			}
		}
		level.playSound(null, trident.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.7F, 0.85F + hydroshockLevel * 0.08F);
	}

	/**
	 * Turns a vector in the x-z plane by angle radians, leaving y alone, then renormalises; e.g.
	 * (1, 0, 0) turned by π/2 becomes (0, 0, 1).
	 */
	private static Vec3 rotateAroundY(Vec3 vector, double angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return new Vec3(vector.x * cos - vector.z * sin, vector.y, vector.x * sin + vector.z * cos).normalize();
	}

	/**
	 * Speeds the arrow up by the velocity multiplier and replaces its base damage with 2.0 ×
	 * damage multiplier ÷ velocity multiplier. Arrow hit damage grows with speed and base damage,
	 * so the product rises by the damage multiplier alone; e.g. at level 3 full charge, base 2.27
	 * at 1.12× speed gives 2.54, 1.27 × 2.0. A stationary arrow is left alone.
	 */
	private static void applyOvercharge(AbstractArrow arrow, OverchargeCharge charge, ServerLevel level) {
		Vec3 velocity = arrow.getDeltaMovement();
		double speed = velocity.length();
		if (speed <= 1.0E-6) {
			return;
		}

		arrow.setBaseDamage(2.0 * charge.damageMultiplier() / charge.velocityMultiplier());
		Vec3 boostedVelocity = velocity.scale(charge.velocityMultiplier());
		arrow.setDeltaMovement(boostedVelocity);
		Vec3 direction = boostedVelocity.normalize();
		Vec3 pos = arrow.position().add(direction.scale(0.15));
		// Particle count follows the speed bonus: 0.12 × 50 = 6 at level 3 full charge, with at
		// least 2 and at most 8.
		int particles = (int) Math.max(2.0, Math.round((charge.velocityMultiplier() - 1.0) * 50.0));
		level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, Math.min(8, particles), 0.08, 0.08, 0.08, 0.02);
	}

	/**
	 * Releases at most one queued arrow per call, and only once the head of the queue is due; the
	 * map entry is removed when the queue empties.
	 */
	private void releaseQueuedShot(Player player) {
		ArrayDeque<QueuedProjectile> queue = this.delayedCrossbowShots.get(player.getUUID());
		if (queue == null || queue.isEmpty()) {
			return;
		}
		QueuedProjectile next = queue.peek();
		if (player.level().getGameTime() < next.dueTick()) {
			return;
		}
		queue.remove();
		player.level().addFreshEntity(next.projectile());
		if (queue.isEmpty()) {
			this.delayedCrossbowShots.remove(player.getUUID());
		}
	}

	/**
	 * Adjusts damage before armor and absorption: the combo multiplier, surge state for trident
	 * hits, the execution bonus for axes, then armor piercing and cluster falloff for crossbow
	 * arrows. It also records mace smash damage for the shock ring on every return path.
	 */
	private void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event.getSource().getDirectEntity() instanceof Player player && event.getEntity() != player) {
			PendingComboAttack pending = this.pendingComboAttacks.get(player.getUUID());
			ComboState state = this.comboStates.get(player.getUUID());
			long gameTime = player.level().getGameTime();
			// Scales only when this tick's pending swing targets this entity and both the pending
			// and stored weapons are the very stack in the main hand.
			if (pending != null && state != null
				&& pending.tick() == gameTime
				&& pending.target().equals(event.getEntity().getUUID())
				&& pending.weapon() == player.getMainHandItem()
				&& state.weapon == player.getMainHandItem()) {
				// E.g. level 3 at stage 2 multiplies the hit by 1.25.
				event.setAmount(event.getAmount() * (float) comboDamageMultiplier(pending.level(), pending.stage()));
			}
		}
		// Refreshes trident state before damage so modifySurgeDamage and the later handlers see
		// current levels.
		if (event.getSource().getDirectEntity() instanceof ThrownTrident trident && trident.level() instanceof ServerLevel level) {
			this.captureTridentState(trident, level);
			this.tickSurge(trident, level);
		}
		// Execution needs a direct player attacker holding an axe, and explosive-arrow damage is
		// excluded.
		if (!event.getSource().is(EXPLOSIVE_ARROW_DAMAGE_TYPE)
			&& event.getSource().getDirectEntity() instanceof Player player
			&& player.getMainHandItem().is(ItemTags.AXES)) {
			int executionLevel = enchantmentLevel(player, player.getMainHandItem(), EXECUTION_ID);
			LivingEntity target = event.getEntity();
			// Threshold counts absorption as health: with 20 max health the bonus applies at 6 or
			// less combined.
			if (executionLevel > 0 && target.getHealth() + target.getAbsorptionAmount() <= target.getMaxHealth() * 0.3F) {
				float executionMultiplier = switch (executionLevel) {
					case 1 -> 1.15F;
					case 2 -> 1.25F;
					default -> 1.35F;
				};
				event.setAmount(event.getAmount() * executionMultiplier);
			}
		}
		// From here on only arrow damage continues; the other paths record mace smash damage and
		// return.
		if (!(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)) {
			if (event.getSource().is(DamageTypes.MACE_SMASH)) {
				OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
			}
			return;
		}
		// Armor piercing and cluster falloff apply only to arrows fired from a crossbow and only
		// on the server.
		if (!(arrow.getWeaponItem().getItem() instanceof CrossbowItem) || !(event.getEntity().level() instanceof ServerLevel)) {
			if (event.getSource().is(DamageTypes.MACE_SMASH)) {
				OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
			}
			return;
		}
		if (!(arrow.getOwner() instanceof LivingEntity owner)) {
			if (event.getSource().is(DamageTypes.MACE_SMASH)) {
				OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
			}
			return;
		}
		int armorPiercingLevel = enchantmentLevel(owner, arrow.getWeaponItem(), ARMOR_PIERCING_ID);
		if (armorPiercingLevel > 0) {
			float baseDamage = event.getAmount();
			float armorValue = event.getEntity().getArmorValue();
			float armorToughness = (float) event.getEntity().getAttributeValue(Attributes.ARMOR_TOUGHNESS);
			// Compares damage after full armor with damage after reduced armor and scales the
			// pre-armor amount by their ratio; e.g. if full armor leaves 4 of 10 and reduced armor
			// would leave 5.6, the amount becomes 10 × 5.6 / 4 = 14 before vanilla armor is
			// applied.
			float shelteredDamage = CombatRules.getDamageAfterAbsorb(event.getEntity(), baseDamage, event.getSource(), armorValue, armorToughness);
			// Each level removes 10% of armor: level 3 treats 20 armor as 14.
			float reducedArmor = armorValue * (1.0F - armorPiercingLevel * 0.10F);
			float pierceDamage = CombatRules.getDamageAfterAbsorb(event.getEntity(), baseDamage, event.getSource(), reducedArmor, armorToughness);
			// Zero sheltered damage would divide by zero, so no rescale happens then.
			if (shelteredDamage > 0.0F && pierceDamage > shelteredDamage) {
				event.setAmount(baseDamage * pierceDamage / shelteredDamage);
			}
		}
		int clusterLevel = enchantmentLevel(owner, arrow.getWeaponItem(), CLUSTER_ID);
		int expansionLevel = enchantmentLevel(owner, arrow.getWeaponItem(), EXPANSION_ID);
		if (clusterLevel > 0 || expansionLevel > 0) {
			// Clear hurt time so following volley hits are processed.
			event.getEntity().invulnerableTime = 0;
			// hurtTime is cleared along with invulnerableTime so volley arrows landing in quick
			// succession are not ignored.
			event.getEntity().hurtTime = 0;
		}
		// Cluster falloff per target within one volley: the first hit deals 100%, the second 80%,
		// the third 65%, later ones 50%.
		if (clusterLevel > 0) {
			// Arrows without a volley id, for example from a crossbow enchanted after loading,
			// skip the falloff.
			String volleyId = persistentData(arrow).getStringOr(CLUSTER_VOLLEY_KEY, "");
			if (!volleyId.isEmpty()) {
				try {
					UUID volleyUuid = UUID.fromString(volleyId);
					Map<UUID, Integer> hits = this.clusterVolleyHits.computeIfAbsent(volleyUuid, ignored -> new HashMap<>());
					int previousHits = hits.getOrDefault(event.getEntity().getUUID(), 0);
					float multiplier = switch (previousHits) {
						case 0 -> 1.0F;
						case 1 -> 0.80F;
						case 2 -> 0.65F;
						default -> 0.50F;
					};
					event.setAmount(event.getAmount() * multiplier);
					// The count goes up after scaling, so the current hit uses the falloff for the
					// hits before it.
					hits.put(event.getEntity().getUUID(), previousHits + 1);
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		// Mace smash damage is recorded last so the shock ring base reflects the other changes
		// made above.
		if (event.getSource().is(DamageTypes.MACE_SMASH)) {
			OatzMod.captureShockRingBaseDamage(event.getSource().getDirectEntity(), event.getEntity(), event.getSource(), event.getAmount());
		}
	}

    /**
     * Blocks an anvil result that carries a mod enchantment the output item cannot use; enchanted
     * books are exempt so they can hold any of them.
     */
    private void onAnvilUpdate(final AnvilUpdateEvent event) {
        ItemStack output = event.getOutput();
        if (output.isEmpty() || output.is(Items.ENCHANTED_BOOK)) {
            return;
        }
        Registry<Enchantment> enchantments = event.getPlayer().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (Identifier id : OATZ_ENCHANTMENT_IDS) {
            Holder<Enchantment> holder = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
            // getEnchantmentsForCrafting reads stored enchantments as well as applied ones, so
            // both are checked.
            if (EnchantmentHelper.getEnchantmentsForCrafting(output).getLevel(holder) > 0 && !isValidEnchantmentItem(output, id)) {
                event.setOutput(ItemStack.EMPTY);
                event.setXpCost(0);
                event.setMaterialCost(0);
                event.setCanceled(true);
                break;
            }
        }
    }

    /**
     * Strips any mod enchantment the enchanting table put on an item it is not valid for; setting
     * a level of 0 removes it.
     */
    private void onPlayerEnchantItem(final PlayerEnchantItemEvent event) {
        ItemStack item = event.getEnchantedItem();
        if (item.isEmpty() || item.is(Items.ENCHANTED_BOOK)) {
            return;
        }
        Registry<Enchantment> enchantments = event.getEntity().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        EnchantmentHelper.updateEnchantments(item, mutable -> {
            for (Identifier id : OATZ_ENCHANTMENT_IDS) {
                Holder<Enchantment> holder = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
                if (mutable.getLevel(holder) > 0 && !isValidEnchantmentItem(item, id)) {
                    mutable.set(holder, 0);
                }
            }
        });
    }

    /**
     * Refining: when a player breaks a refinable ore with a refining pickaxe and no Silk Touch,
     * each drop that has a smelting recipe is replaced by the smelted result, followed by flame,
     * smoke and a crackle.
     */
    private void onBlockDrops(final BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof Player player) || !event.getState().is(REFINABLE_ORES) || enchantmentLevel(player, event.getTool(), REFINING_ID) <= 0) {
            return;
        }

        // Silk Touch wins, so ore blocks drop as themselves.
        Holder<Enchantment> silkTouch = event.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        if (EnchantmentHelper.getItemEnchantmentLevel(silkTouch, event.getTool()) > 0) {
            return;
        }

        boolean converted = false;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack input = drop.getItem();
            if (input.isEmpty()) {
                continue;
            }

            // The recipe is looked up per drop stack, so drops without a smelting recipe pass
            // through unchanged.
            SmeltingRecipe recipe = event.getLevel()
                    .recipeAccess()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), event.getLevel())
                    .map(RecipeHolder::value)
                    .orElse(null);
            if (recipe == null) {
                continue;
            }

            ItemStack result = recipe.assemble(new SingleRecipeInput(input));
            if (result.isEmpty()) {
                continue;
            }

            // One result per input item: 3 raw iron with a 1-item result give 3 ingots; a
            // zero-count result is treated as 1.
            int outputCount = Math.max(1, result.getCount()) * input.getCount();
            drop.setItem(result.copyWithCount(outputCount));
            converted = true;
        }

        if (converted) {
            ServerLevel level = event.getLevel();
            BlockPos pos = event.getPos();
            level.sendParticles(
                    ParticleTypes.FLAME,
                    pos.getX() + 0.5,
                    pos.getY() + 0.65,
                    pos.getZ() + 0.5,
                    4,
                    0.20,
                    0.20,
                    0.20,
                    0.015
            );
            level.sendParticles(
                    ParticleTypes.SMOKE,
                    pos.getX() + 0.5,
                    pos.getY() + 0.70,
                    pos.getZ() + 0.5,
                    2,
                    0.15,
                    0.15,
                    0.15,
                    0.01
            );
            level.playSound(
                    null,
                    pos,
                    SoundEvents.FURNACE_FIRE_CRACKLE,
                    SoundSource.BLOCKS,
                    0.35F,
                    1.20F
            );
        }
    }

    /**
     * Replaces fishing loot. A flying-hook rod drops nothing. An air force rod yields one random
     * item from a rarity pool built from the item registry.
     */
    private void onItemFished(final ItemFishedEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        // The main hand is checked first, then the offhand.
        ItemStack rod = player.getMainHandItem().is(Items.FISHING_ROD) ? player.getMainHandItem() : player.getOffhandItem();
        if (!rod.is(Items.FISHING_ROD)) {
            return;
        }
        // A flying hook rod is for pulling, so its catch is discarded.
        if (enchantmentLevel(player, rod, FLYING_HOOK_ID) > 0) {
            event.getDrops().clear();
            return;
        }
        Holder<Enchantment> airForce = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, AIR_FORCE_ID));
        if (EnchantmentHelper.getItemEnchantmentLevel(airForce, rod) <= 0) {
            return;
        }

        // Pools are rebuilt on every air force catch by walking the whole item registry and
        // grouping items by their stack rarity.
        Map<Rarity, List<ItemStack>> pools = new EnumMap<>(Rarity.class);
        for (Rarity rarity : Rarity.values()) {
            pools.put(rarity, new ArrayList<>());
        }
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack candidate = new ItemStack(item, 1);
            if (item == Items.AIR
                    || item == Items.COD
                    || item == Items.SALMON
                    || item == Items.TROPICAL_FISH
                    || item == Items.PUFFERFISH
                    || candidate.is(AIR_FORCE_FISH)
                    || candidate.is(AIR_FORCE_UNOBTAINABLE)
                    || candidate.is(AIR_FORCE_ADMIN_BLACKLIST)
                    || candidate.is(AIR_FORCE_BLACKLIST)
                    || isAirForceBuiltInBlacklist(item)
                    || candidate.isEmpty()) {
                continue;
            }
            pools.get(candidate.getRarity()).add(candidate);
        }

        int luckLevel = EnchantmentHelper.getItemEnchantmentLevel(
                player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LUCK_OF_THE_SEA),
                rod
        );
        // Luck of the Sea raises the odds of better rarity pools.
        List<ItemStack> candidates = airForcePoolForRoll(pools, luckLevel, player.getRandom().nextDouble());
        // airForcePoolForRoll falls back only to rare, uncommon and common, so this second
        // fallback takes over when only epic items qualify.
        if (candidates.isEmpty()) {
            candidates = pools.values().stream().flatMap(List::stream).toList();
            if (candidates.isEmpty()) {
                return;
            }
        }
        // Each item in the chosen pool is equally likely.
        ItemStack selected = candidates.get(player.getRandom().nextInt(candidates.size()));
        event.getDrops().clear();
        event.getDrops().add(selected);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(), 4, 0.3, 0.4, 0.3, 0.02);
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.35F, selected.getRarity() == Rarity.EPIC ? 1.4F : selected.getRarity() == Rarity.RARE ? 1.15F : 1.0F);
        }
    }

    /**
     * Maps a 0..1 roll to a rarity with cumulative thresholds: at luck 0, below 0.01 is epic,
     * below 0.06 rare, below 0.18 uncommon, else common; at luck 3 the cuts are 0.04, 0.15 and
     * 0.33. An empty pool falls back to rare, uncommon, then common.
     */
    private static List<ItemStack> airForcePoolForRoll(Map<Rarity, List<ItemStack>> pools, int luckLevel, double roll) {
        int level = Mth.clamp(luckLevel, 0, 3);
        // Luck above 3 uses the level 3 odds because of the clamp.
        double epic = level == 0 ? 0.010 : level == 1 ? 0.015 : level == 2 ? 0.025 : 0.040;
        double rare = level == 0 ? 0.050 : level == 1 ? 0.065 : level == 2 ? 0.085 : 0.110;
        double uncommon = level == 0 ? 0.120 : level == 1 ? 0.140 : level == 2 ? 0.160 : 0.180;
        Rarity selected = roll < epic ? Rarity.EPIC
                : roll < epic + rare ? Rarity.RARE
                : roll < epic + rare + uncommon ? Rarity.UNCOMMON
                : Rarity.COMMON;
        for (Rarity fallback : new Rarity[]{selected, Rarity.RARE, Rarity.UNCOMMON, Rarity.COMMON}) {
            List<ItemStack> pool = pools.get(fallback);
            if (pool != null && !pool.isEmpty()) {
                return pool;
            }
        }
        return List.of();
    }

    /**
     * Items kept out of the catch pool in addition to the tags.
     */
    private static boolean isAirForceBuiltInBlacklist(Item item) {
        return item == Items.BEDROCK
                || item == Items.BARRIER
                || item == Items.COMMAND_BLOCK
                || item == Items.CHAIN_COMMAND_BLOCK
                || item == Items.REPEATING_COMMAND_BLOCK
                || item == Items.COMMAND_BLOCK_MINECART
                || item == Items.STRUCTURE_BLOCK
                || item == Items.STRUCTURE_VOID
                || item == Items.JIGSAW
                || item == Items.DEBUG_STICK
                || item == Items.LIGHT
                || item == Items.END_PORTAL_FRAME
                || item == Items.REINFORCED_DEEPSLATE;
    }

    /**
     * Using a flying hook rod while its hook is out starts the pull toward the anchor instead of
     * reeling in, and the event is cancelled so the bridge returns FAIL.
     */
    private void onRightClickItem(final PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer player) || !event.getItemStack().is(Items.FISHING_ROD)) {
            return;
        }
        int level = enchantmentLevel(player, event.getItemStack(), FLYING_HOOK_ID);
        if (level <= 0) {
            return;
        }
        FlyingHookState state = flyingHooks.get(player.getUUID());
        if (state == null || !state.dimension.equals(player.level().dimension())) {
            return;
        }

        // A missing hook drops the state, and the normal rod use goes ahead.
        Entity entity = player.level() instanceof ServerLevel serverLevel ? serverLevel.getEntity(state.hook) : null;
        if (!(entity instanceof FishingHook hook) || !hook.isAlive()) {
            flyingHooks.remove(player.getUUID());
            return;
        }

        // While the hook is still airborne with nothing hooked there is no anchor, so the event is
        // not cancelled and the rod behaves as usual.
        Vec3 anchor = resolveFishingAnchor(hook, state);
        if (anchor == null) {
            return;
        }
        state.anchor = anchor;
        state.pulling = true;
        // Fall distance is cleared at the start of the pull and again on each pull tick.
        player.fallDistance = 0.0;
        player.level().playSound(null, player.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 0.75F, 1.2F);
        if (player.level() instanceof ServerLevel levelWorld) {
            levelWorld.sendParticles(ParticleTypes.CLOUD, anchor.x, anchor.y, anchor.z, 4 + level, 0.25, 0.25, 0.25, 0.03);
        }
        event.setCanceled(true);
    }

    /**
     * While pulling, sets the player's velocity straight at the anchor each tick at a speed set by
     * level. The pull ends and the hook is discarded on arrival within 1.5 blocks, after 60 ticks,
     * after 10 ticks without closing in, or when the player is beyond the level's reach plus 2.
     */
    private void tickFlyingHook(final Player player) {
        UUID id = player.getUUID();
        FlyingHookState state = flyingHooks.get(id);
        if (state == null) {
            return;
        }
        // Death, leaving the server level, or changing dimension cancels the hook.
        if (!(player.level() instanceof ServerLevel level) || player.isDeadOrDying() || !state.dimension.equals(player.level().dimension())) {
            flyingHooks.remove(id);
            return;
        }
        Entity entity = level.getEntity(state.hook);
        if (!(entity instanceof FishingHook hook) || !hook.isAlive()) {
            flyingHooks.remove(id);
            return;
        }
        // Either hand holding a flying hook rod keeps the state alive.
        int levelValue = enchantmentLevel(player, player.getMainHandItem(), FLYING_HOOK_ID);
        if (levelValue <= 0 && enchantmentLevel(player, player.getOffhandItem(), FLYING_HOOK_ID) <= 0) {
            flyingHooks.remove(id);
            return;
        }
        if (!state.pulling) {
            return;
        }

        // A lost anchor mid-pull ends it and removes the hook.
        Vec3 anchor = resolveFishingAnchor(hook, state);
        if (anchor == null) {
            flyingHooks.remove(id);
            hook.discard();
            return;
        }
        state.anchor = anchor;

        // Reach by level is 24 to 48 blocks; e.g. level 1 stops beyond 26.
        double distance = player.position().distanceTo(anchor);
        int maxDistance = switch (state.level) {
            case 1 -> 24;
            case 2 -> 30;
            case 3 -> 36;
            case 4 -> 42;
            default -> 48;
        };
        if (distance > maxDistance + 2.0) {
            flyingHooks.remove(id);
            hook.discard();
            return;
        }
        // Closing less than 0.1 blocks in a tick counts as stuck; 10 such ticks in a row end the
        // pull.
        if (!Double.isNaN(state.lastDistance) && state.lastDistance - distance < 0.1) {
            state.stuckTicks++;
        } else {
            state.stuckTicks = 0;
        }
        state.lastDistance = distance;
        // ticks is increased only when the distance check fails, because of the short-circuit.
        if (distance <= 1.5 || ++state.ticks >= 60 || state.stuckTicks >= 10) {
            flyingHooks.remove(id);
            hook.discard();
            return;
        }

        Vec3 direction = anchor.subtract(player.position());
        if (direction.lengthSqr() < 1.0E-6) {
            flyingHooks.remove(id);
            hook.discard();
            return;
        }
        // E.g. level 1 moves 0.55 blocks a tick, so a 20-block pull takes about 34 ticks.
        Vec3 velocity = direction.normalize().scale(flyingHookPullSpeed(state.level));
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        player.fallDistance = 0.0;
        if (state.ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.5, player.getZ(), 1 + state.level / 2, 0.12, 0.12, 0.12, 0.01);
        }
    }

    /**
     * Pull speed in blocks per tick, rising 0.1 per level from 0.55.
     */
    private static double flyingHookPullSpeed(final int level) {
        return switch (level) {
            case 1 -> 0.55;
            case 2 -> 0.65;
            case 3 -> 0.75;
            case 4 -> 0.85;
            default -> 0.95;
        };
    }

	/**
	 * Rebound: on the return leg of a Loyalty trident thrown by a player, damages living entities
	 * in its swept path, nearest first, until reboundLevel distinct entities have been hit this
	 * throw. Damage is the enchantment-modified 8.0 trident damage times 0.30/0.45/0.60; e.g. at
	 * level 2 an unmodified 8 becomes 3.6.
	 */
	private void tickRebound(ThrownTrident trident, LivingEntity shooter, SurgeState state, ServerLevel level) {
		if (state.reboundLevel <= 0 || !(shooter instanceof Player)) {
			return;
		}
		// Without Loyalty the trident never returns, so rebound has nothing to act on.
		if (EnchantmentHelper.getItemEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOYALTY), tridentItemStack(trident)) <= 0) {
			return;
		}
		Vec3 motion = trident.getDeltaMovement();
		if (motion.lengthSqr() < 1.0E-6) {
			return;
		}
		// The search box covers the trident's movement this tick, slightly enlarged.
		AABB path = trident.getBoundingBox().expandTowards(motion).inflate(0.35);
		int maxHits = state.reboundLevel;
		if (state.returnHitEntities.size() >= maxHits) {
			return;
		}
		// Sorts by distance and takes only as many as the hits still allowed.
		level.getEntitiesOfClass(LivingEntity.class, path, target -> target != shooter && target.isAlive() && !target.isSpectator() && !state.returnHitEntities.contains(target.getUUID())).stream().sorted(Comparator.comparingDouble(target -> target.distanceToSqr(trident))).limit(maxHits - state.returnHitEntities.size()).forEach(target -> {
			DamageSource source = level.damageSources().trident(trident, shooter);
				float normalDamage = EnchantmentHelper.modifyDamage(level, tridentItemStack(trident), target, source, 8.0F);
				float returnMultiplier = switch (state.reboundLevel) {
					case 1 -> 0.30F;
					case 2 -> 0.45F;
					default -> 0.60F;
				};
				// Only hits that land count toward the cap, so blocked or immune targets do not
				// use up rebound charges.
				if (target.hurtServer(level, source, normalDamage * returnMultiplier)) {
				state.returnHitEntities.add(target.getUUID());
				level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 4 + state.reboundLevel * 3, 0.2, 0.3, 0.2, 0.08);
				level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 2 + state.reboundLevel, 0.15, 0.2, 0.15, 0.02);
				level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.45F, 1.15F);
			}
		});
	}

	/**
	 * Heals the player 2%, 2.5% or 3% of max health once every 20 ticks until the field expires;
	 * the stored centre is not consulted here, so healing follows the player.
	 */
	private void tickHolyField(ServerPlayer player, ServerLevel level) {
		HolyField field = holyFields.get(player.getUUID());
		if (field == null) {
			return;
		}
		long now = level.getGameTime();
		if (now >= field.expiresAt()) {
			holyFields.remove(player.getUUID());
			return;
		}
		if (now >= field.nextHealAt()) {
			// The record is immutable, so the next heal time is stored by replacing it.
			holyFields.put(player.getUUID(), new HolyField(field.center(), field.expiresAt(), now + 20L, field.level()));
			double healPercent = switch (field.level()) {
				case 1 -> 0.020;
				case 2 -> 0.025;
				default -> 0.030;
			};
			player.heal((float)(player.getMaxHealth() * healPercent));
			level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0, player.getZ(), 3, 0.35, 0.55, 0.35, 0.0);
			level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.8, player.getZ(), 2, 0.25, 0.4, 0.25, 0.01);
		}
	}

	/**
	 * Returns 0 for items the enchantment does not belong on, even if the stack carries it; throws
	 * if the id is missing from the enchantment registry.
	 */
	private static int enchantmentLevel(LivingEntity livingEntity, ItemStack stack, Identifier id) {
		if (!isValidEnchantmentItem(stack, id)) {
			return 0;
		}
		Holder<Enchantment> holder = livingEntity.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
		return EnchantmentHelper.getItemEnchantmentLevel(holder, stack);
	}

	/**
	 * The single item-compatibility table used by the level lookups, the anvil and the enchanting
	 * table; empty stacks and unknown ids return false.
	 */
	private static boolean isValidEnchantmentItem(ItemStack stack, Identifier id) {
		if (stack.isEmpty()) {
			return false;
		}
		if (id.equals(SHIELD_BASH_ID)) return stack.is(Items.SHIELD);
		if (id.equals(DEFLECT_ID)) return stack.is(Items.SHIELD);
		if (id.equals(EXPANSION_ID) || id.equals(CLUSTER_ID) || id.equals(ARMOR_PIERCING_ID)) return stack.getItem() instanceof CrossbowItem;
		if (id.equals(BLEEDING_ID)) return stack.is(ItemTags.SPEARS);
		if (id.equals(FROSTBITE_ID)) return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.SPEARS);
		if (id.equals(LONG_EDGE_ID)) return stack.is(ItemTags.SPEARS);
		if (id.equals(SURGE_ID)) return stack.is(Items.TRIDENT);
		if (id.equals(TETHER_ID) || id.equals(REBOUND_ID) || id.equals(HYDROSHOCK_ID)) return stack.is(Items.TRIDENT);
		if (id.equals(OVERCHARGE_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(COMBO_STRIKE_ID)) return stack.is(ItemTags.SWORDS);
		if (id.equals(EXPLOSIVE_ARROW_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(ARROW_RAIN_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(TRACKING_ID)) return stack.getItem() instanceof BowItem;
		if (id.equals(BATTLE_MOMENTUM_ID)) return isBattleMomentumWeapon(stack);
		if (id.equals(FORCED_MARCH_ID)) return isFootEquipment(stack);
		if (id.equals(CLARITY_ID)) return stack.is(ItemTags.HEAD_ARMOR);
		if (id.equals(EXECUTION_ID)) return stack.is(ItemTags.AXES);
		if (id.equals(REFINING_ID)) return stack.is(ItemTags.PICKAXES);
		if (id.equals(FOUNDATION_ID)) return stack.is(ItemTags.LEG_ARMOR);
		if (id.equals(AIR_FORCE_ID)) return stack.is(Items.FISHING_ROD);
		if (id.equals(FLYING_HOOK_ID)) return stack.is(Items.FISHING_ROD);
		if (id.equals(DOUBLE_JUMP_ID)) return isFootEquipment(stack);
		if (id.equals(FALLING_STAR_ID)) return stack.is(Items.MACE);
		if (id.equals(SHOCK_RING_ID)) return stack.is(Items.MACE);
		if (id.equals(SHIELD_ID) || id.equals(HOLY_LIGHT_ID)) return isChestEquipment(stack);
		if (id.equals(SWORD_AURA_ID)) return stack.is(ItemTags.SWORDS);
		return false;
	}

	/**
	 * Battle momentum accepts melee-enchantable items plus spears, axes, tridents and maces.
	 */
	private static boolean isBattleMomentumWeapon(ItemStack stack) {
		return stack.is(ItemTags.MELEE_WEAPON_ENCHANTABLE) || stack.is(ItemTags.SPEARS) || stack.is(ItemTags.AXES) || stack.is(Items.TRIDENT) || stack.is(Items.MACE);
	}

	/**
	 * Each tick a clarity helmet is worn, darkness, blindness and nausea are removed;
	 * clarityActive only records who currently has the helmet on.
	 */
	private void tickClarity(Player player) {
		UUID id = player.getUUID();
		int level = enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.HEAD), CLARITY_ID);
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
	 * Counts chest armor by tag, or any item whose equippable component targets the chest slot.
	 */
	private static boolean isChestEquipment(ItemStack stack) {
		if (stack.is(ItemTags.CHEST_ARMOR)) {
			return true;
		}
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		return equippable != null && equippable.slot() == EquipmentSlot.CHEST;
	}

	/**
	 * Same test as chest equipment, for the feet slot.
	 */
	private static boolean isFootEquipment(ItemStack stack) {
		if (stack.is(ItemTags.FOOT_ARMOR)) {
			return true;
		}
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		return equippable != null && equippable.slot() == EquipmentSlot.FEET;
	}

	/**
	 * Runs inside each player's tick and looks the entity up in every server level. It keeps an
	 * entry while the entity is alive and not yet due; otherwise it removes the modifier when the
	 * entity is found and drops the entry. An entity that cannot be found is dropped without its
	 * modifier being removed.
	 */
	private void tickSlowModifier(Level level) {
		slowedTargets.entrySet().removeIf(entry -> {
			Entity entity = null;
			if (level instanceof ServerLevel serverLevel) {
				for (ServerLevel each : serverLevel.getServer().getAllLevels()) {
					entity = entity == null ? each.getEntity(entry.getKey()) : entity;
				}
			}
			// Expiry is compared with the calling player's level time.
			if (entity instanceof LivingEntity && level.getGameTime() < entry.getValue()) {
				return false;
			}
			if (entity instanceof LivingEntity livingEntity && livingEntity.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
				livingEntity.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SLOW_MODIFIER_ID);
			}
			return true;
		});
	}

	/**
	 * Shield bash from ShieldBashPayload. It hits living entities in a 2-block cone ahead for 1.5%
	 * of their max health, slows them 25% for 10 ticks, and pushes them 1 block, or 2 to 3 when
	 * sprinting. The 50-tick cooldown starts whether or not anything was hit, and the shield loses
	 * 2 durability only on a hit.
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
		// Looking straight up or down leaves no horizontal direction; the bash then does nothing
		// and no cooldown starts.
		if (horizontalDirection.lengthSqr() < 1.0E-6) {
			return;
		}
		Vec3 bashDirection = horizontalDirection.normalize();

		// Client levels returned above, so this is the server level.
		ServerLevel serverLevel = (ServerLevel) level;
		serverLevel.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1.0F, 1.15F);
		serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, origin.x + bashDirection.x * 0.8, origin.y, origin.z + bashDirection.z * 0.8, 6, 0.55, 0.45, 0.55, 0.0);
		serverLevel.sendParticles(ParticleTypes.CRIT, origin.x + bashDirection.x * 0.9, origin.y, origin.z + bashDirection.z * 0.9, 20, 0.75, 0.5, 0.75, 0.15);

		// The box covers the reach with width margin; inBashArea then keeps the cone.
		AABB searchBox = player.getBoundingBox().expandTowards(bashDirection.scale(RANGE)).inflate(HALF_WIDTH, HALF_WIDTH, HALF_WIDTH);
		List<LivingEntity> targets = level.getEntities(player, searchBox, entity -> entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator() && inBashArea(origin, bashDirection, living)).stream().map(LivingEntity.class::cast).toList();

		// A miss still starts the full cooldown.
		if (targets.isEmpty()) {
			cooldowns.put(player.getUUID(), BASH_COOLDOWN_TICKS);
			return;
		}

		boolean hit = false;
		for (LivingEntity target : targets) {
			hit = true;
			// E.g. a 20-health mob takes 0.3 damage; percentMaxHealthDamage caps the percent at
			// 8%.
			target.hurt(level.damageSources().playerAttack(player), percentMaxHealthDamage(target, 0.015));
			applySlow(target);
			double knockback = player.isSprinting() ? 2.0 + player.getRandom().nextDouble() : 1.0;
			Vec3 push = bashDirection.scale(knockback);
			// Horizontal motion is replaced by the push, and upward motion is at least 0.2 so the
			// target leaves the ground.
			target.setDeltaMovement(push.x, Math.max(0.2, target.getDeltaMovement().y), push.z);
			target.hurtMarked = true;
		}

		if (hit) {
			cooldowns.put(player.getUUID(), BASH_COOLDOWN_TICKS);
			if (!player.isCreative() && shield.isDamageableItem()) {
				shield.hurtAndBreak(2, player, hand);
			}
		}
	}

	/**
	 * Holy light starts when a hurt player with the chest enchantment is at or below 20% max
	 * health and the cooldown has passed. It opens a 300-tick healing field, first healing 20
	 * ticks later, and sets a 7200-tick cooldown (six minutes) stored on the player.
	 */
	private void tryTriggerHolyLight(ServerPlayer player) {
		ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
		int level = enchantmentLevel(player, chest, HOLY_LIGHT_ID);
		if (level <= 0 || player.getHealth() > player.getMaxHealth() * 0.20F) {
			return;
		}
		long now = player.level().getGameTime();
		// A missing key reads as 0, so a first trigger is always allowed.
		long next = persistentData(player).getLongOr(HOLY_LIGHT_NEXT_TRIGGER_KEY, 0L);
		if (now < next) {
			return;
		}
		persistentData(player).putLong(HOLY_LIGHT_NEXT_TRIGGER_KEY, now + 7200L);
		holyFields.put(player.getUUID(), new HolyField(player.position(), now + 300L, now + 20L, level));
		if (player.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 0.8, player.getZ(), 14, 0.55, 0.8, 0.55, 0.03);
			serverLevel.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.55, 0.75, 0.55, 0.01);
			serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.2F);
		}
	}

	/**
	 * True when either hand, or the hand in use, holds a shield with shield bash.
	 */
	public static boolean hasShieldBash(Player player) {
		return findShieldHand(player) != null;
	}

	/**
	 * Prefers the hand currently blocking, then main hand, then offhand.
	 */
	private static InteractionHand findShieldHand(Player player) {
		if (player.isUsingItem() && hasShieldBash(player, player.getUseItem())) {
			return player.getUsedItemHand();
		}
		if (hasShieldBash(player, player.getMainHandItem())) {
			return InteractionHand.MAIN_HAND;
		}
		if (hasShieldBash(player, player.getOffhandItem())) {
			return InteractionHand.OFF_HAND;
		}
		return null;
	}

	/**
	 * Reads the level directly; only shields are accepted.
	 */
	private static boolean hasShieldBash(Player player, ItemStack stack) {
		if (!stack.is(Items.SHIELD)) {
			return false;
		}
		Holder<Enchantment> holder = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, SHIELD_BASH_ID));
		return EnchantmentHelper.getItemEnchantmentLevel(holder, stack) > 0;
	}

	/**
	 * True only for a sword in the main hand with sword aura.
	 */
	public static boolean hasSwordAura(Player player) {
		ItemStack sword = player.getMainHandItem();
		if (!sword.is(ItemTags.SWORDS)) {
			return false;
		}
		Holder<Enchantment> holder = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, SWORD_AURA_ID));
		return EnchantmentHelper.getItemEnchantmentLevel(holder, sword) > 0;
	}

	/**
	 * Adds 0.15, 0.25 or 0.35 knockback resistance for foundation leggings as a flat addition; the
	 * modifier is rebuilt only when the amount or operation differ, and removed when the leggings
	 * lack the enchantment or the player is dying.
	 */
	private void tickFoundation(Player player) {
		AttributeInstance attribute = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (attribute == null) {
			return;
		}
		int level = enchantmentLevel(player, player.getItemBySlot(EquipmentSlot.LEGS), FOUNDATION_ID);
		if (level <= 0 || player.isDeadOrDying()) {
			attribute.removeModifier(FOUNDATION_MODIFIER_ID);
			return;
		}
		double bonus = foundationKnockbackBonus(level);
		AttributeModifier modifier = attribute.getModifier(FOUNDATION_MODIFIER_ID);
		if (modifier != null && modifier.amount() == bonus && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
			return;
		}
		attribute.removeModifier(FOUNDATION_MODIFIER_ID);
		attribute.addTransientModifier(new AttributeModifier(FOUNDATION_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
	}

	private static double foundationKnockbackBonus(int level) {
		return switch (level) {
			case 1 -> 0.15;
			case 2 -> 0.25;
			default -> 0.35;
		};
	}

	private void clearForcedMarch(Player player) {
		forcedMarchStates.remove(player.getUUID());
		removeForcedMarchModifier(player);
	}

	/**
	 * Sprinting ticks needed: 80 at level 1 down to 40 at level 5; the sprint counter stops at 80,
	 * so level 1 is still reachable.
	 */
	private static int forcedMarchRequiredTicks(int level) {
		return switch (level) {
			case 1 -> 80;
			case 2 -> 70;
			case 3 -> 60;
			case 4 -> 50;
			default -> 40;
		};
	}

	/**
	 * Speed bonus as a total multiplier: e.g. level 3 adds 12% movement speed.
	 */
	private static double forcedMarchSpeedBonus(int level) {
		return switch (level) {
			case 1 -> 0.06;
			case 2 -> 0.09;
			case 3 -> 0.12;
			case 4 -> 0.15;
			default -> 0.18;
		};
	}

	/**
	 * For arrows, applies homing and any overcharge still waiting for the shooter. For living
	 * entities, runs the holy field for players and deals bleed damage once every 20 ticks while
	 * the bleeding effect lasts.
	 */
	private void onEntityTick(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof AbstractArrow arrow && arrow.level() instanceof ServerLevel level) {
			tickTracking(arrow, level);
			if (arrow.getOwner() instanceof LivingEntity shooter) {
				// The charge is taken by whichever arrow owned by this shooter is seen first, at
				// join or here.
				OverchargeCharge charge = overchargeCharges.remove(shooter.getUUID());
				if (charge != null) {
					applyOvercharge(arrow, charge, level);
				}
			}
			return;
		}
		if (event.getEntity() instanceof LivingEntity target && target.level() instanceof ServerLevel level) {
			if (target instanceof ServerPlayer player) {
				tickHolyField(player, level);
			}
			// An entity without the effect loses its bleeding bookkeeping, including the stored
			// attacker.
			MobEffectInstance effect = target.getEffect(BLEEDING_EFFECT.holder());
			if (effect == null) {
				bleedingAttackers.remove(target.getUUID());
				bleedingNextDamage.remove(target.getUUID());
				persistentData(target).remove(BLEEDING_ATTACKER_KEY);
				return;
			}
			long now = level.getGameTime();
			// A bleed with no schedule, such as one given another way, deals its first damage 20
			// ticks after it is first seen.
			if (now < bleedingNextDamage.computeIfAbsent(target.getUUID(), id -> now + 20L)) {
				return;
			}
			// If the in-memory attacker is missing, the UUID string stored on the target is
			// parsed; a bad string yields no attacker.
			UUID attackerId = bleedingAttackers.get(target.getUUID());
			if (attackerId == null) {
				// Fall back to the attacker stored on the entity, e.g. after a reload
				String storedAttacker = persistentData(target).getStringOr(BLEEDING_ATTACKER_KEY, "");
				try {
					attackerId = storedAttacker.isEmpty() ? null : UUID.fromString(storedAttacker);
				} catch (IllegalArgumentException ignored) {
					attackerId = null;
				}
				if (attackerId != null) {
					bleedingAttackers.put(target.getUUID(), attackerId);
				}
			}
			// Credit goes only to an online player; otherwise the bleed damage has no attacker.
			Entity attacker = attackerId == null ? null : level.getServer().getPlayerList().getPlayer(attackerId);
			// Amplifier 0, 1 and 2+ deal 0.5%, 0.75% and 1% of max health; e.g. 200 max health at
			// amplifier 1 takes 1.5 per tick of damage.
			double bleedingPercent = switch (effect.getAmplifier()) {
				case 0 -> 0.005;
				case 1 -> 0.0075;
				default -> 0.01;
			};
			float damage = percentMaxHealthDamage(target, bleedingPercent);
			// Marks the target while hurting it so onLivingDamagePost does not refresh bleeding
			// from its own damage; finally clears the mark even if hurt throws.
			bleedingDamage.add(target.getUUID());
			try {
				if (attacker instanceof Player player) {
					target.hurtServer(level, level.damageSources().source(BLEEDING_DAMAGE_TYPE, player), damage);
				} else {
					target.hurtServer(level, level.damageSources().source(BLEEDING_DAMAGE_TYPE), damage);
				}
			} finally {
				bleedingDamage.remove(target.getUUID());
			}
			bleedingNextDamage.put(target.getUUID(), now + 20L);
		}
	}

	/**
	 * Per-tick trident logic. Levels are the larger of the item's enchantments and the values
	 * stored on the entity. Return is detected when physics turn off, after which only rebound
	 * runs. Outbound, surge turns on after 6/5/4 consecutive water ticks by level and stays on
	 * while in water and for 20 ticks after leaving it.
	 */
	private void tickSurge(ThrownTrident trident, ServerLevel level) {
		ItemStack weapon = resolveTridentWeapon(trident);
		if (!(trident.getOwner() instanceof LivingEntity shooter)) {
			surgeStates.remove(trident.getUUID());
			return;
		}
		// Stored levels keep effects working if the item stack no longer carries the enchantments.
		int surgeLevel = Math.max(enchantmentLevel(shooter, weapon, SURGE_ID),
				persistentData(trident).getInt(SURGE_LEVEL_KEY).orElse(0));
		int tetherLevel = Math.max(enchantmentLevel(shooter, weapon, TETHER_ID),
				persistentData(trident).getInt(TETHER_LEVEL_KEY).orElse(0));
		int reboundLevel = Math.max(enchantmentLevel(shooter, weapon, REBOUND_ID),
				persistentData(trident).getInt(REBOUND_LEVEL_KEY).orElse(0));
		int hydroshockLevel = Math.max(enchantmentLevel(shooter, weapon, HYDROSHOCK_ID),
				persistentData(trident).getInt(HYDROSHOCK_LEVEL_KEY).orElse(0));
		SurgeState state = surgeStates.get(trident.getUUID());
		// A plain trident with no state and no levels costs nothing further.
		if (state == null && surgeLevel <= 0 && tetherLevel <= 0 && reboundLevel <= 0 && hydroshockLevel <= 0) {
			return;
		}
		if (trident.isRemoved()) {
			surgeStates.remove(trident.getUUID());
			return;
		}
		UUID id = trident.getUUID();
		// State is created on first need with the levels read this tick.
		state = surgeStates.computeIfAbsent(id, ignored -> new SurgeState(surgeLevel, tetherLevel, reboundLevel, hydroshockLevel));
		Vec3 motion = trident.getDeltaMovement();
		// Only the first non-zero motion sets the launch direction; later motion does not change
		// it.
		if (state.launchDirection.lengthSqr() <= 1.0E-6 && motion.lengthSqr() > 1.0E-6) {
			state.launchDirection = new Vec3(motion.x, 0.0, motion.z).normalize();
		}
		// Restores the active flag from the entity when the state was recreated.
		if (!state.active && persistentData(trident).getBoolean(SURGE_ACTIVE_KEY).orElse(false)) {
			state.active = true;
		}
		// Only positive readings replace stored levels, so a level never drops back to 0 during
		// the throw.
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
		// A trident without physics is returning to its owner
		if (state.outbound && trident.noPhysics) {
			state.outbound = false;
			state.active = false;
			persistentData(trident).putBoolean(SURGE_ACTIVE_KEY, false);
			state.waterFlightTicks = 0;
		}
		// The return leg skips surge and hands off to rebound.
		if (!state.outbound) {
			tickRebound(trident, shooter, state, level);
			return;
		}
		if (state.surgeLevel > 0) {
			long now = level.getGameTime();
			boolean inWater = isTridentInWater(trident, level);
			if (state.active) {
				if (inWater) {
					state.activeUntil = now + SURGE_HOLD_TICKS;
				} else if (now >= state.activeUntil) {
					state.active = false;
					persistentData(trident).putBoolean(SURGE_ACTIVE_KEY, false);
					state.waterFlightTicks = 0;
				}
			} else if (inWater) {
				// Water ticks must be consecutive: leaving water resets the count before
				// activation.
				state.waterFlightTicks++;
				int required = switch (state.surgeLevel) {
					case 1 -> 6;
					case 2 -> 5;
					default -> 4;
				};
				// Activation is also written to the entity so modifySurgeDamage sees it.
				if (state.waterFlightTicks >= required) {
					state.active = true;
					persistentData(trident).putBoolean(SURGE_ACTIVE_KEY, true);
					state.activeUntil = now + SURGE_HOLD_TICKS;
					level.sendParticles(ParticleTypes.SPLASH, trident.getX(), trident.getY(), trident.getZ(),
							4 + state.surgeLevel * 4, 0.25, 0.25, 0.25, 0.12);
					level.playSound(null, trident.blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.45F, 1.1F);
				}
			} else {
				state.waterFlightTicks = 0;
			}
			if (state.active && trident.tickCount % 2 == 0) {
				// Active trail: 1 bubble at levels 1 and 2, 2 at level 3.
				int count = state.surgeLevel == 1 ? 1 : 1 + (state.surgeLevel / 3);
				level.sendParticles(ParticleTypes.BUBBLE, trident.getX(), trident.getY(), trident.getZ(),
						count, 0.12, 0.12, 0.12, 0.03);
			} else if (!state.active && inWater && trident.tickCount % Math.max(2, 6 - state.surgeLevel) == 0) {
				// Charging bubbles every 5, 4 or 3 ticks for levels 1, 2, 3.
				level.sendParticles(ParticleTypes.BUBBLE, trident.getX(), trident.getY(), trident.getZ(),
						state.surgeLevel, 0.1, 0.1, 0.1, 0.02);
			}
		}
	}

	/**
	 * Counts water in the trident's block or directly above or below, so a trident skimming the
	 * surface still counts.
	 */
	private static boolean isTridentInWater(ThrownTrident trident, ServerLevel level) {
		if (trident.isInWater()) {
			return true;
		}
		// Checks three stacked positions when the entity's own water flag is false.
		BlockPos pos = trident.blockPosition();
		return level.getFluidState(pos).is(FluidTags.WATER)
				|| level.getFluidState(pos.below()).is(FluidTags.WATER)
				|| level.getFluidState(pos.above()).is(FluidTags.WATER);
	}

	/**
	 * Reads levels from the trident's item, raises the stored state to at least those, writes them
	 * onto the entity, and sets the launch direction if it has none yet. Levels only ever go up
	 * here.
	 */
	private void captureTridentState(ThrownTrident trident, ServerLevel level) {
		if (!(trident.getOwner() instanceof LivingEntity shooter)) {
			return;
		}
		ItemStack weapon = resolveTridentWeapon(trident);
		int surge = enchantmentLevel(shooter, weapon, SURGE_ID);
		int tether = enchantmentLevel(shooter, weapon, TETHER_ID);
		int rebound = enchantmentLevel(shooter, weapon, REBOUND_ID);
		int hydroshock = enchantmentLevel(shooter, weapon, HYDROSHOCK_ID);
		if (surge <= 0 && tether <= 0 && rebound <= 0 && hydroshock <= 0) {
			return;
		}
		SurgeState state = surgeStates.computeIfAbsent(trident.getUUID(),
				ignored -> new SurgeState(surge, tether, rebound, hydroshock));
		state.surgeLevel = Math.max(state.surgeLevel, surge);
		state.tetherLevel = Math.max(state.tetherLevel, tether);
		state.reboundLevel = Math.max(state.reboundLevel, rebound);
		state.hydroshockLevel = Math.max(state.hydroshockLevel, hydroshock);
		persistentData(trident).putInt(SURGE_LEVEL_KEY, state.surgeLevel);
		persistentData(trident).putInt(TETHER_LEVEL_KEY, state.tetherLevel);
		persistentData(trident).putInt(REBOUND_LEVEL_KEY, state.reboundLevel);
		persistentData(trident).putInt(HYDROSHOCK_LEVEL_KEY, state.hydroshockLevel);
		Vec3 motion = trident.getDeltaMovement();
		if (state.launchDirection.lengthSqr() <= 1.0E-6 && motion.lengthSqr() > 1.0E-6) {
			state.launchDirection = new Vec3(motion.x, 0.0, motion.z).normalize();
		}
	}

	/**
	 * Entry for callers holding the thrown stack; does the same level capture as
	 * captureTridentState but does not touch the launch direction.
	 */
	public static void captureThrownTrident(ThrownTrident trident, ItemStack stack) {
		OatzMod instance = INSTANCE;
		if (instance == null || !(trident.level() instanceof ServerLevel level) || !(trident.getOwner() instanceof LivingEntity owner)) {
			return;
		}
		int surge = enchantmentLevel(owner, stack, SURGE_ID);
		int tether = enchantmentLevel(owner, stack, TETHER_ID);
		int rebound = enchantmentLevel(owner, stack, REBOUND_ID);
		int hydroshock = enchantmentLevel(owner, stack, HYDROSHOCK_ID);
		if (surge <= 0 && tether <= 0 && rebound <= 0 && hydroshock <= 0) {
			return;
		}
		SurgeState state = instance.surgeStates.computeIfAbsent(trident.getUUID(),
				ignored -> new SurgeState(surge, tether, rebound, hydroshock));
		state.surgeLevel = Math.max(state.surgeLevel, surge);
		state.tetherLevel = Math.max(state.tetherLevel, tether);
		state.reboundLevel = Math.max(state.reboundLevel, rebound);
		state.hydroshockLevel = Math.max(state.hydroshockLevel, hydroshock);
		persistentData(trident).putInt(SURGE_LEVEL_KEY, state.surgeLevel);
		persistentData(trident).putInt(TETHER_LEVEL_KEY, state.tetherLevel);
		persistentData(trident).putInt(REBOUND_LEVEL_KEY, state.reboundLevel);
		persistentData(trident).putInt(HYDROSHOCK_LEVEL_KEY, state.hydroshockLevel);
	}

	/**
	 * Entry for an outside per-tick trident hook; runs tickSurge on the server only.
	 */
	public static void tickThrownTrident(ThrownTrident trident) {
		OatzMod instance = INSTANCE;
		if (instance != null && trident.level() instanceof ServerLevel level) {
			instance.tickSurge(trident, level);
		}
	}

	/**
	 * Prefers the pickup stack, then the weapon slot, else an empty stack.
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
	 * Falls back to a trident held by the owner when the entity's own stack is empty or not a
	 * trident.
	 */
	private static ItemStack resolveTridentWeapon(ThrownTrident trident) {
		ItemStack stack = tridentItemStack(trident);
		if (stack != null && !stack.isEmpty() && stack.is(Items.TRIDENT)) {
			return stack;
		}
		if (trident.getOwner() instanceof LivingEntity owner) {
			if (owner.getMainHandItem().is(Items.TRIDENT)) {
				return owner.getMainHandItem();
			}
			if (owner.getOffhandItem().is(Items.TRIDENT)) {
				return owner.getOffhandItem();
			}
		}
		return stack == null ? ItemStack.EMPTY : stack;
	}

	/**
	 * Surge damage bonus: 15%, 25% or 35%.
	 */
	private static float surgeDamageMultiplier(int level) {
		return switch (level) {
			case 1 -> 1.15F;
			case 2 -> 1.25F;
			default -> 1.35F;
		};
	}

	/**
	 * Tether pulls the target toward the shooter horizontally by 0.35/0.50/0.65, with a vertical
	 * part of the height gap ÷ horizontal gap capped at ±0.25, all scaled by one minus knockback
	 * resistance. E.g. a shooter 8 blocks away and 2 higher adds 0.25 upward.
	 */
	private static void applyTether(LivingEntity target, LivingEntity shooter, ServerLevel level, int levelValue) {
		Vec3 offset = shooter.getPosition(1.0F).subtract(target.getPosition(1.0F));
		Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
		double horizontalLength = horizontal.length();
		// Targets directly under or over the shooter get no pull.
		if (horizontalLength < 1.0E-6) {
			return;
		}
		double pullStrength = switch (levelValue) {
			case 1 -> 0.35;
			case 2 -> 0.50;
			default -> 0.65;
		};
		double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
		double scale = 1.0 - resistance;
		Vec3 direction = horizontal.scale(1.0 / horizontalLength);
		// The divisor is at least 1 so very close targets do not get a huge vertical kick.
		double vertical = Mth.clamp(offset.y / Math.max(1.0, horizontalLength), -0.25, 0.25);
		Vec3 current = target.getDeltaMovement();
		target.setDeltaMovement(current.x + direction.x * pullStrength * scale,
				current.y + vertical * scale,
				current.z + direction.z * pullStrength * scale);
		target.hurtMarked = true;
		int particles = switch (levelValue) {
			case 1 -> 5;
			case 2 -> 8;
			default -> 12;
		};
		level.sendParticles(ParticleTypes.DRIPPING_WATER, target.getX(), target.getY() + target.getBbHeight() * 0.5,
				target.getZ(), particles, 0.25, 0.35, 0.25, 0.04);
	}

    /**
     * Runs after damage is applied. It first handles mace smash follow-ups, then trident surge
     * effects and tether, then holy light, then frostbite, combo and momentum, and finally
     * bleeding. The explosive-arrow and shock-ring damage types stop the chain before the
     * hit-based effects.
     */
    private void onLivingDamagePost(LivingDamageEvent.Post event) {
        // Falling star and shock ring trigger only when the smash took health, not just
        // absorption.
        if (event.getHealthDamage() > 0.0F && event.getSource().is(DamageTypes.MACE_SMASH) && event.getSource().getDirectEntity() instanceof Player attacker
                && event.getEntity() instanceof LivingEntity livingTarget) {
            triggerFallingStar(attacker, livingTarget);
            triggerShockRing(attacker, livingTarget);
        }

        if (event.getHealthDamage() > 0.0F && event.getSource().getDirectEntity() instanceof ThrownTrident trident
                && trident.level() instanceof ServerLevel level) {
            // Refreshes levels so a trident whose state was lost still gets surge and tether.
            captureTridentState(trident, level);
            SurgeState state = surgeStates.get(trident.getUUID());
            if (state != null && state.active && state.outbound && state.surgeLevel > 0) {
                level.sendParticles(ParticleTypes.SPLASH, trident.getX(), trident.getY(), trident.getZ(), 4 + state.surgeLevel * 4,
                        0.25D, 0.25D, 0.25D, 0.10D);
                level.playSound(null, trident.blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.55F,
                        1.0F + state.surgeLevel * 0.05F);
            }
            // Tether fires at most once per throw, only outbound, and only while the target is
            // still alive.
            if (state != null && state.outbound && state.tetherLevel > 0 && !state.tetherTriggered) {
                if (event.getEntity().isAlive() && trident.getOwner() instanceof LivingEntity shooter) {
                    state.tetherTriggered = true;
                    applyTether(event.getEntity(), shooter, level, state.tetherLevel);
                    level.playSound(null, event.getEntity().blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS,
                            0.45F, 1.35F);
                }
            }
        }

        // Holy light is checked after damage, while the player is still alive.
        if (event.getEntity() instanceof ServerPlayer player && player.getHealth() > 0.0F) {
            tryTriggerHolyLight(player);
        }

        if (event.getSource().is(EXPLOSIVE_ARROW_DAMAGE_TYPE)) {
            return;
        }
        if (event.getSource().is(SHOCK_RING_DAMAGE_TYPE)) {
            return;
        }
        // These consume their pending swing records whether or not the hit took health; each
        // checks health damage itself.
        applyFrostbite(event);
        recordComboStrikeHit(event);
        recordBattleMomentumHit(event);

        if (event.getHealthDamage() <= 0.0F) {
            return;
        }

        // Bleed damage does not reapply bleeding.
        if (bleedingDamage.contains(event.getEntity().getUUID())) {
            return;
        }

        if (!(event.getSource().getDirectEntity() instanceof Player attacker)) {
            return;
        }

        // Uses the main hand if it holds a spear, otherwise the offhand.
        ItemStack weapon = attacker.getMainHandItem();
        if (!weapon.is(ItemTags.SPEARS)) {
            weapon = attacker.getOffhandItem();
        }
        int bleedingLevel = enchantmentLevel(attacker, weapon, BLEEDING_ID);
        if (bleedingLevel <= 0) {
            return;
        }

        MobEffectInstance existing = event.getEntity().getEffect(BLEEDING_EFFECT.holder());
        // An existing stronger bleed is kept; an equal or weaker one is replaced and its duration
        // refreshed.
        if (existing != null && existing.getAmplifier() > bleedingLevel - 1) {
            return;
        }

        // Durations are 80, 100 and 120 ticks for levels 1 to 3, amplifier level − 1.
        int duration = 60 + (bleedingLevel * 20);
        event.getEntity().addEffect(new MobEffectInstance(BLEEDING_EFFECT.holder(), duration, bleedingLevel - 1,
                false, true, true));

        // First bleed damage lands 20 ticks after the hit, and the attacker is stored on the
        // target as well.
        UUID targetId = event.getEntity().getUUID();
        bleedingAttackers.put(targetId, attacker.getUUID());
        bleedingNextDamage.put(targetId, event.getEntity().level().getGameTime() + 20L);
        persistentData(event.getEntity()).putString(BLEEDING_ATTACKER_KEY, attacker.getUUID().toString());
    }

    /**
     * Consumes the smash record and, for a fall of at least 4 blocks with a falling-star mace,
     * slows attackable living entities within 3/4/5 blocks of the target, players only with PvP
     * on, then starts the particle shower.
     */
    private void triggerFallingStar(Player attacker, LivingEntity primaryTarget) {
        FallingStarAttack attack = fallingStarAttacks.remove(attacker.getUUID());
        // The record is removed first, so a mismatch still uses it up.
        if (attack == null || attack.tick() != attacker.level().getGameTime() || !attack.target().equals(primaryTarget.getUUID())) {
            return;
        }
        if (attack.fallDistance() < 4.0D) {
            return;
        }
        if (!attacker.getMainHandItem().is(Items.MACE)) {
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

        // The box is refined to a sphere by the squared-distance test on feet position.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && !entity.isSpectator() && entity != attacker && attacker.canAttack(entity)
                        && (!(entity instanceof Player) || level.isPvpAllowed())
                        && entity.position().distanceToSqr(center) <= radius * radius)) {
            // Only upgrades: a stronger, or same-strength and longer, slowness is kept.
            MobEffectInstance existing = target.getEffect(MobEffects.SLOWNESS);
            if (existing == null || existing.getAmplifier() < slownessAmplifier
                    || (existing.getAmplifier() == slownessAmplifier && existing.getDuration() < slownessDuration)) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slownessDuration, slownessAmplifier, false, true, true));
            }
        }
        fallingStarVisuals.add(new FallingStarVisual(level.dimension(), center, radius, enchantmentLevel, duration,
                particleCount, attack.fallDistance(), level.getGameTime()));
        level.playSound(null, BlockPos.containing(center), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.45F, 1.20F);
    }

    /**
     * Sends each shower's particles spread over its ticks: the target count after elapsed ticks is
     * ceil((elapsed + 1) × count / duration). E.g. 24 particles over 10 ticks gives totals of 3,
     * 5, 8, ... 24, and a small cloud marks the last tick.
     */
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
            // Showers past their duration, or with a clock that went backwards, are dropped.
            if (elapsed < 0L || elapsed >= visual.duration()) {
                iterator.remove();
                continue;
            }

            int desired = (int) Math.ceil((elapsed + 1.0D) * visual.particleCount() / visual.duration());
            while (visual.emitted < desired) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
                // The square root spreads points evenly over the disc area rather than bunching
                // them at the centre.
                double distance = Math.sqrt(level.getRandom().nextDouble()) * visual.radius();
                double x = visual.center().x + Math.cos(angle) * distance;
                double z = visual.center().z + Math.sin(angle) * distance;
                double y = visual.center().y + 3.0D + level.getRandom().nextDouble() * 3.0D;
                // Fall speed 0.28 rising 0.02 per block fallen beyond 4, up to 0.46; e.g. a
                // 10-block fall gives 0.40.
                double speed = 0.28D + Math.min(0.18D, Math.max(0.0D, visual.fallDistance() - 4.0D) * 0.02D);
                // A count of 0 makes the offsets act as a direction, so each particle is fired
                // straight down at speed.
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

    /**
     * Consumes the smash record and starts a ring when the smash damage was captured, the fall
     * exceeded 1.5 blocks and the attacker still holds a shock ring mace.
     */
    private void triggerShockRing(Player attacker, LivingEntity primaryTarget) {
        ShockRingAttack attack = shockRingAttacks.remove(attacker.getUUID());
        if (attack == null || attack.tick != attacker.level().getGameTime() || !attack.target.equals(primaryTarget.getUUID())) {
            return;
        }
        // Base damage is set only by captureShockRingBaseDamage from the incoming-damage event of
        // the same tick.
        if (attack.baseDamage <= 0.0F) {
            return;
        }
        if (attack.fallDistance <= 1.5D) {
            return;
        }
        if (!attacker.getMainHandItem().is(Items.MACE)) {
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
        level.playSound(null, BlockPos.containing(instance.center), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 0.55F, 0.82F);
    }

    /**
     * Grows each ring by its speed per tick. It strikes entities whose horizontal distance lies in
     * the band swept this tick widened by 0.65, within 1.75 blocks vertically and not blocked by
     * terrain, for the smash damage × the level ratio plus an outward push. A ring is removed at
     * full size or after 9 ticks.
     */
    private void tickShockRingInstances(net.minecraft.server.MinecraftServer server) {
        Iterator<ShockRingInstance> iterator = shockRingInstances.iterator();
        while (iterator.hasNext()) {
            ShockRingInstance instance = iterator.next();
            ServerLevel level = server.getLevel(instance.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }

            // previousRadius keeps the last tick's edge so the swept band between the two radii
            // can be tested.
            instance.previousRadius = instance.currentRadius;
            instance.currentRadius = Math.min(instance.maxRadius, instance.currentRadius + instance.expansionSpeed);

            double thickness = 0.65D;
            double queryRadius = instance.currentRadius + thickness;
            // The box is 2.5 blocks tall either way; the finer vertical check below narrows it to
            // 1.75.
            AABB area = new AABB(instance.center, instance.center).inflate(queryRadius, 2.5D, queryRadius);
            // An offline owner leaves the damage without an attacker and skips the canAttack test.
            Player owner = server.getPlayerList().getPlayer(instance.owner);
            DamageSource source = owner == null
                    ? level.damageSources().source(SHOCK_RING_DAMAGE_TYPE)
                    : level.damageSources().source(SHOCK_RING_DAMAGE_TYPE, owner);
            // E.g. 30 smash damage at level 3 deals 6 per ring hit.
            float damage = (float) Math.min(instance.baseDamage * instance.damageMultiplier, Float.MAX_VALUE);

            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area)) {
                if (!target.isAlive() || target.isSpectator() || target.getUUID().equals(instance.owner)
                        || instance.hitEntityUUIDs.contains(target.getUUID())) {
                    continue;
                }

                // only entities inside the band the ring swept over this tick
                Vec3 offset = target.position().subtract(instance.center);
                double horizontalDistance = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
                // Keeps entities between previous − 0.65 and current + 0.65; the overlap with the
                // last tick is covered by the hit set.
                if (horizontalDistance <= instance.previousRadius - thickness
                        || horizontalDistance > instance.currentRadius + thickness) {
                    continue;
                }

                double verticalDistance = Math.abs(target.getBoundingBox().getCenter().y - instance.center.y);
                if (verticalDistance > 1.75D) {
                    continue;
                }
                // Players skipped for PvP or canAttack are added to the hit set so they are not
                // tested again on later ticks.
                if (target instanceof Player && !level.isPvpAllowed()) {
                    instance.hitEntityUUIDs.add(target.getUUID());
                    continue;
                }
                if (owner != null && !owner.canAttack(target)) {
                    instance.hitEntityUUIDs.add(target.getUUID());
                    continue;
                }
                // Marked hit before the line-of-sight check, so an entity behind cover is not
                // retried when the ring grows.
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
                // Only a block hit nearer than the target centre counts as cover; the 1.0E-4
                // margin ignores hits at the target itself.
                if (obstruction.getType() == HitResult.Type.BLOCK
                        && obstruction.getLocation().distanceToSqr(from) + 1.0E-4D < to.distanceToSqr(from)) {
                    continue;
                }

                boolean damaged = target.hurtServer(level, source, damage);
                // The push only follows damage that landed on a surviving target.
                if (damaged && target.isAlive()) {
                    Vec3 pushDirection = new Vec3(offset.x, 0.0D, offset.z);
                    if (pushDirection.lengthSqr() > 1.0E-6D) {
                        double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
                        double scale = (1.0D - resistance) * instance.knockbackStrength;
                        Vec3 push = pushDirection.normalize().scale(scale);
                        // Push grows with level, 0.30 to 0.60, with a small upward 0.08, both cut
                        // by knockback resistance.
                        target.push(push.x, 0.08D * (1.0D - resistance), push.z);
                        target.hurtMarked = true;
                    }
                }
            }

            // About one particle per 0.6 blocks of circumference, between 6 and 48; e.g. radius 3
            // gives ceil(18.85 / 0.6) = 32.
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
            // The age cap ends rings that have not reached full size within 9 ticks.
            if (instance.currentRadius >= instance.maxRadius || instance.age > 8) {
                iterator.remove();
            }
        }
    }

    /**
     * Falling star radius matches the shock ring's 3/4/5 blocks.
     */
    private static double fallingStarRadius(int level) {
        return switch (level) {
            case 1 -> 3.0D;
            case 2 -> 4.0D;
            default -> 5.0D;
        };
    }

    /**
     * Total shower particles by level, spread over 10 ticks.
     */
    private static int fallingStarParticleCount(int level) {
        return switch (level) {
            case 1 -> 10;
            case 2 -> 16;
            default -> 24;
        };
    }
    
    /**
     * Outside hook after a trident hit: while surge is active and outbound, adds 0.10/0.20/0.30
     * horizontal push along the launch direction, keeping vertical motion.
     */
    public static void applySurgeKnockbackAfterHit(ThrownTrident trident, LivingEntity target) {
        OatzMod instance = INSTANCE;
        if (instance == null) {
            return;
        }
    
        if (!(trident.level() instanceof ServerLevel level)) {
            return;
        }
    
        // Refreshes stored levels before the state is read.
        instance.captureTridentState(trident, level);
    
        SurgeState state = instance.surgeStates.get(trident.getUUID());
        // Inactive surge, the return leg, or no surge level leaves knockback alone.
        if (state == null || !state.active || !state.outbound || state.surgeLevel <= 0) {
            return;
        }
    
        if (!target.isAlive()) {
            return;
        }
    
        // launchDirection is already flat, and is normalised again before scaling.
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
    
    /**
     * Outside hook on trident damage: multiplies the amount by 1.15/1.25/1.35 while surge is
     * active and outbound, otherwise returns it unchanged; e.g. 8 at level 2 becomes 10.
     */
    public static float modifySurgeDamage(ThrownTrident trident, float amount) {
        OatzMod instance = INSTANCE;
        if (instance == null) {
            return amount;
        }
    
        if (!(trident.level() instanceof ServerLevel level)) {
            return amount;
        }
    
        // Zero or negative amounts pass through untouched.
        if (amount <= 0.0F) {
            return amount;
        }
    
        instance.captureTridentState(trident, level);
    
        SurgeState state = instance.surgeStates.get(trident.getUUID());
        if (state == null || !state.outbound || state.surgeLevel <= 0) {
            return amount;
        }
    
        // Picks up activation stored on the entity when the in-memory flag was lost.
        if (!state.active && persistentData(trident).getBoolean(SURGE_ACTIVE_KEY).orElse(false)) {
            state.active = true;
        }
    
        if (!state.active) {
            return amount;
        }
    
        return amount * surgeDamageMultiplier(state.surgeLevel);
    }

    /**
     * Removes only the chest shield's own share of absorption: e.g. 10 absorption with 4 shield
     * remaining keeps 6. It also takes off the limit modifier and the stored keys, and drops the
     * observed value.
     */
    private void clearShield(Player player) {
        CompoundTag data = persistentData(player);
        // Consumption is recorded first so the remaining amount used below is current.
        recordShieldAbsorptionChange(player);
        // The remaining amount falls back to the full amount when no remaining value was stored.
        float ownedShield = (float) data.getDoubleOr(SHIELD_REMAINING_KEY, data.getDoubleOr(SHIELD_AMOUNT_KEY, 0.0));
        boolean owned = data.getBooleanOr(SHIELD_EFFECT_KEY, false);
        // Runs when the shield flag is set or a positive amount is still recorded.
        if (owned || !(ownedShield <= 0.0F)) {
            float preservedAbsorption = Math.max(0.0F, player.getAbsorptionAmount() - Math.max(0.0F, ownedShield));
            MobEffectInstance existingAbsorption = player.getEffect(MobEffects.ABSORPTION);
            player.setAbsorptionAmount(preservedAbsorption);
            // When the shield owned the absorption effect it is removed, and a copy of the old
            // instance is added back only if other absorption remains.
            if (owned && existingAbsorption != null) {
                player.removeEffect(MobEffects.ABSORPTION);
                if (preservedAbsorption > 0.0F) {
                    player.addEffect(new MobEffectInstance(existingAbsorption));
                }
            }
            // The limit modifier goes so the cap returns to its base value.
            if (player.getAttribute(Attributes.MAX_ABSORPTION) != null) {
                player.getAttribute(Attributes.MAX_ABSORPTION).removeModifier(SHIELD_ABSORPTION_LIMIT_ID);
            }
            data.remove(SHIELD_EFFECT_KEY);
            data.remove(SHIELD_AMOUNT_KEY);
            data.remove(SHIELD_REMAINING_KEY);
        }
        shieldObservedAbsorption.remove(player.getUUID());
    }

    /**
     * Counts any drop in absorption since the last observation against the shield's remaining
     * amount; rises are not credited. E.g. observed 6, now 4, remaining 5 gives remaining 3.
     * Without the shield flag nothing is tracked.
     */
    private void recordShieldAbsorptionChange(Player player) {
        CompoundTag data = persistentData(player);
        if (!data.getBooleanOr(SHIELD_EFFECT_KEY, false)) {
            shieldObservedAbsorption.remove(player.getUUID());
            return;
        }
        float current = Math.max(0.0F, player.getAbsorptionAmount());
        // put returns the old observation and stores the new one in one step.
        Float previous = shieldObservedAbsorption.put(player.getUUID(), current);
        if (previous != null && current < previous) {
            float consumed = previous - current;
            float remaining = (float) data.getDoubleOr(SHIELD_REMAINING_KEY, data.getDoubleOr(SHIELD_AMOUNT_KEY, 0.0));
            data.putDouble(SHIELD_REMAINING_KEY, Math.max(0.0F, remaining - consumed));
        }
    }

    /**
     * When an expansion crossbow finishes loading, tops up its charged projectiles with arrows
     * taken from the inventory until there are level + 1, at most 4; it stops early when no arrows
     * remain.
     */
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
        // Level 1 wants 2 projectiles, level 2 wants 3, level 3 and above want 4.
        int wanted = Math.min(4, level + 1);
        while (projectiles.size() < wanted) {
            ItemStack extra = takeArrow(player);
            if (extra.isEmpty()) {
                break;
            }
            projectiles.add(extra);
        }
        // The component is written back and the stack set as the result so the extra arrows stay
        // loaded.
        crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.ofNonEmpty(projectiles));
        event.setResultStack(crossbow);
    }

    /**
     * When a bow release stops, records the draw fraction, ticks held ÷ 20 capped at 1, for arrow
     * rain and tracking. It also stores an overcharge charge for ticks held beyond 20 and shows
     * charge particles.
     */
    private void onUseItemStop(LivingEntityUseItemEvent.Stop event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getItem().getItem() instanceof BowItem)) {
            return;
        }
        int useDuration = event.getItem().getUseDuration(player);
        if (useDuration > 0) {
            // Ticks held = full use duration minus ticks left; holding 25 of 72000 gives a ratio
            // of 1.0.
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
        // Charge ratio counts ticks past a full 20-tick draw: e.g. level 2 held 27 ticks gives
        // 7/15 ≈ 0.47, so damage ×1.079 and speed ×1.037.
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
        // Particles only appear once there is some overcharge; fireworks only at full charge.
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
        // A release with no extra draw leaves no charge, so the entry placed above is removed.
        if (ratio <= 0.0) {
            overchargeCharges.remove(player.getUUID());
        }
        // Resets the charging overlay and stage state once the bow is released.
        clearOverchargeState(player);
    }

    /**
     * Takes one arrow from the first inventory slot holding an arrow item, in slot order, and
     * returns an empty stack when there is none.
     */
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

    /**
     * Sets up each arrow as it joins. Tridents capture their levels. Bow arrows may get explosive
     * state, arrow rain at 90% draw, and tracking at 80% draw. A stored overcharge is applied and
     * ends the method. Crossbow arrows may then queue expansion follow-ups and fan cluster arrows.
     */
    private void onProjectileJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof AbstractArrow arrow) || !(arrow.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (arrow instanceof ThrownTrident trident) {
            captureTridentState(trident, serverLevel);
        }
        // Rain arrows and arrows this code spawned are skipped; removing them from the sets clears
        // the mark as it is used.
        if (persistentData(arrow).getBoolean(PERSISTENT_ARROW_RAIN_PROJECTILE).orElse(false)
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
            // Without a recorded release, for example for a bow shot by a mob, the draw is guessed
            // from speed ÷ 3, so an arrow leaving at speed 3 counts as full draw.
            double drawRatio = recordedDrawRatio != null
                ? recordedDrawRatio
                : Mth.clamp(arrow.getDeltaMovement().length() / 3.0, 0.0, 1.0);
            int arrowRainLevel = enchantmentLevel(shooter, weapon, ARROW_RAIN_ID);
            // Rain stores the arrow's base damage at launch; rain arrows deal a fraction of it.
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
            // An overcharged arrow returns here, so crossbow expansion and cluster below are
            // skipped for it.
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
                // At most 3 follow-ups, one per level.
                int extraCount = Math.min(3, expansion);
                // Follow-ups copy the first arrow's item, and stop if that item is not an arrow
                // item such as a firework.
                ItemStack projectileStack = arrow.getPickupItemStackOrigin();
                Vec3 velocity = arrow.getDeltaMovement();
                for (int i = 1; i <= extraCount; i++) {
                    if (!(projectileStack.getItem() instanceof ArrowItem arrowItem)) {
                        break;
                    }
                    AbstractArrow extra = arrowItem.createArrow(serverLevel, projectileStack, shooter, weapon);
                    extra.setPos(arrow.position());
                    // Each follow-up keeps the first arrow's velocity with no added spread.
                    extra.shoot(velocity.x, velocity.y, velocity.z, (float)velocity.length(), 0.0F);
                    extra.setCritArrow(arrow.isCritArrow());
                    // Marked so its own join is skipped and it does not spawn more arrows.
                    generatedExpansionArrows.add(extra.getUUID());
                    // Due 5, 10 and 15 ticks after the shot.
                    queue.add(new QueuedProjectile(extra, tick + i * 5L));
                }
            }
        }

        int cluster = enchantmentLevel(shooter, weapon, CLUSTER_ID);
        // Cluster spreads level + 1 arrows over ±angle and skips index count/2, which the original
        // arrow fills. E.g. level 2: 3 arrows at 3°, offsets −3°, skipped, +3°. Level 1: 2 arrows
        // at 4°, so a single extra at −4°. Level 3: 4 arrows at 2°, offsets −2°, −0.67°, skipped,
        // +2°.
        if (cluster > 0 && arrow.getPickupItemStackOrigin().getItem() instanceof ArrowItem arrowItem) {
            // Fresh volley id shared by the original and its extras.
            UUID volleyId = UUID.randomUUID();
            persistentData(arrow).putString(CLUSTER_VOLLEY_KEY, volleyId.toString());
            float damageScale = switch (cluster) {
                case 1 -> 0.70F;
                case 2 -> 0.55F;
                default -> 0.45F;
            };
            // Each cluster arrow's base damage becomes 2.0 × 0.70/0.55/0.45.
            arrow.setBaseDamage(2.0 * damageScale);
            int count = cluster + 1;
            float angle = (float)Math.toRadians(cluster == 1 ? 4.0 : cluster == 2 ? 3.0 : 2.0);
            Vec3 velocity = arrow.getDeltaMovement();
            double speed = velocity.length();
            Vec3 base = velocity.normalize();
            for (int i = 0; i < count; i++) {
                if (i == count / 2) {
                    continue;
                }
                double offset = -angle + (2.0 * angle * i) / (count - 1);
                Vec3 direction = rotateAroundY(base, offset);
                AbstractArrow extra = arrowItem.createArrow(serverLevel, arrow.getPickupItemStackOrigin(), shooter, weapon);
                extra.setPos(arrow.position());
                extra.shoot(direction.x, direction.y, direction.z, (float)speed, 0.0F);
                extra.setBaseDamage(2.0 * damageScale);
                extra.setCritArrow(arrow.isCritArrow());
                persistentData(extra).putString(CLUSTER_VOLLEY_KEY, volleyId.toString());
                generatedClusterArrows.add(extra.getUUID());
                serverLevel.addFreshEntity(extra);
            }
        }
    }

    /**
     * When a fishing hook with a flying hook owner enters the world, speeds its cast up by 15% per
     * level and records it as that player's hook, replacing any earlier one.
     */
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
            // E.g. level 3 throws the hook 1.45 times as fast.
            hook.setDeltaMovement(hook.getDeltaMovement().scale(1.0 + flyingLevel * 0.15));
            flyingHooks.put(owner.getUUID(), new FlyingHookState(hook.getUUID(), flyingLevel, level.dimension()));
        }
    }

    /**
     * Deflect runs first, and a deflected arrow skips everything else. Other arrows arm explosive
     * and rain state. An outbound trident with hydroshock fires one water shockwave per throw when
     * it or the impact point is in water.
     */
    private void onProjectileImpact(ProjectileImpactEvent event) {
        if (deflectArrow(event)) {
            return;
        }
        if (event.getProjectile() instanceof AbstractArrow arrow && arrow.level() instanceof ServerLevel arrowLevel) {
            armExplosiveArrow(arrow, event, arrowLevel);
            armArrowRain(arrow, event, arrowLevel);
        }
        // A returning trident has no physics and is ignored.
        if (!(event.getProjectile() instanceof ThrownTrident trident) || !(trident.level() instanceof ServerLevel level) || trident.noPhysics) {
            return;
        }
        captureTridentState(trident, level);
        SurgeState state = surgeStates.get(trident.getUUID());
        if (state == null || !state.outbound || state.shockwaveTriggered || state.hydroshockLevel <= 0) {
            return;
        }
        // Hydroshock also needs the level to still be on the trident's own item.
        if (!(trident.getOwner() instanceof LivingEntity shooter)
            || enchantmentLevel(shooter, tridentItemStack(trident), HYDROSHOCK_ID) <= 0) {
            return;
        }
        Vec3 impact = event.getRayTraceResult().getLocation();
        // The trident itself, or the block at the impact point, must be water.
        if (!trident.isInWater() && !level.getFluidState(BlockPos.containing(impact)).is(FluidTags.WATER)) {
            return;
        }
        // Set before the effect so the shockwave cannot repeat this throw.
        state.shockwaveTriggered = true;
        LivingEntity directTarget = event.getRayTraceResult() instanceof EntityHitResult entityHit
            && entityHit.getEntity() instanceof LivingEntity living ? living : null;
        triggerHydroshock(trident, level, impact, directTarget, state.hydroshockLevel);
    }

    /**
     * Outside hook for arrow block hits; a new impact event is built only to carry the hit result
     * into the arming methods, and deflect is not involved.
     */
    public static void handleArrowBlockImpact(AbstractArrow arrow, BlockHitResult hit) {
        OatzMod instance = INSTANCE;
        if (instance == null || !(arrow.level() instanceof ServerLevel level) || arrow.isRemoved()) {
            return;
        }
        ProjectileImpactEvent event = new ProjectileImpactEvent(arrow, hit);
        instance.armExplosiveArrow(arrow, event, level);
        instance.armArrowRain(arrow, event, level);
    }

    private static float percentMaxHealthDamage(LivingEntity target, double percent) {
        return percentMaxHealthDamageForPercent(target.getMaxHealth(), percent);
    }

    /**
     * Percent damage is capped at 8% of max health and at Float.MAX_VALUE.
     */
    private static float percentMaxHealthDamageForPercent(double maxHealth, double percent) {
        return (float) Math.min(maxHealth * Math.min(percent, 0.08), Float.MAX_VALUE);
    }

    /**
     * True when boots, or any feet-equippable item, carry double jump.
     */
    public static boolean hasDoubleJump(Player player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (!isFootEquipment(boots)) return false;
        Holder<Enchantment> enchantment = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, DOUBLE_JUMP_ID));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, boots) > 0;
    }

    /**
     * Fires a sword wave from an attack swing or SwordAuraPayload at most once per tick per
     * player. It is skipped while blocking with a shield. The wave reaches 5 + level blocks
     * horizontally from chest height, is cut short by the first block, and costs 1 durability.
     */
    private void triggerSwordAura(Player player) {
        Level level = player.level();
        if (level.isClientSide()) return;
        long gameTime = level.getGameTime();
        // The attack event and the payload can arrive in the same tick; only the first launches a
        // wave.
        if (swordAuraTicks.getOrDefault(player.getUUID(), Long.MIN_VALUE) == gameTime) return;

        ItemStack sword = player.getMainHandItem();
        if (player.isSpectator() || !sword.is(ItemTags.SWORDS)) return;
        if (player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) return;

        Holder<Enchantment> enchantment = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT,
                        SWORD_AURA_ID));
        int levelValue = EnchantmentHelper.getItemEnchantmentLevel(enchantment, sword);
        if (levelValue <= 0) return;

        swordAuraTicks.put(player.getUUID(), gameTime);
        ServerLevel serverLevel = (ServerLevel) level;
        Vec3 start = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        // The direction comes from yaw only, so looking up or down does not tilt the wave.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 direction = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        // E.g. level 3 reaches 8 blocks.
        double waveRange = 5.0 + levelValue;
        Vec3 end = start.add(direction.scale(waveRange));
        BlockHitResult blockHit = level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            end = blockHit.getLocation();
        }
        swordWaves.put(player.getUUID(), new SwordWaveVisual(
                player.getUUID(), levelValue, start, end, player.getAttributeValue(Attributes.ATTACK_DAMAGE)));

        serverLevel.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                1.0F, 0.75F + levelValue * 0.05F);
        // Creative players and unbreakable swords lose no durability.
        if (!player.isCreative() && sword.isDamageableItem()) {
            sword.hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Advances the player's wave one step per tick, shows a particle, and strikes the nearest
     * living entities in a box at the step point. At most `level` distinct targets are hit over
     * the whole wave, for attack damage × 0.40 up to 1.00 by level.
     */
    private void tickSwordWave(Player player) {
        SwordWaveVisual wave = swordWaves.get(player.getUUID());
        if (wave == null || !(player.level() instanceof ServerLevel level)) return;
        // The step after the last is reached past the end, then the wave is removed.
        if (wave.step > wave.steps) {
            swordWaves.remove(player.getUUID());
            return;
        }

        // Steps are 1.5 blocks apart and the last is clamped to the end point.
        double distance = Math.min(wave.distance, wave.step * 1.5);
        Vec3 point = wave.start.add(wave.direction.scale(distance));
        level.sendParticles(SWORD_WAVE_PARTICLE.get(), point.x, point.y - 0.15, point.z,
                1, 0.02, 0.05, 0.02, 0.0);

        // Hits only happen while the owner is in this level.
        if (level.getEntity(wave.owner) instanceof Player attacker) {
            AABB contact = new AABB(point, point).inflate(SWORD_AURA_HALF_WIDTH, 0.9, SWORD_AURA_HALF_WIDTH);
            int maxTargets = wave.level;
            // E.g. 7 attack damage at level 2 deals 3.85 per wave hit.
            float waveDamage = (float) Math.min(wave.attackDamage * swordAuraDamageMultiplier(wave.level), Float.MAX_VALUE);
            // Sorted nearest first, limited to the hits still allowed.
            level.getEntities(attacker, contact, entity -> entity instanceof LivingEntity living
                            && living.isAlive() && !living.isSpectator() && !wave.hitTargets.contains(living.getUUID())).
                    stream()
                    .map(LivingEntity.class::cast)
                    .sorted(Comparator.comparingDouble(target -> target.position().distanceToSqr(point)))
                    .limit(Math.max(0, maxTargets - wave.hitTargets.size()))
                    .forEach(target -> {
                        // A frostbite record is set right before each hit so the damage event
                        // raised inside hurtServer applies frostbite to that target.
                        ItemStack weapon = attacker.getMainHandItem();
                        if (enchantmentLevel(attacker, weapon, FROSTBITE_ID) > 0
                                && (weapon.is(ItemTags.SWORDS) || weapon.is(ItemTags.SPEARS))) {
                            pendingFrostbiteAttacks.put(attacker.getUUID(),
                                    new PendingFrostbiteAttack(target.getUUID(), level.getGameTime(), weapon));
                        }
                        boolean damaged = target.hurtServer(level,
                                level.damageSources().playerAttack(attacker), waveDamage);
                        if (damaged) {
                            wave.hitTargets.add(target.getUUID());
                        } else {
                            // A failed hit removes the record so it cannot apply to a later event.
                            pendingFrostbiteAttacks.remove(attacker.getUUID());
                        }
                    });
        }
        wave.step++;
    }

    /**
     * Wave damage ratio by level: 0.40, 0.55, 0.70, 0.85, and 1.00 at level 5 and above.
     */
    private static double swordAuraDamageMultiplier(int level) {
        return switch (level) {
            case 1 -> 0.40;
            case 2 -> 0.55;
            case 3 -> 0.70;
            case 4 -> 0.85;
            default -> 1.00;
        };
    }

    /**
     * Projects the target centre onto the wave line and requires it to fall between start and end,
     * then checks that the widened bounding box crosses the segment.
     */
    private static boolean isInWave(Vec3 start, Vec3 direction, Vec3 end, LivingEntity target) {
        Vec3 offset = target.getBoundingBox().getCenter().subtract(start);
        double along = offset.dot(direction);
        if (along < 0.0 || along > start.distanceTo(end)) return false;
        return target.getBoundingBox().inflate(SWORD_AURA_HALF_WIDTH, 0.75, SWORD_AURA_HALF_WIDTH).intersects(start, end);
    }

    /**
     * Horizontal cone test for the bash: the target centre must be within 2 blocks, inside the
     * cone half-angle, and within 0.75 plus half its height vertically.
     */
    private static boolean inBashArea(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
        if (Math.abs(offset.y) > HALF_WIDTH + target.getBbHeight() * 0.5) return false;
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        double distance = horizontal.length();
        // A target at zero horizontal distance has no direction and is excluded.
        return distance >= 1.0E-6 && distance <= RANGE && horizontal.normalize().dot(direction) >= HALF_ANGLE_COS;
    }

    /**
     * Applies a 25% total movement slow, replacing any earlier bash slow, and sets its end
     * SLOW_TICKS from now; tickSlowModifier removes it.
     */
    private void applySlow(LivingEntity target) {
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(SLOW_MODIFIER_ID);
        speed.addTransientModifier(new AttributeModifier(
                SLOW_MODIFIER_ID, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        slowedTargets.put(target.getUUID(), target.level().getGameTime() + SLOW_TICKS);
    }

    private void applyFrostbite(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F
                || !(event.getSource().getDirectEntity() instanceof Player attacker)) {
            return;
        }

        PendingFrostbiteAttack pending = pendingFrostbiteAttacks.remove(attacker.getUUID());
        long now = attacker.level().getGameTime();
        // The record must come from this tick, match the target, and name the very stack still in
        // hand.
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
        // Freeze ticks are only added to entities that can freeze; slowness still applies.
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
        // Reapplies unless the current slowness is both stronger and at least as long.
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

    /**
     * Consumes the momentum record and adds one stack, capped at 3/4/5 by level, refreshing an
     * 80-tick expiry and the effect. The attack-speed modifier is then updated. E.g. level 2 at 4
     * stacks gives +20% attack speed.
     */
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

        // State from another dimension is discarded and momentum starts over.
        BattleMomentumState state = battleMomentumStates.get(attacker.getUUID());
        if (state == null || !state.dimension.equals(attacker.level().dimension())) {
            state = new BattleMomentumState(0, level, now, attacker.level().dimension(), false);
            battleMomentumStates.put(attacker.getUUID(), state);
        }

        // Multi-hit swings in one tick add one stack only.
        if (state.lastHitTick == now) {
            return;
        }

        state.lastHitTick = now;
        // A real hit turns command-granted state into normal weapon-bound momentum.
        state.commandGranted = false;
        state.level = level;
        state.stacks = Math.min(battleMomentumMaxStacks(level), state.stacks + 1);
        state.expiresAt = now + 80L;
        // reachedMax is true only on the first time this state hits its cap, for the firework
        // burst.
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

    /**
     * Keeps momentum consistent each tick. An effect with no state is adopted as command-granted
     * level 3 with amplifier + 1 stacks (1 to 5). State is cleared on death, a dimension change,
     * expiry, or loss of a command effect. A missing effect is put back, and the modifier is
     * rebuilt.
     */
    private void tickBattleMomentum(Player player) {
        UUID id = player.getUUID();
        BattleMomentumState state = battleMomentumStates.get(id);
        MobEffectInstance commandEffect = player.getEffect(BATTLE_MOMENTUM_EFFECT.holder());
        if (state == null && commandEffect != null) {
            // E.g. amplifier 2 becomes 3 stacks.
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
        // Command state also ends when its effect is gone.
        if (player.isDeadOrDying()
                || !state.dimension.equals(player.level().dimension())
                || now >= state.expiresAt
                || (state.commandGranted && commandEffect == null)) {
            clearBattleMomentum(player);
            return;
        }

        int currentLevel = enchantmentLevel(player, player.getMainHandItem(), BATTLE_MOMENTUM_ID);
        // Holding a weapon with a lower level trims stacks to that level's cap.
        if (!state.commandGranted && currentLevel > 0) {
            int maxStacks = battleMomentumMaxStacks(currentLevel);
            if (state.stacks > maxStacks) {
                state.stacks = maxStacks;
                state.wasAtMax = true;
            }
            state.level = currentLevel;
        }
        // Puts the effect back for the time left, at most 80 ticks, if it went missing.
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
        // Passing the held weapon's level means holding a non-momentum weapon turns the bonus off
        // while stacks remain.
        updateBattleMomentumModifier(player, state, currentLevel);
    }

    /**
     * Sets the attack-speed modifier to stacks × 4/5/6% by level, as a total multiplier. It is
     * active only with stacks and either command state or a held momentum weapon. It is skipped
     * when nothing has changed.
     */
    private void updateBattleMomentumModifier(Player player, BattleMomentumState state, int currentLevel) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) {
            return;
        }

        boolean active = state.stacks > 0
                && (state.commandGranted || currentLevel > 0);
        int effectiveLevel = state.commandGranted ? state.level : currentLevel;
        // Nothing to do when stacks and level match what was applied, and it is either active or
        // already cleared.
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
            // -1 marks that no modifier is applied.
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
     * Drops state, the pending swing, the modifier and the effect together.
     */
    private void clearBattleMomentum(Player player) {
        battleMomentumStates.remove(player.getUUID());
        pendingMeleeAttacks.remove(player.getUUID());
        removeBattleMomentumModifier(player);
        player.removeEffect(BATTLE_MOMENTUM_EFFECT.holder());
    }

    /**
     * Shows an empty combo overlay while a combo sword is held with no combo running, and clears
     * the combo when the player dies, changes dimension, swaps the sword stack or loses the
     * enchantment.
     */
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
        // Any replacement of the held stack, even with an identical sword, ends the combo.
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

    /**
     * Removes combo and pending state. When state existed, it shows an empty overlay if a combo
     * sword is still held, otherwise it blanks the overlay.
     */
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

    /**
     * Damage by stage before the hit: stage 0 none, stage 1 ×1.05/1.08/1.10, stage 2
     * ×1.12/1.18/1.25 by level.
     */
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

    /**
     * Advances the combo after a matching hit: three hits in a row on the same target with the
     * same stack give stages 0→1→2, and the third is the finisher. The finisher adds 10%
     * horizontal knockback and resets. A hit that takes no health, or kills before the finisher,
     * resets too.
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
        // The pending record is already removed, so any mismatch uses it up.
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
        // A kill on the finishing strike still counts, so its effects play.
        if (!event.getEntity().isAlive() && !finishingStrike) {
            clearCombo(attacker);
            return;
        }

        if (!finishingStrike) {
            // The overlay shows 1 or 2 filled marks.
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
            // Progress is kept for the next hit on this target.
            state.stage = newStage;
            state.target = event.getEntity().getUUID();
        }
    }

    /**
     * Builds the overlay: a translated label followed by two marks, the first yellow and the
     * second red once filled, otherwise white.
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
     * Sends the overlay only when its code changes; the code packs the stage in the low bits and 4
     * for finishing, e.g. stage 2 finishing is 6.
     */
    private void sendComboOverlay(Player player, int stage, boolean finishingStrike) {
        int encoded = Mth.clamp(stage, 0, 2) | (finishingStrike ? 4 : 0);
        UUID id = player.getUUID();
        Integer previous = comboOverlayStates.put(id, encoded);
        if (previous == null || previous != encoded) {
            player.sendOverlayMessage(comboChargeOverlay(stage, finishingStrike));
        }
    }

    /**
     * Scales the target's current horizontal motion by 1.1 with vertical kept, so it builds on
     * whatever knockback is already applied; a motionless target is left alone.
     */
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

    /**
     * Forced march: sprinting on the ground with enchanted boots builds up sprint ticks until the
     * level's threshold, then a movement bonus applies. Stopping for 15 ticks resets everything.
     * Swimming, riding, gliding, flying or losing the boots clears it at once.
     */
    private void tickForcedMarch(Player player) {
        UUID id = player.getUUID();
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        int level = enchantmentLevel(player, boots, FORCED_MARCH_ID);
        ForcedMarchState state = forcedMarchStates.get(id);
        // Any of these conditions ends the march and removes the modifier.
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

        // State is rebuilt after a dimension change.
        if (state == null || !state.dimension.equals(player.level().dimension())) {
            state = new ForcedMarchState(level, player.level().dimension());
            forcedMarchStates.put(id, state);
        }
        state.level = level;

        // Only ground sprinting counts; jumping or stopping uses the grace counter.
        if (player.onGround() && player.isSprinting()) {
            state.graceTicks = 0;
            state.sprintTicks = Math.min(state.sprintTicks + 1, 80);
            // E.g. level 3 activates after 60 consecutive ground sprint ticks, with pauses shorter
            // than 15 ticks not resetting the count.
            if (!state.active && state.sprintTicks >= forcedMarchRequiredTicks(level)) {
                state.active = true;
                state.activationPlayed = false;
            }
        } else {
            state.graceTicks++;
            // Interruptions of 15 ticks or more reset the build-up and remove the bonus.
            if (state.graceTicks >= MARCH_GRACE_TICKS) {
                clearForcedMarch(player);
                return;
            }
        }

        updateForcedMarchModifier(player, state);

        if (player.level() instanceof ServerLevel serverLevel) {
            // The activation burst plays once per activation.
            if (state.active && !state.activationPlayed) {
                state.activationPlayed = true;
                Vec3 center = player.position().add(0.0, 0.08, 0.0);
                serverLevel.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z, 4 + level, 0.3, 0.06, 0.3, 0.03);
                serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.12, center.z, Math.max(1, level / 2), 0.2, 0.08, 0.2, 0.01);
            }
            // While active, a trail puff appears every 8 ticks behind the player.
            if (state.active && player.isSprinting() && player.tickCount % 8 == 0) {
                Vec3 look = player.getLookAngle();
                Vec3 trail = player.position().add(-look.x * 0.45, 0.12, -look.z * 0.45);
                serverLevel.sendParticles(ParticleTypes.CLOUD, trail.x, trail.y, trail.z, level >= 4 ? 2 : 1, 0.12, 0.08, 0.12, 0.02);
            }
        }
    }

    /**
     * Keeps the speed modifier in step with the state: removed when inactive, rebuilt only when
     * the active level changes.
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

    /**
     * Deflect: a plain or spectral arrow hitting a blocking player with a deflect shield, from in
     * front, is redirected along the defender's look direction at 90% speed and 80% base damage.
     * The defender becomes its owner and the impact is cancelled. Explosive arrows and arrows
     * already deflected are not redirected.
     */
    private boolean deflectArrow(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow) || !(arrow instanceof Arrow || arrow instanceof SpectralArrow)) {
            return false;
        }

        if (!(arrow.level() instanceof ServerLevel level)) {
            return false;
        }

        // Explosive arrows are left to explode, and each arrow is deflected at most once.
        if (explosiveArrows.containsKey(arrow.getUUID()) || persistentData(arrow).getBoolean(DEFLECTED_KEY).orElse(false)) {
            return false;
        }

        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) {
            return false;
        }

        if (!(entityHit.getEntity() instanceof ServerPlayer defender) || !defender.isBlocking()) {
            return false;
        }

        // The blocking item decides, so a deflect shield in either hand works.
        ItemStack blocker = defender.getItemBlockingWith();
        int deflectLevel = enchantmentLevel(defender, blocker, DEFLECT_ID);
        if (deflectLevel <= 0) {
            return false;
        }

        Vec3 shieldLook = defender.getLookAngle();
        Vec3 toArrow = arrow.position().subtract(defender.getEyePosition());
        // The arrow must be in the front half, where the look vector and the direction to the
        // arrow have a positive dot product.
        if (toArrow.lengthSqr() < 1.0E-6 || shieldLook.dot(toArrow.normalize()) <= 0.0) {
            return false;
        }

        Vec3 velocity = arrow.getDeltaMovement();
        double speed = velocity.length();
        if (speed <= 1.0E-6) {
            return false;
        }

        persistentData(arrow).putBoolean(DEFLECTED_KEY, true);
        // A new owner makes later hits credit the defender.
        arrow.setOwner(defender);
        // Base damage is read by reflection, or taken as 2.0 when that fails, then cut to 80%.
        arrow.setBaseDamage(Math.max(0.0, readArrowBaseDamage(arrow) * 0.8));
        Vec3 deflectDirection = shieldLook.normalize();
        Vec3 reflectedVelocity = deflectDirection.scale(speed * 0.9D);
        // Restarted 0.75 blocks ahead of the eyes, so it does not strike the defender again.
        Vec3 spawnPos = defender.getEyePosition().add(deflectDirection.scale(0.75D));
        arrow.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        arrow.setDeltaMovement(reflectedVelocity);
        arrow.hurtMarked = true;
        // Cancelling stops the vanilla hit; returning true makes onProjectileImpact skip the other
        // impact effects.
        event.setCanceled(true);

        int particles = 4 + defender.getRandom().nextInt(5);
        level.sendParticles(ParticleTypes.CRIT, defender.getX() + shieldLook.x * 0.65, defender.getEyeY() - 0.25 + shieldLook.y * 0.35, defender.getZ() + shieldLook.z * 0.65, particles, 0.18, 0.18, 0.18, 0.08);
        level.playSound(null, defender.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 0.8F, 1.35F);
        return true;
    }

    /**
     * Reads the private field once at class load; failure leaves the field null.
     */
    private static Field findArrowBaseDamageField() {
        try {
            Field field = AbstractArrow.class.getDeclaredField("baseDamage");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Falls back to 2.0 when the field is missing or unreadable.
     */
    private static double readArrowBaseDamage(AbstractArrow arrow) {
        if (ARROW_BASE_DAMAGE_FIELD != null) {
            try {
                return ARROW_BASE_DAMAGE_FIELD.getDouble(arrow);
            } catch (IllegalAccessException ignored) {
            }
        }
        return 2.0D;
    }

    /**
     * Chooses one homing target at launch: candidates within 24/48/72 blocks and within
     * 25°/35°/50° of the flight direction, with a clear line of sight. The lowest score wins, (1 −
     * cos angle) × 100 + squared distance, so distance usually decides. E.g. a target 10° off at
     * 20 blocks scores about 1.5 + 400.
     */
    private void acquireTrackingTarget(AbstractArrow arrow, LivingEntity shooter, int enchantmentLevel, ServerLevel level) {
        Vec3 velocity = arrow.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0E-6) {
            return;
        }

        Vec3 initialDirection = velocity.normalize();
        double range = switch (enchantmentLevel) {
            case 1 -> 24.0D;
            case 2 -> 48.0D;
            default -> 72.0D;
        };
        double fovDegrees = switch (enchantmentLevel) {
            case 1 -> 25.0D;
            case 2 -> 35.0D;
            default -> 50.0D;
        };
        double minDot = Math.cos(fovDegrees * Mth.DEG_TO_RAD);
        Vec3 arrowPos = arrow.position();
        // The search box is centred on the shooter, while range and angle are measured from the
        // arrow.
        LivingEntity target = level.getEntitiesOfClass(
                LivingEntity.class,
                shooter.getBoundingBox().inflate(range),
                candidate -> isTrackingCandidate(shooter, candidate)
            ).stream()
            .filter(candidate -> {
                Vec3 targetPos = candidate.getPosition(1.0F).add(0.0D, candidate.getBbHeight() * 0.6D, 0.0D);
                Vec3 toTarget = targetPos.subtract(arrowPos);
                if (toTarget.lengthSqr() <= 1.0E-6 || toTarget.lengthSqr() > range * range) {
                    return false;
                }
                if (initialDirection.dot(toTarget.normalize()) < minDot) {
                    return false;
                }
                return hasTrackingLineOfSight(level, arrowPos, targetPos, arrow);
            })
            .min(Comparator.comparingDouble(candidate -> {
                // Aim point is 60% of the target's height.
                Vec3 targetPos = candidate.getPosition(1.0F).add(0.0D, candidate.getBbHeight() * 0.6D, 0.0D);
                Vec3 direction = targetPos.subtract(arrowPos).normalize();
                double angularScore = 1.0D - initialDirection.dot(direction);
                return angularScore * 100.0D + candidate.distanceToSqr(arrowPos);
            }))
            .orElse(null);

        if (target != null) {
            // Tracking stores the numeric entity id as well, for the client indicator.
            trackingStates.put(arrow.getUUID(), new TrackingState(shooter.getUUID(), enchantmentLevel, initialDirection, level.dimension(), target.getUUID(), target.getId()));
            sendTrackingIndicator(level, shooter, target.getId(), true);
            level.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 2 + enchantmentLevel, 0.1, 0.1, 0.1, 0.02);
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 4, 0.25, target.getBbHeight() * 0.35D, 0.25, 0.01);
        }
    }

    /**
     * Removes one arrow's tracking and tells the owner's client to hide the marker only when no
     * other arrow of the owner still tracks the same entity id.
     */
    private void clearTrackingState(UUID arrowId, ServerLevel level) {
        TrackingState removed = trackingStates.remove(arrowId);
        if (removed != null && level.getEntity(removed.owner) instanceof ServerPlayer player && trackingStates.values().stream()
                .noneMatch(other -> other.owner.equals(removed.owner) && other.targetEntityId == removed.targetEntityId)) {
            ServerPlayNetworking.send(player, new TrackingTargetPayload(removed.targetEntityId, false));
        }
    }

    /**
     * Only player shooters have a client to tell.
     */
    private static void sendTrackingIndicator(ServerLevel level, LivingEntity shooter, int targetEntityId, boolean active) {
        if (shooter instanceof ServerPlayer player) {
            ServerPlayNetworking.send(player, new TrackingTargetPayload(targetEntityId, active));
        }
    }

    /**
     * Excludes the shooter, dead or spectating entities, armor stands, unpickable entities and
     * allies; between players it follows canHarmPlayer.
     */
    private static boolean isTrackingCandidate(LivingEntity shooter, LivingEntity candidate) {
        if (candidate == shooter || !candidate.isAlive() || candidate.isSpectator() || candidate instanceof ArmorStand || !candidate.isPickable()) {
            return false;
        }
        if (shooter.isAlliedTo(candidate)) {
            return false;
        }
        if (candidate instanceof Player victim && shooter instanceof Player attacker) {
            return attacker.canHarmPlayer(victim);
        }
        return true;
    }

    /**
     * Clear when the ray misses all blocks, or hits within 0.1 of the end point.
     */
    private static boolean hasTrackingLineOfSight(ServerLevel level, Vec3 start, Vec3 end, Entity shooter) {
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(end) < 0.01;
    }

    /**
     * Turns a tracked arrow toward its target each tick by at most 3°/5°/7° by level, keeping its
     * speed. Homing stops after 40 ticks, or when the target is lost, unattackable, out of sight,
     * or more than 70° from the original flight direction.
     */
    private void tickTracking(AbstractArrow arrow, ServerLevel level) {
        TrackingState state = trackingStates.get(arrow.getUUID());
        if (state == null) {
            return;
        }
        if (!state.active || !state.dimension.equals(level.dimension()) || arrow.isRemoved() || state.ticks >= MAX_TRACKING_TICKS) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        // Counted before steering, so the 40-tick cap includes this tick.
        state.ticks++;

        Entity ownerEntity = level.getEntity(state.owner);
        Entity targetEntity = level.getEntity(state.target);
        if (!(ownerEntity instanceof LivingEntity shooter) || !(targetEntity instanceof LivingEntity target) || !target.isAlive() || !isTrackingCandidate(shooter, target)) {
            state.active = false;
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        Vec3 velocity = arrow.getDeltaMovement();
        double speed = velocity.length();
        if (speed < 1.0E-6) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        Vec3 currentDirection = velocity.scale(1.0D / speed);
        Vec3 targetPos = target.getPosition(1.0F).add(0.0D, target.getBbHeight() * 0.6D, 0.0D);
        Vec3 desired = targetPos.subtract(arrow.position());
        if (desired.lengthSqr() < 1.0E-6) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        if (!hasTrackingLineOfSight(level, arrow.position(), targetPos, arrow)) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }
        // cosine of 70 degrees
        double initialMinDot = Math.cos(1.2217304669320583);
        // Stops homing once the target is more than 70° off the original direction.
        if (state.initialDirection.dot(desired.normalize()) < initialMinDot) {
            clearTrackingState(arrow.getUUID(), level);
            return;
        }

        double stepDegrees = switch (state.level) {
            case 1 -> 3.0D;
            case 2 -> 5.0D;
            default -> 7.0D;
        };
        double maxStep = stepDegrees * Mth.DEG_TO_RAD;
        Vec3 desiredDirection = desired.normalize();
        double angle = Math.acos(Mth.clamp(currentDirection.dot(desiredDirection), -1.0D, 1.0D));
        // alpha is the share of the way to turn; e.g. 20° off at level 2 gives 0.25, which after
        // normalising turns about 5°.
        double alpha = angle <= maxStep ? 1.0D : maxStep / angle;
        Vec3 blended = currentDirection.scale(1.0D - alpha).add(desiredDirection.scale(alpha)).normalize();
        // Speed is kept, only the direction changes.
        arrow.setDeltaMovement(blended.scale(speed));
        arrow.hurtMarked = true;

        if (arrow.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0.03, 0.03, 0.03, 0.0);
        }
    }

    /**
     * Arms arrow rain once on impact: the centre is the hit point, or the middle of a hit living
     * entity, which it follows during the warning. Arrows start after 10 warning ticks and fall
     * until 30/36/40 further ticks pass.
     */
    private void armArrowRain(AbstractArrow arrow, ProjectileImpactEvent event, ServerLevel level) {
        // Rain arrows never start rain of their own.
        if (persistentData(arrow).getBoolean(PERSISTENT_ARROW_RAIN_PROJECTILE).orElse(false)) {
            return;
        }

        ArrowRainState state = arrowRainStates.get(arrow.getUUID());
        // Only player-owned arrows with rain state, not yet armed, continue.
        if (state == null || state.armed || !(arrow.getOwner() instanceof Player)) {
            return;
        }

        Vec3 center = event.getRayTraceResult().getLocation();
        state.center = center;
        if (event.getRayTraceResult() instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity hitEntity) {
            state.trackingTarget = hitEntity.getUUID();
            state.center = hitEntity.position().add(0.0D, hitEntity.getBbHeight() * 0.5D, 0.0D);
        }
        long now = level.getGameTime();
        state.warningUntil = now + ARROW_RAIN_WARNING_TICKS;
        // E.g. level 1 at time T warns until T+10 and expires at T+40.
        state.expiresAt = state.warningUntil + arrowRainDuration(state.level);
        state.nextSpawnAt = state.warningUntil;
        state.armed = true;

        emitArrowRainWarning(level, state, true);
        level.sendParticles(ParticleTypes.ENCHANT, state.center.x, state.center.y + 0.15D, state.center.z, 8 + state.level * 3, arrowRainRadius(state.level), 0.05D, arrowRainRadius(state.level), 0.01D);
        level.playSound(null, BlockPos.containing(state.center), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.35F, 0.7F + state.level * 0.08F);
    }

    /**
     * Runs once per dimension per tick. It drops states whose owner is not in this level, whose
     * unarmed arrow is gone, or that have expired. During the warning it follows a hit entity and
     * draws the ring. After that it spawns arrows in batches spread over the duration.
     */
    private void tickArrowRainStates(ServerLevel level) {
        long now = level.getGameTime();
        // Iterates a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, ArrowRainState> entry : new ArrayList<>(arrowRainStates.entrySet())) {
            ArrowRainState state = entry.getValue();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }

            if (!(level.getEntity(state.owner) instanceof Player owner)) {
                arrowRainStates.remove(entry.getKey());
                continue;
            }

            if (!state.armed) {
                if (level.getEntity(entry.getKey()) == null) {
                    arrowRainStates.remove(entry.getKey());
                }
                continue;
            }

            if (now >= state.expiresAt) {
                arrowRainStates.remove(entry.getKey());
                continue;
            }

            if (state.trackingTarget != null && now < state.warningUntil) {
                Entity target = level.getEntity(state.trackingTarget);
                if (target != null && !target.isRemoved()) {
                    state.center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
                }
            }

            // The warning ring is redrawn every other tick.
            if (!state.started && now < state.warningUntil && now % 2L == 0L) {
                emitArrowRainWarning(level, state, false);
            }

            // The first spawn happens the tick the warning ends.
            if (!state.started && now >= state.warningUntil) {
                state.started = true;
                state.nextSpawnAt = now;
                level.playSound(null, BlockPos.containing(state.center), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.45F, 0.65F);
            }

            if (!state.started || now < state.nextSpawnAt) {
                continue;
            }

            int totalArrows = arrowRainCount(state.level);
            int remaining = totalArrows - state.spawned;
            int ticksRemaining = (int) Math.max(1L, state.expiresAt - now);
            // Batch size spreads the remaining arrows over the remaining ticks: with 6 left and 30
            // ticks left, 1 arrow.
            int batchSize = Math.max(1, (int) Math.ceil(remaining / (double) ticksRemaining));

            // Each attempt counts as spawned even when spawnArrowRainArrow finds no space and
            // returns without an arrow.
            for (int i = 0; i < batchSize && state.spawned < totalArrows; i++) {
                spawnArrowRainArrow(level, owner, state);
                state.spawned++;
            }

            // Spacing is duration ÷ count: level 1 spawns every 5 ticks, level 3 every 3 ticks.
            state.nextSpawnAt = now + Math.max(1L, arrowRainDuration(state.level) / totalArrows);
            // Ends the state early once every arrow is out on its final tick.
            if (state.spawned >= totalArrows && now + 1L >= state.expiresAt) {
                arrowRainStates.remove(entry.getKey());
            }
        }
    }

    /**
     * Draws 8/10/12 crit particles on a circle of the rain radius, rotating a full turn every 20
     * ticks, plus an end-rod marker at the centre that is brighter on activation.
     */
    private void emitArrowRainWarning(ServerLevel level, ArrowRainState state, boolean activation) {
        double radius = arrowRainRadius(state.level);
        int points = 6 + state.level * 2;
        double y = state.center.y + 0.12D;
        double rotation = (level.getGameTime() % 20L) * (Math.PI / 10.0D);
        for (int i = 0; i < points; i++) {
            double angle = rotation + (Math.PI * 2.0D * i) / points;
            double px = state.center.x + Math.cos(angle) * radius;
            double pz = state.center.z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.CRIT, px, y, pz, 1, 0.0D, 0.02D, 0.0D, 0.0D);
        }
        level.sendParticles(ParticleTypes.END_ROD, state.center.x, y + 0.2D, state.center.z, activation ? 3 : 1, 0.08D, 0.12D, 0.08D, 0.01D);
    }

    /**
     * Spawns one rain arrow at a random point in the disc, from a height found by
     * findArrowRainSpawnY, aimed almost straight down at speed 1.5 to 1.8. It deals 18/20/22% of
     * the original arrow's base damage, cannot be picked up, and is marked as a rain arrow. A spot
     * with no room returns without an arrow.
     */
    private void spawnArrowRainArrow(ServerLevel level, Player owner, ArrowRainState state) {
        double radius = arrowRainRadius(state.level);
        double angle = owner.getRandom().nextDouble() * Math.PI * 2.0D;
        // The square root spreads spawn points evenly over the disc area.
        double distance = radius * Math.sqrt(owner.getRandom().nextDouble());
        double x = state.center.x + Math.cos(angle) * distance;
        double z = state.center.z + Math.sin(angle) * distance;
        double y = findArrowRainSpawnY(level, x, state.center.y, z, owner);
        if (Double.isNaN(y)) {
            return;
        }

        // Rain arrows are plain arrows whatever the original was, but carry the stored bow.
        ArrowItem arrowItem = (ArrowItem) Items.ARROW;
        AbstractArrow rainArrow = arrowItem.createArrow(level, new ItemStack(Items.ARROW), owner, state.weapon);
        rainArrow.setPos(x, y, z);
        rainArrow.shoot((owner.getRandom().nextDouble() - 0.5D) * 0.08D, -1.0D, (owner.getRandom().nextDouble() - 0.5D) * 0.08D, 1.5F + owner.getRandom().nextFloat() * 0.3F, 0.0F);
        double multiplier = switch (state.level) {
            case 1 -> 0.18D;
            case 2 -> 0.20D;
            default -> 0.22D;
        };
        rainArrow.setBaseDamage(state.damageBase * multiplier);
        rainArrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        persistentData(rainArrow).putBoolean(PERSISTENT_ARROW_RAIN_PROJECTILE, true);
        level.addFreshEntity(rainArrow);
    }

    /**
     * Scans upward from the centre for up to 8 blocks for a ceiling and spawns 0.2 below the first
     * solid block found. It gives NaN when that spot is also solid. With no ceiling the height is
     * 6 to 8 blocks above the centre.
     */
    private static double findArrowRainSpawnY(ServerLevel level, double x, double centerY, double z, Player owner) {
        int baseY = Mth.floor(centerY + 0.5D);
        for (int y = baseY; y <= baseY + 8; y++) {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                // Spawning just under a ceiling keeps rain arrows inside a covered area.
                double candidateY = y - 0.2D;
                BlockPos airPos = BlockPos.containing(x, candidateY, z);
                if (!level.getBlockState(airPos).getCollisionShape(level, airPos).isEmpty()) {
                    return Double.NaN;
                }
                return candidateY;
            }
        }
        return centerY + 6.0D + owner.getRandom().nextDouble() * 2.0D;
    }

    /**
     * Arrows per volley: 6, 9 or 12 by level.
     */
    private static int arrowRainCount(int level) {
        return switch (level) {
            case 1 -> 6;
            case 2 -> 9;
            default -> 12;
        };
    }

    /**
     * Ticks over which a volley is spread after the warning.
     */
    private static int arrowRainDuration(int level) {
        return switch (level) {
            case 1 -> 30;
            case 2 -> 36;
            default -> 40;
        };
    }

    /**
     * Disc radius for spawns and the warning ring.
     */
    private static double arrowRainRadius(int level) {
        return switch (level) {
            case 1 -> 2.25D;
            case 2 -> 2.75D;
            default -> 3.25D;
        };
    }

  /**
   * Writes the attack range component of the held spear: with long edge the maximum reaches grow
   * by 0.25/0.625/1.0, e.g. level 2 gives 5.125 survival and 7.125 creative reach. Without it, a
   * range matching one of those values is set back to the spear default. This runs on both client
   * and server, before the client check in onPlayerTick.
   */
  private void tickLongEdgeRange(Player player) {
    ItemStack spear = player.getMainHandItem();
    int level = enchantmentLevel(player, spear, LONG_EDGE_ID);
    AttackRange current = spear.get(DataComponents.ATTACK_RANGE);
    if (level <= 0) {
      // Only a range this code set is reset; other custom ranges on the item are left alone.
      if (isLongEdgeRange(current)) {
        spear.set(DataComponents.ATTACK_RANGE, vanillaSpearAttackRange());
      }
    } else {
      double bonus = switch (level) { case 1 -> 0.25; case 2 -> 0.625; default -> 1.0; };
      AttackRange expected = new AttackRange(2.0F, (float) (4.50 + bonus), 2.0F, (float) (6.50 + bonus), 0.125F, 0.5F);
      // The component is written only when it differs, so unchanged ticks do not modify the stack.
      if (!expected.equals(current)) {
        spear.set(DataComponents.ATTACK_RANGE, expected);
      }
    }
  }

  /**
   * Watches the jump key for a fresh press. A press counts in the air only after the key was let
   * go while airborne since the last real ground contact, and only after at least one airborne
   * tick; tryDoubleJump then does the jump. Losing the boots or entering states such as swimming,
   * riding or flying clears all flags.
   */
  private void tickDoubleJump(Player player) {
    UUID id = player.getUUID();
    boolean keyDown = player.isJumping();
    // A press is the key going down since last tick.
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
    // Real ground contact recharges the jump and requires a new release before it can be used.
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
      // Counts airborne ticks so a press in the very tick of leaving the ground is not taken as a
      // double jump.
      doubleJumpAirborneTicks.merge(id, 1, Integer::sum);
    }
    if (jumpPressed
        && doubleJumpAirPressReady.getOrDefault(id, false)
        && doubleJumpAirborneTicks.getOrDefault(id, 0) > 0
        && player
            instanceof ServerPlayer serverPlayer) {
      // The payload path reaches tryDoubleJump directly, so the readiness checks there repeat the
      // ones here.
      tryDoubleJump(serverPlayer);
    }
  }

  /**
   * Performs one double jump: vertical velocity is set to 0.65 with horizontal motion kept, the
   * motion packet is sent at once so the client moves now, fall distance is cleared, and the
   * charge and readiness flags are used up until the next ground contact.
   */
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
    // Sent directly as well as through hurtMarked so the jump is not delayed until the next
    // velocity sync.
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

  /**
   * Players wearing double jump boots take fall damage as if they fell 2 blocks less, never below
   * 0.
   */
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

  /**
   * Spear default range used when long edge is removed; isLongEdgeRange matches the same minimum
   * values.
   */
  private static AttackRange vanillaSpearAttackRange() {
    return new AttackRange(2.0F, 4.50F, 2.0F, 6.50F, 0.125F, 0.5F);
  }

  /**
   * Recognises exactly the three long-edge reach pairs; exact float comparison works because 4.75,
   * 5.125 and 5.5, plus 6.75, 7.125 and 7.5, are all exact in binary.
   */
  private static boolean isLongEdgeRange(AttackRange range) {
    return range != null && range.minReach() == 2.0F
        && range.minCreativeReach() == 2.0F && range.hitboxMargin() == 0.125F
        && range.mobFactor() == 0.5F
        && (range.maxReach() == 4.75F || range.maxReach() == 5.125F || range.maxReach() == 5.5F)
        && (range.maxCreativeReach() == 6.75F || range.maxCreativeReach() == 7.125F
            || range.maxCreativeReach() == 7.5F);
  }

  /**
   * Registers /wsee reset_cooldown shield | holy_light | shield_bash for sources with gamemaster
   * permission; each subcommand acts on the player running it.
   */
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

  /**
   * Resets one cooldown for the command's player. shield also clears the current shield so the
   * next tick applies a fresh one; non-player sources fail with 0.
   */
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
        persistentData(player).putLong(SHIELD_NEXT_REFRESH_KEY, 0L);
        // With the refresh time at 0, tickChestEnchantments reapplies the shield on the next tick.
        clearShield(player);
      }
      case "holy_light" -> persistentData(player).putLong(HOLY_LIGHT_NEXT_TRIGGER_KEY, 0L);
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

  /**
   * While a bow with overcharge is held past a 20-tick draw, shows charging feedback: a start
   * chime, a rising sound at each quarter of charge, an action-bar gauge every 5 ticks, particles
   * more often at higher levels, and a burst at full charge. Stopping, switching item or losing
   * the enchantment resets it.
   */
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
    // Same ratio formula as onUseItemStop, so the gauge matches the charge actually applied.
    double ratio = Mth.clamp((heldTicks - 20.0) / maxExtraTicks, 0.0, 1.0);
    Vec3 center = player.position().add(player.getLookAngle().scale(0.45)).add(0.0, player.getBbHeight() * 0.62, 0.0);
    // add returns true only the first time, so the start effect plays once per draw.
    if (overchargeStarted.add(id)) {
      serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, 5 + level * 2, 0.30, 0.30, 0.30, 0.03);
      serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.22F, 0.90F + level * 0.06F);
    }
    // Stage is the number of completed quarters, 0 to 4.
    int stage = ratio >= 1.00 ? 4 : ratio >= 0.75 ? 3 : ratio >= 0.50 ? 2 : ratio >= 0.25 ? 1 : 0;
    int previousStage = overchargeStages.getOrDefault(id, -1);
    // Sound plays only when the stage rises.
    if (stage > previousStage && stage > 0) {
      serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.22F + stage * 0.025F, 0.95F + stage * 0.08F);
    }
    overchargeStages.put(id, stage);
    // 每 5 tick 向动作栏推送结晶充能进度
    if (heldTicks % 5 == 0) {
      // The gauge shows one more mark than completed quarters, capped at 4; e.g. ratio 0.3 shows
      // 2.
      int displayStage = Math.min(4, (int) Math.floor(ratio * 4.0) + 1);
      double velocityScale = switch (level) {
        case 1 -> 0.05;
        case 2 -> 0.08;
        default -> 0.12;
      };
      // Shown percent is the speed bonus: level 3 at full charge shows 12.
      int velocityPercent = (int) Math.round(velocityScale * ratio * 100.0);
      overchargeOverlayShown.add(id);
      player.sendOverlayMessage(overchargeChargeOverlay(displayStage, velocityPercent));
    }
    // Particle interval of 5, 3 or 2 ticks by level.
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
    // The full-charge burst plays once per draw.
    if (ratio >= 1.00 && overchargeFullPlayed.add(id)) {
      serverLevel.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 8 + level * 4, 0.35, 0.35, 0.35, 0.04);
      serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 4 + level * 3, 0.25, 0.25, 0.25, 0.03);
    }
  }

  /**
   * Resets charging feedback; the overlay is blanked only if one was shown, so unrelated
   * action-bar messages are not wiped.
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
   * Builds the gauge: a translated label, four marks coloured red, gold, yellow and green when
   * filled, dark grey when empty, and the speed percent.
   */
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

  /**
   * Runs the chest shield each tick. It records consumption, and clears the shield when the chest
   * lacks it. Older data without version 2 has its effect and amount keys removed once. It
   * reapplies the shield when the 4800-tick refresh is due, otherwise reconciles state. Expired
   * holy fields are then pruned.
   */
  private void tickChestEnchantments(Player player) {
    ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
    int shieldLevel = directShieldLevel(player, chest);
    // Consumption is recorded before any clear or refresh so the remaining amount is accurate.
    recordShieldAbsorptionChange(player);
    if (shieldLevel <= 0) {
      clearShield(player);
      // Prunes every player's expired holy field, using this player's level time.
      holyFields.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= player.level().getGameTime());
      return;
    }
    // Data without version 2 drops the effect flag and amount once before the new scheme takes
    // over.
    if (persistentData(player).getIntOr(SHIELD_VERSION_KEY, 0) != 2) {
      persistentData(player).remove(SHIELD_EFFECT_KEY);
      persistentData(player).remove(SHIELD_AMOUNT_KEY);
      persistentData(player).putInt(SHIELD_VERSION_KEY, 2);
    }
    long now = player.level().getGameTime();
    long nextRefresh =
        persistentData(player).getLongOr(SHIELD_NEXT_REFRESH_KEY, 0L);
    if (nextRefresh <= now) {
      applyShield(player, shieldLevel, now);
    } else {
      // Between refreshes, state is brought back in line, for example after a reload.
      reconcileShieldAfterReload(player, shieldLevel, nextRefresh);
    }
    // Observation is updated after any change made this tick, so next tick only counts new damage.
    shieldObservedAbsorption.put(
        player.getUUID(),
        player.getAbsorptionAmount());
    holyFields.entrySet().removeIf(
        entry -> entry.getValue().expiresAt() <= player.level().getGameTime());
  }

  /**
   * Reads the shield level directly, after the item check.
   */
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

  /**
   * Grants a fresh shield of 8/12/16/20/25% of max health and keeps any absorption that did not
   * come from the previous shield; e.g. 20 max health at level 3 gives 3.2. It raises the
   * absorption cap to fit, adds a 4800-tick absorption effect, and schedules the next refresh 4800
   * ticks (four minutes) later.
   */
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
    // Remaining shield from the last cycle, falling back to its full amount.
    float previousShield = (float) persistentData(player).getDoubleOr(
        SHIELD_REMAINING_KEY,
        persistentData(player).getDoubleOr(SHIELD_AMOUNT_KEY, 0.0));
    // Absorption beyond the old shield's remainder is treated as from another source and kept.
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
    // Set after the effect is added so the total is the value computed here.
    player.setAbsorptionAmount(preservedAbsorption + shield);
    persistentData(player).putBoolean(SHIELD_EFFECT_KEY, true);
    persistentData(player).putDouble(SHIELD_AMOUNT_KEY, shield);
    persistentData(player).putDouble(
        SHIELD_REMAINING_KEY,
        shield);
    persistentData(player).putLong(
        SHIELD_NEXT_REFRESH_KEY,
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

  /**
   * Brings shield state back in line between refreshes. If the limit modifier is still present, it
   * only lowers the recorded remainder to the absorption actually present. If the modifier is
   * gone, as after a reload, it restores the remainder plus extra absorption, and puts the effect
   * back for the rest of the cooldown.
   */
  private void reconcileShieldAfterReload(
      Player player,
      int shieldLevel,
      long nextRefresh) {
    CompoundTag data = persistentData(player);
    if (!data.getBooleanOr(SHIELD_EFFECT_KEY, false)) {
      return;
    }
    // Nothing to reconcile without a recorded full amount.
    float fullShield = (float) data.getDoubleOr(SHIELD_AMOUNT_KEY, 0.0D);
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
        data.contains(SHIELD_REMAINING_KEY);
    // The saved remainder is clamped to 0..full and defaults to full when absent.
    float savedRemaining = hasSavedRemaining
        ? Mth.clamp(
            (float) data.getDoubleOr(SHIELD_REMAINING_KEY, 0.0D),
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
    // The corrected remainder is stored whichever branch ran.
    data.putDouble(SHIELD_REMAINING_KEY, savedRemaining);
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
    // The old modifier is removed first so the extra is measured against the base cap; e.g. a base
    // cap of 0 and 3.2 required adds 3.2.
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

    /**
     * Returns the pull target: the middle of a hooked live entity, recorded in the state, when the
     * getter is available. Otherwise it returns a stored anchor, or the hook position once the
     * hook is on the ground. It gives null while the hook is airborne with nothing stored.
     */
    private static Vec3 resolveFishingAnchor(final FishingHook hook, final FlyingHookState state) {
        if (FISHING_HOOKED_ENTITY != null) {
            try {
                Object hooked = FISHING_HOOKED_ENTITY.invoke(hook);
                if (hooked instanceof Entity entity && entity.isAlive()) {
                    state.anchorEntity = entity.getUUID();
                    return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (state.anchor == null && !hook.onGround()) {
            return null;
        }
        // Once stored, the anchor stays fixed even if the hook moves.
        return state.anchor != null ? state.anchor : hook.position();
    }

    // Looked up reflectively; null when the method is not available.
    private static Method findFishingHookedEntityMethod() {
        try {
            return FishingHook.class.getMethod("getHookedIn");
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Per-player tick posted from the server tick bridge. Long edge runs first on any side,
     * everything else only on the server. Level-wide explosive and rain work runs once per
     * dimension per tick. The method ends by dropping pending records older than this tick, and a
     * stale combo record also ends the combo.
     */
    private void onPlayerTick(final PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        tickLongEdgeRange(player);
        if (player.level().isClientSide()) {
            return;
        }
        // Counts the bash cooldown down and removes it when it would reach zero, so containsKey is
        // the cooldown test.
        cooldowns.computeIfPresent(player.getUUID(), (id, ticks) -> ticks <= 1 ? null : ticks - 1);
        // This scans every slowed entity, so it is repeated once for each online player in a tick.
        tickSlowModifier(player.level());
        // Cleared before any arrow of this tick joins, so expansion can queue again.
        expansionShotTicks.remove(player.getUUID());
        releaseQueuedShot(player);
        tickChestEnchantments(player);
        tickOverchargeParticles(player);
        tickSwordWave(player);
        if (player.level() instanceof ServerLevel level) {
            long gameTime = level.getGameTime();
            // Only the first player ticked in a dimension runs that dimension's explosive and rain
            // updates for this tick.
            if (!gameTimeEquals(explosiveStateTicks.get(level.dimension()), gameTime)) {
                explosiveStateTicks.put(level.dimension(), gameTime);
                tickDetachedExplosiveStates(level);
                tickArrowRainStates(level);
            }
        }
        tickBattleMomentum(player);
        tickForcedMarch(player);
        tickFoundation(player);
        tickFlyingHook(player);
        tickDoubleJump(player);
        tickClarity(player);
        tickComboState(player);

        // A record from an earlier tick can no longer match a damage event, so it is dropped.
        PendingMeleeAttack pending = pendingMeleeAttacks.get(player.getUUID());
        if (pending != null && pending.tick() < player.level().getGameTime()) {
            pendingMeleeAttacks.remove(player.getUUID());
        }
        FallingStarAttack fallingStar = fallingStarAttacks.get(player.getUUID());
        if (fallingStar != null && fallingStar.tick() < player.level().getGameTime()) {
            fallingStarAttacks.remove(player.getUUID());
        }
        ShockRingAttack shockRing = shockRingAttacks.get(player.getUUID());
        if (shockRing != null && shockRing.tick < player.level().getGameTime()) {
            shockRingAttacks.remove(player.getUUID());
        }
        PendingComboAttack pendingCombo = pendingComboAttacks.get(player.getUUID());
        if (pendingCombo != null && pendingCombo.tick() < player.level().getGameTime()) {
            pendingComboAttacks.remove(player.getUUID());
            clearCombo(player);
        }
    }

    // Entities carry mod data through the PersistentDataHolder interface mixed into them
    private static CompoundTag persistentData(Entity entity) {
        return ((PersistentDataHolder) entity).wsee$getPersistentData();
    }

    /**
     * Registers the three client-to-server trigger payloads and the tracking indicator sent to
     * clients, with receivers for bash, sword aura and double jump. It then bridges Fabric
     * callbacks to the NeoForge bus: attacks, item use, end of server tick, entity load and
     * command registration.
     */
    @Override
    public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(ShieldBashPayload.TYPE, ShieldBashPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SwordAuraPayload.TYPE, SwordAuraPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DoubleJumpPayload.TYPE, DoubleJumpPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TrackingTargetPayload.TYPE,
                TrackingTargetPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ShieldBashPayload.TYPE,
                (payload, context) -> shieldBash(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(SwordAuraPayload.TYPE,
                (payload, context) -> triggerSwordAura(context.player()));
        ServerPlayNetworking.registerGlobalReceiver(DoubleJumpPayload.TYPE,
                (payload, context) -> tryDoubleJump(context.player()));

        // Fabric callbacks are forwarded to the NeoForge event bus handlers
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            // The attack bridge posts the event and always passes, so vanilla attack handling
            // continues.
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
            return InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player,
                    player.getItemInHand(hand));
            NeoForge.EVENT_BUS.post(event);
            // A cancelled use event, as from the flying hook pull, makes the use fail so vanilla
            // rod handling does not run.
            return event.isCanceled() ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Player ticks run at the end of the server tick, followed by shower and ring
                // updates.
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

    /**
     * On a server-side attack, records this tick's momentum and frostbite swings and the combo
     * attempt for a living target; any other target ends the combo. A sword wave is tried on each
     * such swing.
     */
    private void onAttackEntity(AttackEntityEvent event) {
        if (!event.getEntity().level().isClientSide()) {
            Player attacker = event.getEntity();
            ItemStack weapon = attacker.getMainHandItem();
            // Attacking yourself or a non-living entity does not count toward pending records.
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

    /**
     * Outside hook at a mace smash: records the attacker's fall distance at this call, the target
     * and the tick, for falling star and shock ring. It only records when the held mace has either
     * enchantment and MaceItem.canSmashAttack allows the smash.
     */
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
            // With neither enchantment, or no smash possible, nothing is recorded.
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

    /**
     * Stores the smash damage on this tick's shock ring record so the ring can deal a share of it;
     * non-positive amounts are ignored.
     */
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

    /**
     * Swinging at empty air ends the combo.
     */
    private void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        if (!event.getEntity().level().isClientSide()) {
            clearCombo(event.getEntity());
        }
    }

    /**
     * Continues the combo when the target, the exact weapon stack and the dimension match.
     * Otherwise it restarts at stage 0. It then writes this tick's pending combo swing with the
     * stage clamped to 0..2. Non-combo weapons end the combo.
     */
    private void recordComboAttempt(Player attacker, LivingEntity target, ItemStack weapon) {
        int level = enchantmentLevel(attacker, weapon, COMBO_STRIKE_ID);
        if (level > 0 && weapon.is(ItemTags.SWORDS)) {
            UUID id = attacker.getUUID();
            ComboState state = comboStates.get(id);
            // A new target, weapon stack or dimension restarts the combo
            if (state == null || state.target == null || !state.target.equals(target.getUUID())
                    || state.weapon != weapon || !state.dimension.equals(attacker.level().dimension())) {
                // Stage 0 restarts the count, so a new target needs three fresh hits.
                state = new ComboState(target.getUUID(), weapon, 0, attacker.level().dimension());
                comboStates.put(id, state);
            }
            // The clamp keeps the damage table within its three stages.
            int stage = Math.min(2, Math.max(0, state.stage));
            pendingComboAttacks.put(id,
                    new PendingComboAttack(target.getUUID(), attacker.level().getGameTime(), weapon, level, stage));
        } else {
            clearCombo(attacker);
        }
    }
}
