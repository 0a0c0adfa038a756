// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player action, here releasing the item in use.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action) implements Packet<ServerGamePacketListener> {
    public enum Action {
        RELEASE_USE_ITEM
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handlePlayerAction(this);
    }
}
