// Stand-in for Minecraft's ServerboundUseItemPacket: the client uses the item in a hand; the server's answer is kept.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private InteractionResult result = InteractionResult.PASS;

    public ServerboundUseItemPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The result of the use on the server (the in-memory connection hands it back, in place of client prediction). */
    public InteractionResult result() {
        return result;
    }

    public void setResult(InteractionResult result) {
        this.result = result;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleUseItem(this);
    }
}
