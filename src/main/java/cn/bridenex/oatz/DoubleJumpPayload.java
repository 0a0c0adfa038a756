/*
 * Empty client-to-server signal asking for a double jump; the unit codec writes no bytes and
 * always decodes to the same instance.
 */
package cn.bridenex.oatz;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DoubleJumpPayload() implements CustomPacketPayload {
    public static final Type<DoubleJumpPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("wsee", "double_jump"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DoubleJumpPayload> STREAM_CODEC =
            StreamCodec.unit(new DoubleJumpPayload());

    @Override
    public Type<DoubleJumpPayload> type() {
        return TYPE;
    }
}
