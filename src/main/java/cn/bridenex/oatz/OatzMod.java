package cn.bridenex.oatz;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class OatzMod implements ModInitializer {
    public static final String MOD_ID = "wsee";
    private static OatzMod INSTANCE;

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MOD_ID);
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, MOD_ID);

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SWORD_WAVE_PARTICLE =
            PARTICLE_TYPES.register("sword_wave", () -> FabricParticleTypes.simple(true));
    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING_EFFECT =
            MOB_EFFECTS.register("bleeding", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB51A2B) {
                @Override
                public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
                    return tickCount % 20 == 0;
                }
            });

    public static final DeferredHolder<MobEffect, MobEffect> BATTLE_MOMENTUM_EFFECT =
            MOB_EFFECTS.register("battle_momentum", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF59B23) {
            });

    public static final Supplier<CreativeModeTab> OA_ENCHANTMENTS_TAB = CREATIVE_MODE_TABS.register(
            "oa_enchantments",
            () -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.wsee.enchantments")
                            .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE))
                    .icon(() -> new ItemStack(Items.ENCHANTED_BOOK))
                    .displayItems((parameters, output) -> {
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
                        for (int level = 1; level <= 4; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(armorPiercing, level)));
                        }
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

                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(airForce, 1)));
                        for (int level = 1; level <= 5; level++) {
                            output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(flyingHook, level)));
                        }
                        output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(doubleJump, 1)));
                    })
                    .build()
    );

    private static final Identifier ENCHANTMENT_ID = Identifier.fromNamespaceAndPath(MOD_ID, "shield_bash");
    private static final Identifier DEFLECT_ID = Identifier.fromNamespaceAndPath(MOD_ID, "deflect");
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
    private static final String SURGE_LEVEL_KEY = "wsee_surge_level";
    private static final String TETHER_LEVEL_KEY = "wsee_tether_level";
    private static final String REBOUND_LEVEL_KEY = "wsee_rebound_level";
    private static final String HYDROSHOCK_LEVEL_KEY = "wsee_hydroshock_level";
    private static final String SURGE_ACTIVE_KEY = "wsee_surge_active";
    private static final TagKey<Block> REFINABLE_ORES = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath(MOD_ID, "refinable_ores")
    );
    private static final List<Identifier> OATZ_ENCHANTMENT_IDS = List.of(
            SWORD_AURA_ID,
            ENCHANTMENT_ID,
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
    private static final String BLEEDING_ATTACKER_KEY = "oatz_bleeding_attacker";
    private static final String SHIELD_NEXT_REFRESH_KEY = "oatz_shield_next_refresh";
    private static final String HOLY_LIGHT_NEXT_TRIGGER_KEY = "oatz_holy_light_next_trigger";
    private static final String SHIELD_AMOUNT_KEY = "oatz_shield_amount";
    private static final String SHIELD_REMAINING_KEY = "oatz_shield_remaining";
    private static final String SHIELD_EFFECT_KEY = "oatz_shield_effect";
    private static final String SHIELD_VERSION_KEY = "oatz_shield_version";

}
