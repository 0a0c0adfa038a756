// Stand-in for Minecraft's ServerboundPlayerCommandPacket: the client starts or stops sprinting.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    public enum Action {
        START_SPRINTING,
        STOP_SPRINTING
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handlePlayerCommand(this);
    }
}
