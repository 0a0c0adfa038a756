/*
 * Hands listeners the player and the list of fished stacks, both fixed at construction.
 */
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public final class ItemFishedEvent extends Event {
    private final Player entity;
    private final List<ItemStack> drops;

    public ItemFishedEvent(Player entity, List<ItemStack> drops) {
        this.entity = entity;
        this.drops = drops;
    }

    public Player getEntity() {
        return entity;
    }

    /**
     * Returns the list given to the constructor, not a copy, so changes made through it reach the
     * caller's list.
     */
    public List<ItemStack> getDrops() {
        return drops;
    }
}
