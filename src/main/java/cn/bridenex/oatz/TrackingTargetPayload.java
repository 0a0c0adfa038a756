/*
 * Carries an entity id and a glowing flag as a custom packet. The codec comes from
 * StreamCodec.composite, which writes the id as a var-int and the flag as a boolean through the
 * record accessors. It then rebuilds the record with the canonical constructor, in the order
 * listed.
 */
package cn.bridenex.oatz;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TrackingTargetPayload(int entityId, boolean glowing) implements CustomPacketPayload {
    public static final Type<TrackingTargetPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("wsee", "tracking_target"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrackingTargetPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TrackingTargetPayload::entityId,
                    ByteBufCodecs.BOOL, TrackingTargetPayload::glowing,
                    TrackingTargetPayload::new);

    @Override
    public Type<TrackingTargetPayload> type() {
        return TYPE;
    }
}
