// Stand-in for Minecraft's SmeltingRecipe: a furnace recipe from one ingredient item to a result stack.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    /**
     * Vanilla holds an Ingredient that can match many items, and a cooking time; this has neither.
     */
    private final Item ingredient;
    private final ItemStack result;
    private final float experience;

    public SmeltingRecipe(Item ingredient, ItemStack result, float experience) {
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return input.item().is(ingredient);
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        return result.copy();
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }

    public float experience() {
        return experience;
    }
}
