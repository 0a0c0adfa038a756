// Stand-in for NeoForge's ClientPacketDistributor: sends payloads from the client to the server.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": the client is not connected");
        }
        connection.send(payload);
        for (CustomPacketPayload other : payloads) {
            connection.send(other);
        }
    }
}
