/*
 * Groups two player interaction events under a holder class that cannot be built. LeftClickEmpty
 * carries only the player, while RightClickItem also carries the item stack and can be canceled
 * through its own flag.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class PlayerInteractEvent {
    private PlayerInteractEvent() {}

    public static final class LeftClickEmpty extends Event {
        private final Player entity;

        public LeftClickEmpty(Player entity) {
            this.entity = entity;
        }

        public Player getEntity() {
            return entity;
        }
    }

    public static final class RightClickItem extends Event implements ICancellableEvent {
        private final Player entity;
        /**
         * Final reference, so getItemStack always returns the stack the event was built with.
         */
        private final ItemStack stack;
        /**
         * Starts false and changes only through setCanceled; setCanceled and isCanceled implement
         * ICancellableEvent's flag.
         */
        private boolean canceled;

        public RightClickItem(Player entity, ItemStack stack) {
            this.entity = entity;
            this.stack = stack;
        }

        public Player getEntity() {
            return entity;
        }

        public ItemStack getItemStack() {
            return stack;
        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }
}
