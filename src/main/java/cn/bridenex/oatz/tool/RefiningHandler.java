/*
 * Smelts a block's drops in place when a player breaks a block in the refinable_ores tag with a
 * tool that has Refining but not Silk Touch. onBlockDrops reads the player, block state and tool
 * from the drops event, looks up a smelting recipe for each dropped stack and swaps in the result.
 * RefiningRules scales the result count so stacks the loot table multiplied stay multiplied. If
 * any drop changed, flame, smoke and a furnace crackle play once at the block.
 */
package cn.bridenex.oatz.tool;

import cn.bridenex.oatz.enchantment.EnchantmentUtil;
import cn.bridenex.oatz.registry.ModEnchantments;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class RefiningHandler {
    private static final String MOD_ID = "wsee";
    /**
     * The tag lives under the "wsee" namespace; blocks not in it keep their normal drops.
     */
    private static final TagKey<Block> REFINABLE_ORES = TagKey.create(
        Registries.BLOCK,
        Identifier.fromNamespaceAndPath(MOD_ID, "refinable_ores"));

    private RefiningHandler() {
    }

    public static void onBlockDrops(BlockDropsEvent event) {
        // An instanceof test is false for null, so breaks with no breaker stop here, as do breaks
        // by non-player entities.
        if (!(event.getBreaker() instanceof Player player)
            || !event.getState().is(REFINABLE_ORES)
            || EnchantmentUtil.enchantmentLevel(player, event.getTool(), ModEnchantments.REFINING_ID) <= 0) {
            return;
        }
        Holder<Enchantment> silkTouch = event.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH);
        // Silk Touch takes precedence, so the block's own drop is never smelted.
        if (EnchantmentHelper.getItemEnchantmentLevel(silkTouch, event.getTool()) > 0) {
            return;
        }

        // Set once any drop changes, so effects play once per break rather than once per drop.
        boolean converted = false;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack input = drop.getItem();
            if (input.isEmpty()) {
                continue;
            }
            Optional<RecipeHolder<SmeltingRecipe>> recipe = event.getLevel().recipeAccess().getRecipeFor(
                    RecipeType.SMELTING,
                    new SingleRecipeInput(input),
                    event.getLevel());
            // Drops with no smelting recipe are left as they were.
            if (recipe.isEmpty()) {
                continue;
            }
            ItemStack result = recipe.get().value().assemble(new SingleRecipeInput(input));
            if (result.isEmpty()) {
                continue;
            }

            // For example, a recipe yielding 1 and a fortune drop of 3 gives 3; a result count of
            // 0 is treated as 1.
            int outputCount = RefiningRules.fortunePreservingCount(result.getCount(), input.getCount());
            // The existing item entity gets a new stack, so the drop list itself is not changed.
            drop.setItem(result.copyWithCount(outputCount));
            converted = true;
        }

        if (converted) {
            ServerLevel level = event.getLevel();
            BlockPos pos = event.getPos();
            // Particles appear just above the centre of the broken block.
            level.sendParticles(ParticleTypes.FLAME,
                    pos.getX() + .5, pos.getY() + .65, pos.getZ() + .5,
                    4, .2, .2, .2, .015);
            level.sendParticles(ParticleTypes.SMOKE,
                    pos.getX() + .5, pos.getY() + .7, pos.getZ() + .5,
                    2, .15, .15, .15, .01);
            // With a null player, every nearby player hears the sound, the breaker included.
            level.playSound(null, pos,
                    SoundEvents.FURNACE_FIRE_CRACKLE,
                    SoundSource.BLOCKS, .35f, 1.2f);
        }
    }
}
