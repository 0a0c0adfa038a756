// Stand-in for Minecraft's ClientPacketListener: the client end of the in-memory game connection.
package net.minecraft.client.multiplayer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerStatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl server;
    private final Random random = new Random();

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void disconnect() {
        server.disconnect();
    }

    /** Packets go to the server end as objects, as the integrated server's local channel carries them. */
    public void send(Packet<ServerGamePacketListener> packet) {
        // The packet is handled at once on the calling thread, where the game's connection hands
        // it to the server thread.
        packet.handle(server);
    }

    /** A mod payload is encoded with its registered STREAM_CODEC; the server decodes and handles it. */
    public void send(CustomPacketPayload payload) {
        send(new ServerboundCustomPayloadPacket(
                NetworkRegistry.encode(payload, PacketFlow.SERVERBOUND, RegistryAccess.builtin())));
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(packet.getId());
        if (entity != null) {
            entity.setDeltaMovement(packet.getMovement());
        }
    }

    @Override
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        if (minecraft.level == null) {
            return;
        }
        if (packet.count() == 0) {
            minecraft.particleEngine.createParticle(packet.particle(), packet.x(), packet.y(), packet.z(),
                    packet.maxSpeed() * packet.xDist(), packet.maxSpeed() * packet.yDist(),
                    packet.maxSpeed() * packet.zDist());
            return;
        }
        for (int i = 0; i < packet.count(); i++) {
            minecraft.particleEngine.createParticle(packet.particle(),
                    packet.x() + random.nextGaussian() * packet.xDist(),
                    packet.y() + random.nextGaussian() * packet.yDist(),
                    packet.z() + random.nextGaussian() * packet.zDist(),
                    random.nextGaussian() * packet.maxSpeed(),
                    random.nextGaussian() * packet.maxSpeed(),
                    random.nextGaussian() * packet.maxSpeed());
        }
    }

    @Override
    public void setActionBarText(ClientboundSetActionBarTextPacket packet) {
        minecraft.gui.setOverlayMessage(packet.text(), false);
    }

    @Override
    public void handlePlayerState(ClientboundPlayerStatePacket packet) {
        if (minecraft.player != null) {
            packet.applyTo(minecraft.player, minecraft.level);
        }
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.data(), PacketFlow.CLIENTBOUND, RegistryAccess.builtin(), minecraft.player);
    }
}
