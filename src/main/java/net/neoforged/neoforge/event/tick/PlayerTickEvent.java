/*
 * Holds the pre-tick event for a player inside a holder class that cannot be built; Pre carries
 * only the player.
 */
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public final class PlayerTickEvent {
    private PlayerTickEvent() {}

    public static final class Pre extends Event {
        private final Player entity;

        public Pre(Player entity) {
            this.entity = entity;
        }

        public Player getEntity() {
            return entity;
        }
    }
}
