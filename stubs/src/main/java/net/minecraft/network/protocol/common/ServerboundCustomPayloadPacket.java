// Stand-in for Minecraft's ServerboundCustomPayloadPacket: an encoded mod payload sent to the server.
package net.minecraft.network.protocol.common;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

/**
 * Carries raw bytes in this stub; the game's packet holds a payload object.
 */
public record ServerboundCustomPayloadPacket(ByteBuf data) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
