/*
 * Replaces a fishing catch with one random registered item when the hook or a rod carries the wsee
 * air_force enchantment, and empties the catch when flying hook applies. replaceLoot picks between
 * vanilla loot, no loot or a replacement. poolsFromRegisteredItems scans the item registry into
 * per-rarity lists filtered by isCandidate. poolForRoll chooses a list from a luck-scaled roll,
 * and replaceLootWithAirForce draws one stack from it and plays particles and a sound on the
 * server. No state is kept between calls, so the pools are rebuilt for every catch.
 */
package cn.bridenex.oatz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class AirForceFishing {
    /**
     * Boolean flag read from the hook's persistent data; when true, the replacement applies even
     * if no checked rod has the enchantment.
     */
    public static final String ACTIVE_KEY = "wsee_air_force_active";
    private static final Identifier AIR_FORCE_ID = Identifier.fromNamespaceAndPath("wsee", "air_force");
    private static final Identifier FLYING_HOOK_ID = Identifier.fromNamespaceAndPath("wsee", "flying_hook");
    private static final TagKey<Item> AIR_FORCE_FISH = itemTag("air_force_fish");
    private static final TagKey<Item> AIR_FORCE_UNOBTAINABLE = itemTag("air_force_unobtainable");
    private static final TagKey<Item> AIR_FORCE_ADMIN_BLACKLIST = itemTag("air_force_admin_blacklist");
    private static final TagKey<Item> AIR_FORCE_BLACKLIST = itemTag("air_force_blacklist");

    private AirForceFishing() {
    }

    /**
     * Client-side calls and hooks without a player owner get vanillaLoot back unchanged, so only
     * the server ever replaces loot.
     */
    public static List<ItemStack> replaceLoot(FishingHook hook, ItemStack rod, List<ItemStack> vanillaLoot) {
        Player owner = hook.getPlayerOwner();
        if (owner == null || hook.level().isClientSide()) {
            return vanillaLoot;
        }
        // Flying hook is checked before air force and wins: a stored hook level above zero, or the
        // enchantment on the given rod, yields an empty catch even if air force is also present.
        if (hook.getPersistentData().getIntOr("wsee_flying_hook_level", 0) > 0
                || enchantmentLevel(owner, rod, FLYING_HOOK_ID) > 0) {
            return List.of();
        }
        // Air force counts from any of three sources: the stored hook flag, the rod passed in, or
        // whichever fishing rod the owner holds now (main hand first).
        boolean airForceActive = hook.getPersistentData().getBooleanOr(ACTIVE_KEY, false)
                || enchantmentLevel(owner, rod, AIR_FORCE_ID) > 0
                || enchantmentLevel(owner, activeHeldRod(owner), AIR_FORCE_ID) > 0;
        if (!airForceActive) {
            return vanillaLoot;
        }
        return replaceLootWithAirForce(hook, owner, rod, poolsFromRegisteredItems(hook));
    }

    private static List<ItemStack> replaceLootWithAirForce(
            FishingHook hook,
            Player owner,
            ItemStack rod,
            Map<Rarity, List<ItemStack>> pools
    ) {
        // With every rarity list empty there is nothing to draw, so the catch is empty rather than
        // vanilla.
        if (pools.values().stream().allMatch(List::isEmpty)) {
            return List.of();
        }
        // Luck of the Sea is taken from the rod, then the main hand, then the off hand; the first
        // level above zero wins and the rest are not read.
        int luckLevel = enchantmentLevel(owner, rod, Enchantments.LUCK_OF_THE_SEA);
        if (luckLevel <= 0) {
            luckLevel = enchantmentLevel(owner, owner.getMainHandItem(), Enchantments.LUCK_OF_THE_SEA);
        }
        if (luckLevel <= 0) {
            luckLevel = enchantmentLevel(owner, owner.getOffhandItem(), Enchantments.LUCK_OF_THE_SEA);
        }
        // poolForRoll only falls back downward, so if only EPIC has items and the roll lands on
        // COMMON it returns empty; the next step then draws from all items of every rarity.
        List<ItemStack> candidates = poolForRoll(pools, luckLevel, owner.getRandom().nextDouble());
        if (candidates.isEmpty()) {
            candidates = pools.values().stream().flatMap(Collection::stream).toList();
        }
        if (candidates.isEmpty()) {
            return List.of();
        }
        // copyWithCount(1) hands out a copy, so the stack kept in the pool is not the one given to
        // the player.
        ItemStack selected = candidates.get(owner.getRandom().nextInt(candidates.size())).copyWithCount(1);
        if (hook.level() instanceof ServerLevel level) {
            // Four enchant particles with a small spread around the owner, one block above the
            // feet.
            level.sendParticles(
                    ParticleTypes.ENCHANT,
                    owner.getX(),
                    owner.getY() + 1.0,
                    owner.getZ(),
                    4,
                    0.3,
                    0.4,
                    0.3,
                    0.02
            );
            // A null player makes the sound play for everyone nearby, the owner included; the
            // pitch is 1.4 for EPIC, 1.15 for RARE and 1.0 otherwise.
            level.playSound(
                    null,
                    owner.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS,
                    0.35F,
                    selected.getRarity() == Rarity.EPIC ? 1.4F : selected.getRarity() == Rarity.RARE ? 1.15F : 1.0F
            );
        }
        return List.of(selected);
    }

    /**
     * Every Rarity is given an empty list up front, so pools.get(candidate.getRarity()) below
     * never returns null.
     */
    private static Map<Rarity, List<ItemStack>> poolsFromRegisteredItems(FishingHook hook) {
        Map<Rarity, List<ItemStack>> pools = new EnumMap<>(Rarity.class);
        for (Rarity rarity : Rarity.values()) {
            pools.put(rarity, new ArrayList<>());
        }
        Registry<Item> itemLookup = hook.level().registryAccess().lookupOrThrow(Registries.ITEM);
        itemLookup.listElements().forEach(holder -> {
            Item item = holder.value();
            // Rarity is read from a fresh one-item stack, so it reflects the item's default
            // components only.
            ItemStack candidate = new ItemStack(item, 1);
            if (!isCandidate(item, candidate)) {
                return;
            }
            pools.get(candidate.getRarity()).add(candidate);
        });
        return pools;
    }

    /**
     * An item qualifies only if it is not air, not in the fishes tag or any of the four wsee tags,
     * not on the hard-coded technical list, and its stack is not empty.
     */
    private static boolean isCandidate(Item item, ItemStack candidate) {
        return item != Items.AIR
                && !candidate.is(ItemTags.FISHES)
                && !candidate.is(AIR_FORCE_FISH)
                && !candidate.is(AIR_FORCE_UNOBTAINABLE)
                && !candidate.is(AIR_FORCE_ADMIN_BLACKLIST)
                && !candidate.is(AIR_FORCE_BLACKLIST)
                && !isBuiltInTechnicalItem(item)
                && !candidate.isEmpty();
    }

    /**
     * Thresholds add up from EPIC down. At luck 0, a roll below 0.01 gives EPIC, below 0.06 RARE,
     * below 0.18 UNCOMMON, and anything else COMMON. At luck 3 the limits are 0.04, 0.15 and 0.33.
     * Example: a roll of 0.07 gives UNCOMMON at luck 0 but RARE at luck 3. Luck above 3 is treated
     * as 3.
     */
    private static List<ItemStack> poolForRoll(Map<Rarity, List<ItemStack>> pools, int luckLevel, double roll) {
        int level = Mth.clamp(luckLevel, 0, 3);
        double epic = level == 0 ? 0.01 : level == 1 ? 0.015 : level == 2 ? 0.025 : 0.04;
        double rare = level == 0 ? 0.05 : level == 1 ? 0.065 : level == 2 ? 0.085 : 0.11;
        double uncommon = level == 0 ? 0.12 : level == 1 ? 0.14 : level == 2 ? 0.16 : 0.18;
        Rarity selected;
        if (roll < epic) {
            selected = Rarity.EPIC;
        } else if (roll < epic + rare) {
            selected = Rarity.RARE;
        } else if (roll < epic + rare + uncommon) {
            selected = Rarity.UNCOMMON;
        } else {
            selected = Rarity.COMMON;
        }
        // The rolled rarity is tried first, then RARE, UNCOMMON and COMMON in that order. EPIC is
        // tried only when it was rolled, so an empty list comes back only if no tried rarity has
        // items.
        for (Rarity fallback : new Rarity[] {selected, Rarity.RARE, Rarity.UNCOMMON, Rarity.COMMON}) {
            List<ItemStack> pool = pools.get(fallback);
            if (pool != null && !pool.isEmpty()) {
                return pool;
            }
        }
        return List.of();
    }

    /**
     * Matched by identity against fixed Items constants, in addition to the tag-based exclusions.
     */
    private static boolean isBuiltInTechnicalItem(Item item) {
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
     * getOrThrow throws if the wsee enchantment id is not in the level's enchantment registry, so
     * every call needs that enchantment registered.
     */
    private static int enchantmentLevel(Player owner, ItemStack rod, Identifier id) {
        Holder<Enchantment> enchantment = owner.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, rod);
    }

    /**
     * Same lookup as the Identifier overload, for built-in keys such as Luck of the Sea.
     */
    private static int enchantmentLevel(Player owner, ItemStack rod, ResourceKey<Enchantment> key) {
        Holder<Enchantment> enchantment = owner.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(key);
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, rod);
    }

    /**
     * Prefers the main hand; returns ItemStack.EMPTY when neither hand holds a vanilla fishing
     * rod.
     */
    private static ItemStack activeHeldRod(Player owner) {
        if (owner.getMainHandItem().is(Items.FISHING_ROD)) {
            return owner.getMainHandItem();
        }
        if (owner.getOffhandItem().is(Items.FISHING_ROD)) {
            return owner.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Builds item tags in the wsee namespace; their members come from data, not from this class.
     */
    private static TagKey<Item> itemTag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("wsee", path));
    }
}
