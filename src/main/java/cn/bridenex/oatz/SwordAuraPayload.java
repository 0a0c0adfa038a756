package cn.bridenex.oatz;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Defines a sword-aura packet with no fields. Its unit codec writes no bytes and decodes to one
 * shared instance, so the packet type's identifier is the only information sent.
 */
public record SwordAuraPayload() implements CustomPacketPayload {
    public static final Type<SwordAuraPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("wsee", "sword_aura"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SwordAuraPayload> STREAM_CODEC =
            StreamCodec.unit(new SwordAuraPayload());

    @Override
    public Type<SwordAuraPayload> type() {
        return TYPE;
    }
}
