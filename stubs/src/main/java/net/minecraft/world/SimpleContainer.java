// Stand-in for Minecraft's SimpleContainer: a container backed by a list of stacks that reports its changes.
package net.minecraft.world;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;
    private Consumer<Container> listener = container -> {
    };

    public SimpleContainer(int size) {
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /** Called after every change (a menu recomputes its result). */
    public void addListener(Consumer<Container> listener) {
        this.listener = listener;
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    @Override
    public void setChanged() {
        listener.accept(this);
    }
}
