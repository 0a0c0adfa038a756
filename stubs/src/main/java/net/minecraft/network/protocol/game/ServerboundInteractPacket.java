// Stand-in for Minecraft's ServerboundInteractPacket: the client attacks an entity by id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundInteractPacket(int entityId) implements Packet<ServerGamePacketListener> {
    public static ServerboundInteractPacket createAttackPacket(int entityId) {
        return new ServerboundInteractPacket(entityId);
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}
