// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's in-memory game connection.
package net.minecraft.server.network;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerStatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private ClientPacketListener client;
    /** Where the client last put the player (or was told to); a different server position is a teleport. */
    private Vec3 lastClientPosition;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Joins the client's end and sends it the player's state; until then packets to the client are dropped. */
    public void connect(ClientPacketListener client) {
        this.client = client;
        this.lastClientPosition = null;
        sendPlayerState();
    }

    public void disconnect() {
        this.client = null;
    }

    public boolean isConnected() {
        return client != null;
    }

    /** Packets go over the in-memory connection as objects, as the integrated server's local channel does. */
    public void send(Packet<ClientGamePacketListener> packet) {
        if (client != null) {
            packet.handle(client);
        }
    }

    /** A mod payload is encoded with its registered STREAM_CODEC; the client decodes and handles it. */
    public void send(CustomPacketPayload payload) {
        if (client != null) {
            send(new ClientboundCustomPayloadPacket(
                    NetworkRegistry.encode(payload, PacketFlow.CLIENTBOUND, RegistryAccess.builtin())));
        }
    }

    /** Moves the player on the server and, at once, on the client, as the game's teleport does. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
        lastClientPosition = null;
        if (client != null) {
            sendPlayerState();
        }
    }

    /** End of a server tick: the player's state (and a teleport) go to the client, and motion set by the server. */
    public void tick() {
        if (client == null) {
            return;
        }
        sendPlayerState();
        if (player.syncVelocity) {
            player.syncVelocity = false;
            send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    private void sendPlayerState() {
        Vec3 teleport = null;
        if (!player.position().equals(lastClientPosition)) {
            teleport = player.position();
            lastClientPosition = teleport;
        }
        send(new ClientboundPlayerStatePacket(player, teleport));
    }

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (player.isRemoved()) {
            return;
        }
        if (!player.position().equals(lastClientPosition)) {
            // The server moved the player since the client's last move: the client is told, its move is ignored.
            sendPlayerState();
            return;
        }
        Vec3 target = new Vec3(packet.x(), packet.y(), packet.z());
        // The server replays the client's move, so collisions, fall distance and landing happen here too.
        Vec3 moved = target.subtract(player.position());
        player.move(MoverType.PLAYER, moved);
        player.setPos(target);
        lastClientPosition = player.position();
        player.setOnGround(packet.onGround());
        player.doCheckFallDamage(moved.x, moved.y, moved.z, packet.onGround());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setDeltaMovement(packet.motion());
        player.setKnownMovement(packet.motion());
    }

    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        InteractionHand hand = packet.getHand();
        packet.setResult(player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand));
    }

    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        if (packet.action() == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) {
            player.releaseUsingItem();
        }
    }

    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        if (target != null && target != player && player.isWithinAttackRange(target)) {
            player.attack(target);
        }
    }

    @Override
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        player.setSprinting(packet.action() == ServerboundPlayerCommandPacket.Action.START_SPRINTING);
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.data(), PacketFlow.SERVERBOUND, RegistryAccess.builtin(), player);
    }
}
