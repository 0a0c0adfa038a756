/*
 * Defines a shield-bash packet with no fields. Its unit codec writes no bytes and decodes to one
 * shared instance, so the packet type's identifier is the only information sent.
 */
package cn.bridenex.oatz;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ShieldBashPayload() implements CustomPacketPayload {
    public static final Type<ShieldBashPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("wsee", "shield_bash"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShieldBashPayload> STREAM_CODEC =
            StreamCodec.unit(new ShieldBashPayload());

    @Override
    public Type<ShieldBashPayload> type() {
        return TYPE;
    }
}
