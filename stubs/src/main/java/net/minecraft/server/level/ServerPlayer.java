// Stand-in for Minecraft's ServerPlayer: the server's player, with its connection and the client's reported movement.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private Vec3 lastKnownClientMovement = Vec3.ZERO;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    /** With a client connected the client moves the player (its move packets reach the server); else the server does. */
    @Override
    protected boolean isControlledByLocalInstance() {
        return connection == null || !connection.isConnected();
    }

    @Override
    public Vec3 getKnownMovement() {
        return connection != null && connection.isConnected() ? lastKnownClientMovement : super.getKnownMovement();
    }

    /** The action bar text goes to the client's gui, as the game's action-bar packet does. */
    @Override
    public void sendOverlayMessage(Component message) {
        super.sendOverlayMessage(message);
        if (connection != null) {
            connection.send(new ClientboundSetActionBarTextPacket(message));
        }
    }

    /** With a client, fall distance and landing come from its move packets (doCheckFallDamage), not the replayed move. */
    @Override
    protected void checkFallDamage(double y, boolean onGround) {
        if (connection == null || !connection.isConnected()) {
            super.checkFallDamage(y, onGround);
        }
    }

    /** The client's move: the fall distance grows while falling, and landing (the packet's on-ground) deals fall damage. */
    public void doCheckFallDamage(double movementX, double movementY, double movementZ, boolean onGround) {
        super.checkFallDamage(movementY, onGround);
    }

    /** The motion the client reported with its last move packet. */
    public void setKnownMovement(Vec3 movement) {
        this.lastKnownClientMovement = movement;
    }
}
