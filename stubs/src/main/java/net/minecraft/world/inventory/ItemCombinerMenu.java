// Stand-in for Minecraft's ItemCombinerMenu: two input slots combined into a result slot (anvil, smithing table).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCombinerMenu {
    // Not final: the mod's mixin shadows these two fields as plain fields.
    protected ResultContainer resultSlots = new ResultContainer();
    protected Player player;
    protected final Container inputSlots;

    protected ItemCombinerMenu(Player player) {
        this.player = player;
        SimpleContainer inputs = new SimpleContainer(2);
        inputs.addListener(this::slotsChanged);
        this.inputSlots = inputs;
    }

    /** Recomputes the result whenever an input changes. */
    public void slotsChanged(Container container) {
        if (container == inputSlots) {
            createResult();
        }
    }

    public abstract void createResult();

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    /** Puts a stack in input slot 0 (left) or 1 (right), as a player placing it. */
    public void setInput(int slot, ItemStack stack) {
        inputSlots.setItem(slot, stack);
    }

    public ItemStack getInput(int slot) {
        return inputSlots.getItem(slot);
    }

    public ItemStack getResult() {
        return resultSlots.getItem(0);
    }

    /** The player takes the result (if allowed): returns it and consumes the inputs, else returns EMPTY. */
    public ItemStack takeResult() {
        ItemStack result = resultSlots.getItem(0);
        if (result.isEmpty() || !mayPickup(player, true)) {
            return ItemStack.EMPTY;
        }
        resultSlots.setItem(0, ItemStack.EMPTY);
        onTake(player, result);
        return result;
    }
}
