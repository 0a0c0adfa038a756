/*
 * Reports a player and the stack they enchanted; both fields are final, so listeners read the
 * event but cannot swap the player or the stack reference.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public final class PlayerEnchantItemEvent extends Event {
    private final Player entity;
    private final ItemStack item;

    public PlayerEnchantItemEvent(Player entity, ItemStack item) {
        this.entity = entity;
        this.item = item;
    }

    public Player getEntity() {
        return entity;
    }

    public ItemStack getEnchantedItem() {
        return item;
    }
}
