/*
 * Carries the state of an anvil result between listeners: the player is fixed, while the output
 * stack, experience cost, material cost and canceled flag can each be read and replaced.
 */
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final Player player;
    private ItemStack output;
    private int xpCost;
    private int materialCost;
    private boolean canceled;

    /**
     * Only the player and output are taken here, so both costs start at zero and the event starts
     * not canceled until a listener sets them.
     */
    public AnvilUpdateEvent(Player player, ItemStack output) {
        this.player = player;
        this.output = output;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getOutput() {
        return output;
    }

    /**
     * Replaces the stored reference, so later getOutput calls return the new stack.
     */
    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public void setXpCost(int cost) {
        this.xpCost = cost;
    }

    public int getXpCost() {
        return xpCost;
    }

    public void setMaterialCost(int cost) {
        this.materialCost = cost;
    }

    public int getMaterialCost() {
        return materialCost;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
