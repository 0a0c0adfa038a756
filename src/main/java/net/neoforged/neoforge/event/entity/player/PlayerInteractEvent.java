package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PlayerInteractEvent {
    private PlayerInteractEvent() {}

    public static final class LeftClickEmpty {
        private final Player entity;

        public LeftClickEmpty(Player entity) {
            this.entity = entity;
        }

        public Player getEntity() {
            return entity;
        }
    }

    public static final class RightClickItem {
        private final Player entity;
        private final ItemStack stack;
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
