// Stand-in for Minecraft's RecipeType: the kind of a recipe (only smelting is declared).
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>("smelting");

    private final String name;

    private RecipeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
