// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        ItemStack taken = stack.split(amount);
        setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return taken;
    }

    default boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    default void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }

    /**
     * This stub makes setChanged an empty default. In the game's Container it has no default, and
     * each container implements it.
     */
    default void setChanged() {
    }
}
