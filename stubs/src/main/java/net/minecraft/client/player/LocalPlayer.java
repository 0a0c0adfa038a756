// Stand-in for Minecraft's LocalPlayer: the client's own player, moved by the keys and reported to the server each tick.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private boolean wasSprinting;

    /** The player the server announced at login: its entity id, UUID and name. */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, int id, UUID uuid, String name) {
        super(level, name);
        this.minecraft = minecraft;
        setId(id);
        setUUID(uuid);
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    /** The client moves its own player. */
    @Override
    protected boolean isControlledByLocalInstance() {
        return true;
    }

    /** Reads the movement keys, moves, then sends the position and motion to the server as the move packet does. */
    @Override
    public void tick() {
        boolean forward = minecraft.options.keyUp.isDown();
        zza = forward ? 0.98F : 0.0F;
        setJumping(minecraft.options.keyJump.isDown());
        setShiftKeyDown(minecraft.options.keyShift.isDown());
        setSprinting(forward && (minecraft.options.keySprint.isDown() || isSprinting()));
        super.tick();
        sendPosition();
    }

    private void sendPosition() {
        if (minecraft.getConnection() == null) {
            return;
        }
        if (isSprinting() != wasSprinting) {
            wasSprinting = isSprinting();
            minecraft.getConnection().send(new ServerboundPlayerCommandPacket(wasSprinting
                    ? ServerboundPlayerCommandPacket.Action.START_SPRINTING
                    : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
        }
        minecraft.getConnection().send(new ServerboundMovePlayerPacket(getX(), getY(), getZ(), getYRot(), getXRot(),
                onGround(), getDeltaMovement()));
    }

    /** The server's use of an item, as its entity data tells the client: started, kept or stopped. */
    public void syncUseItem(InteractionHand hand, int remainingTicks) {
        if (hand == null) {
            stopUsingItem();
            return;
        }
        if (!isUsingItem() || getUsedItemHand() != hand || getItemInHand(hand) != useItem) {
            stopUsingItem();
            startUsingItem(hand);
        }
        useItemRemaining = remainingTicks;
    }
}
