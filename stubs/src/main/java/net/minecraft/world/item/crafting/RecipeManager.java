// Stand-in for Minecraft's RecipeManager: the recipes a server knows (the vanilla smelting recipes of declared items).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RecipeManager {
    private static final RecipeManager VANILLA = new RecipeManager();

    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Only these smelting recipes are built, once, in code; vanilla loads every recipe type from
     * data packs.
     */
    private RecipeManager() {
        smelt(0.7F, "iron_ingot", "raw_iron", "iron_ore", "deepslate_iron_ore");
        smelt(0.7F, "copper_ingot", "raw_copper", "copper_ore", "deepslate_copper_ore");
        smelt(1.0F, "gold_ingot", "raw_gold", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
        smelt(0.1F, "coal", "coal_ore", "deepslate_coal_ore");
        smelt(0.7F, "redstone", "redstone_ore", "deepslate_redstone_ore");
        smelt(0.2F, "lapis_lazuli", "lapis_ore", "deepslate_lapis_ore");
        smelt(1.0F, "diamond", "diamond_ore", "deepslate_diamond_ore");
        smelt(1.0F, "emerald", "emerald_ore", "deepslate_emerald_ore");
        smelt(0.2F, "quartz", "nether_quartz_ore");
        smelt(2.0F, "netherite_scrap", "ancient_debris");
        smelt(0.1F, "stone", "cobblestone");
        smelt(0.1F, "deepslate", "cobbled_deepslate");
        smelt(0.1F, "glass", "sand");
        smelt(0.15F, "charcoal", "oak_log");
        smelt(0.35F, "cooked_cod", "cod");
        smelt(0.35F, "cooked_salmon", "salmon");
    }

    /** The recipes of the host's server (ServerLevel.recipeAccess() returns this). */
    public static RecipeManager vanilla() {
        return VANILLA;
    }

    private void smelt(float experience, String result, String... ingredients) {
        Item output = item(result);
        for (String ingredient : ingredients) {
            // Every id here follows result_from_smelting_ingredient; vanilla uses that pattern for
            // ore and raw metal recipes but plain ids such as stone or glass for others.
            String path = result + "_from_smelting_" + ingredient;
            recipes.add(new RecipeHolder<>(Identifier.withDefaultNamespace(path),
                    new SmeltingRecipe(item(ingredient), new ItemStack(output), experience)));
        }
    }

    private static Item item(String path) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
        if (item == null) {
            throw new IllegalStateException("Recipe names an undeclared item: " + path);
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }
}
