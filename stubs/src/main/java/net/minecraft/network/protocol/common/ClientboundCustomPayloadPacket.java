// Stand-in for Minecraft's ClientboundCustomPayloadPacket: an encoded mod payload sent to the client.
package net.minecraft.network.protocol.common;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * Carries raw bytes in this stub; the game's packet holds a payload object.
 */
public record ClientboundCustomPayloadPacket(ByteBuf data) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
