/*
 * Declares the mod's own particle type, two status effects and a creative tab of enchanted books,
 * each through a deferred register keyed to the namespace in MOD_ID. The static fields only queue
 * suppliers. The game objects are built once register has attached the registers to the mod event
 * bus and the registry events fire. The tab's item list reads enchantments from the data-driven
 * enchantment registry at display time, not from these registers, so those enchantments must be
 * defined under the same namespace.
 */
package cn.bridenex.oatz.registry;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRegistries {
	/**
	 * Namespace shared by all three registers and by every enchantment key the tab looks up;
	 * changing it renames every registered id and breaks those lookups unless the enchantment
	 * definitions move with it.
	 */
	private static final String MOD_ID = "wsee";

	public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
		DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
	public static final DeferredRegister<MobEffect> MOB_EFFECTS =
		DeferredRegister.create(Registries.MOB_EFFECT, MOD_ID);
	public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
		DeferredRegister.create(Registries.PARTICLE_TYPE, MOD_ID);

	/**
	 * The true argument is the particle type's override-limiter flag; the holder stays unbound
	 * until PARTICLE_TYPES is registered on the bus and its registry event has fired.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SWORD_WAVE_PARTICLE =
		PARTICLE_TYPES.register("sword_wave", () -> new SimpleParticleType(true));

	/**
	 * Harmful effect with the given colour; an anonymous subclass is used so the frequency of the
	 * effect's tick hook can be overridden.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> BLEEDING_EFFECT =
		MOB_EFFECTS.register("bleeding", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB51A2B) {
			// Ticks once per second
			@Override
			public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
				// With this modulus the hook fires on tick counts 20, 40, 60 and so on, and skips
				// 21 through 39; any count not divisible by 20 returns false.
				return tickCount % 20 == 0;
			}
		});

	/**
	 * Empty anonymous subclass, needed because MobEffect's constructor is protected; it adds no
	 * behaviour beyond the beneficial category and colour.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> BATTLE_MOMENTUM_EFFECT =
		MOB_EFFECTS.register("battle_momentum", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF59B23) {
		});

	/**
	 * Held as a plain Supplier, so callers reach the built tab through get after registration; the
	 * title, icon and item list are evaluated through the builder, not at class load.
	 */
	public static final Supplier<CreativeModeTab> OA_ENCHANTMENTS_TAB = CREATIVE_MODE_TABS.register("oa_enchantments", () ->
		CreativeModeTab.builder()
			.title(Component.translatable("itemGroup.wsee.enchantments").withStyle(ChatFormatting.LIGHT_PURPLE))
			.icon(() -> new ItemStack(Items.ENCHANTED_BOOK))
			.displayItems((parameters, output) -> {
				// Enchantments are data-driven, so they come from the holder lookup supplied with
				// the display parameters; lookupOrThrow fails if that registry is absent from the
				// lookup.
				var enchantments = parameters.holders().lookupOrThrow(Registries.ENCHANTMENT);
				// Each getOrThrow throws if the MOD_ID-namespaced key has no entry, so a missing
				// or renamed enchantment definition makes building the tab contents fail instead
				// of silently dropping a book. The thirty-one lookups below follow the same
				// pattern.
				var shieldBash = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "shield_bash")));
				var frostbite = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "frostbite")));
				var deflect = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "deflect")));
				var swordAura = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "sword_aura")));
				var expansion = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "expansion")));
				var cluster = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "cluster")));
				var armorPiercing = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "armor_piercing")));
				var bleedingEnchantment = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "bleeding")));
				var longEdge = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "long_edge")));
				var surge = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "surge")));
				var tether = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "tether")));
				var rebound = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "rebound")));
				var hydroshock = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "hydroshock")));
				var overcharge = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "overcharge")));
				var comboStrike = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "combo_strike")));
				var explosiveArrow = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "explosive_arrow")));
				var arrowRain = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "arrow_rain")));
				var tracking = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "tracking")));
				var battleMomentum = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "battle_momentum")));
				var forcedMarch = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "forced_march")));
				var clarity = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "clarity")));
				var execution = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "execution")));
				var fallingStar = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "falling_star")));
				var shockRing = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "shock_ring")));
				var shield = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "shield")));
				var holyLight = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "holy_light")));
				var refining = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "refining")));
				var foundation = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "foundation")));
				var airForce = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "air_force")));
				var flyingHook = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "flying_hook")));
				var doubleJump = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath(MOD_ID, "double_jump")));

				// Books are accepted in this order, which is the order they appear in the tab;
				// each loop adds one book per level, so this one adds five books, levels 1 to 5.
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
				// Single-level enchantments get one book at level 1 only.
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
				}for (int level = 1; level <= 3; level++) {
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
				// The only four-level entry, giving books at levels 1, 2, 3 and 4.
				for (int level = 1; level <= 4; level++) {
					output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(armorPiercing, level)));
				}
				// Refining and clarity each get a single level-1 book; forced march then gets
				// levels 1 through 5.
				output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(refining, 1)));
output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(clarity, 1)));
for (int level = 1; level <= 5; level++) {
output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(forcedMarch, level)));
}

				// Shield, like sword aura and forced march, spans five levels.
				for (int level = 1; level <= 5; level++) {
					output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(shield, level)));
				}
				for (int level = 1; level <= 3; level++) {
					output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(holyLight, level)));
				}
				for (int level = 1; level <= 3; level++) {
					output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(foundation, level)));
				}
				// The last three single-level books; in total the list accepts 86 books: three
				// enchantments at five levels, one at four, twenty at three and seven at one (15 +
				// 4 + 60 + 7).
				output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(airForce, 1)));
				output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(flyingHook, 1)));
				output.accept(EnchantmentHelper.createBook(new EnchantmentInstance(doubleJump, 1)));
			})
			.build());

	/**
	 * Private constructor; the class only holds static registration state.
	 */
	private ModRegistries() {
	}

	/**
	 * Must be called once with the mod event bus, before the registry events fire; until then
	 * every holder above is unbound and has no value to return.
	 */
	public static void register(IEventBus modBus) {
		// Each register fires for its own registry, so the order of these three calls does not
		// change which entries exist.
		CREATIVE_MODE_TABS.register(modBus);
		MOB_EFFECTS.register(modBus);
		PARTICLE_TYPES.register(modBus);
	}
}
