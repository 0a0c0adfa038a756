// Stand-in for Minecraft's ServerGamePacketListener: the server side of the game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public interface ServerGamePacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);

    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
