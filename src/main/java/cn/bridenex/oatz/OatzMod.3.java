package cn.bridenex.oatz;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class OatzMod implements ModInitializer {
    private static final Identifier REFINING_ID = Identifier.fromNamespaceAndPath("wsee", "refining");
    private static final Identifier AIR_FORCE_ID = Identifier.fromNamespaceAndPath("wsee", "air_force");
    private static final Identifier FLYING_HOOK_ID = Identifier.fromNamespaceAndPath("wsee", "flying_hook");

    private static final TagKey<Block> REFINABLE_ORES = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("wsee", "refinable_ores")
    );

    private static final TagKey<Item> AIR_FORCE_FISH = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("wsee", "air_force_fish")
    );

    private static final TagKey<Item> AIR_FORCE_UNOBTAINABLE = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("wsee", "air_force_unobtainable")
    );

    private static final TagKey<Item> AIR_FORCE_ADMIN_BLACKLIST = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("wsee", "air_force_admin_blacklist")
    );

    private static final TagKey<Item> AIR_FORCE_BLACKLIST = TagKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("wsee", "air_force_blacklist")
    );

    private final Map<UUID, Integer> cooldowns = new HashMap<>();
    private final Map<UUID, Long> expansionShotTicks = new HashMap<>();
    private final Map<UUID, PendingMeleeAttack> pendingMeleeAttacks = new HashMap<>();
    private final Map<UUID, PendingComboAttack> pendingComboAttacks = new HashMap<>();
    private final Map<ResourceKey<Level>, Long> explosiveStateTicks = new HashMap<>();
    private final Map<UUID, FlyingHookState> flyingHooks = new HashMap<>();
    private final Map<UUID, FallingStarAttack> fallingStarAttacks = new HashMap<>();
    private final Map<UUID, ShockRingAttack> shockRingAttacks = new HashMap<>();

    private record PendingMeleeAttack(UUID target, long tick) {
    }

    private record PendingComboAttack(UUID target, long tick, ItemStack weapon, int level, int stage) {
    }

    private void onAnvilUpdate(final AnvilUpdateEvent event) {
        ItemStack output = event.getOutput();
        if (output.isEmpty() || output.is(Items.ENCHANTED_BOOK)) {
            return;
        }
        Registry<Enchantment> enchantments = event.getPlayer().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (Identifier id : OATZ_ENCHANTMENT_IDS) {
            Holder<Enchantment> holder = enchantments.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
            if (EnchantmentHelper.getEnchantmentsForCrafting(output).getLevel(holder) > 0 && !isValidEnchantmentItem(output, id)) {
                event.setOutput(ItemStack.EMPTY);
                event.setXpCost(0);
                event.setMaterialCost(0);
                event.setCanceled(true);
                break;
            }
        }
    }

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

    private void onBlockDrops(final BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof Player player) || !event.getState().is(REFINABLE_ORES) || enchantmentLevel(player, event.getTool(), REFINING_ID) <= 0) {
            return;
        }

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

    private void onItemFished(final ItemFishedEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        ItemStack rod = player.getMainHandItem().is(Items.FISHING_ROD) ? player.getMainHandItem() : player.getOffhandItem();
        if (!rod.is(Items.FISHING_ROD)) {
            return;
        }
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
        List<ItemStack> candidates = airForcePoolForRoll(pools, luckLevel, player.getRandom().nextDouble());
        if (candidates.isEmpty()) {
            candidates = pools.values().stream().flatMap(List::stream).toList();
            if (candidates.isEmpty()) {
                return;
            }
        }
        ItemStack selected = candidates.get(player.getRandom().nextInt(candidates.size()));
        event.getDrops().clear();
        event.getDrops().add(selected);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(), 4, 0.3, 0.4, 0.3, 0.02);
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.35F, selected.getRarity() == Rarity.EPIC ? 1.4F : selected.getRarity() == Rarity.RARE ? 1.15F : 1.0F);
        }
    }

    private static List<ItemStack> airForcePoolForRoll(Map<Rarity, List<ItemStack>> pools, int luckLevel, double roll) {
        int level = Mth.clamp(luckLevel, 0, 3);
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

        Entity entity = player.level() instanceof ServerLevel serverLevel ? serverLevel.getEntity(state.hook) : null;
        if (!(entity instanceof FishingHook hook) || !hook.isAlive()) {
            flyingHooks.remove(player.getUUID());
            return;
        }

        Vec3 anchor = resolveFishingAnchor(hook, state);
        if (anchor == null) {
            return;
        }
        state.anchor = anchor;
        state.pulling = true;
        player.fallDistance = 0.0;
        player.level().playSound(null, player.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 0.75F, 1.2F);
        if (player.level() instanceof ServerLevel levelWorld) {
            levelWorld.sendParticles(ParticleTypes.CLOUD, anchor.x, anchor.y, anchor.z, 4 + level, 0.25, 0.25, 0.25, 0.03);
        }
        event.setCanceled(true);
    }

    private void tickFlyingHook(final Player player) {
        UUID id = player.getUUID();
        FlyingHookState state = flyingHooks.get(id);
        if (state == null) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level) || player.isDeadOrDying() || !state.dimension.equals(player.level().dimension())) {
            flyingHooks.remove(id);
            return;
        }
        Entity entity = level.getEntity(state.hook);
        if (!(entity instanceof FishingHook hook) || !hook.isAlive()) {
            flyingHooks.remove(id);
            return;
        }
        int levelValue = enchantmentLevel(player, player.getMainHandItem(), FLYING_HOOK_ID);
        if (levelValue <= 0 && enchantmentLevel(player, player.getOffhandItem(), FLYING_HOOK_ID) <= 0) {
            flyingHooks.remove(id);
            return;
        }
        if (!state.pulling) {
            return;
        }

        Vec3 anchor = resolveFishingAnchor(hook, state);
        if (anchor == null) {
            flyingHooks.remove(id);
            hook.discard();
            return;
        }
        state.anchor = anchor;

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
        if (!Double.isNaN(state.lastDistance) && state.lastDistance - distance < 0.1) {
            state.stuckTicks++;
        } else {
            state.stuckTicks = 0;
        }
        state.lastDistance = distance;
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
        Vec3 velocity = direction.normalize().scale(flyingHookPullSpeed(state.level));
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        player.fallDistance = 0.0;
        if (state.ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.5, player.getZ(), 1 + state.level / 2, 0.12, 0.12, 0.12, 0.01);
        }
    }

    private static double flyingHookPullSpeed(final int level) {
        return switch (level) {
            case 1 -> 0.55;
            case 2 -> 0.65;
            case 3 -> 0.75;
            case 4 -> 0.85;
            default -> 0.95;
        };
    }

    private static final Method FISHING_HOOKED_ENTITY = findFishingHookedEntityMethod();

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

    private void onPlayerTick(final PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        tickLongEdgeRange(player);
        if (player.level().isClientSide()) {
            return;
        }
        cooldowns.computeIfPresent(player.getUUID(), (id, ticks) -> ticks <= 1 ? null : ticks - 1);
        tickSlowModifier(player.level());
        expansionShotTicks.remove(player.getUUID());
        releaseQueuedShot(player);
        tickChestEnchantments(player);
        tickOverchargeParticles(player);
        tickSwordWave(player);
        if (player.level() instanceof ServerLevel level) {
            long gameTime = level.getGameTime();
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

        private FlyingHookState(final UUID hook, final int level, final ResourceKey<Level> dimension) {
            this.hook = hook;
            this.level = level;
            this.dimension = dimension;
        }
    }

    private record FallingStarAttack(UUID target, int level, double fallDistance, long tick) {
    }

    private static final class ShockRingAttack {
        private final UUID target;
        private final int level;
        private final double fallDistance;
        private final long tick;
        private float baseDamage;

        private ShockRingAttack(final UUID target, final int level, final double fallDistance, final long tick) {
            this.target = target;
            this.level = level;
            this.fallDistance = fallDistance;
            this.tick = tick;
        }
    }

}
