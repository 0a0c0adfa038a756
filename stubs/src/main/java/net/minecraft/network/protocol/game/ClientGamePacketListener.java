// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public interface ClientGamePacketListener {
    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleParticleEvent(ClientboundLevelParticlesPacket packet);

    void setActionBarText(ClientboundSetActionBarTextPacket packet);

    /**
     * The game's listener has no such method; it gets this state as several separate packets.
     */
    void handlePlayerState(ClientboundPlayerStatePacket packet);

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
}
