/*
 * Network message describing a flying hook anchor: the hook's entity id and UUID, a phase byte, a
 * target entity id, a position and an offset. The hand-written codec writes fields in declaration
 * order and decode reads them in that same order, so adding, removing or reordering a field must
 * change both methods together or every later field is misread.
 */
package cn.bridenex.oatz;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FlyingHookAnchorPayload(
        int hookEntityId,
        UUID hookUuid,
        byte phase,
        int targetEntityId,
        double x,
        double y,
        double z,
        double offsetX,
        double offsetY,
        double offsetZ
) implements CustomPacketPayload {
    public static final Type<FlyingHookAnchorPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("wsee", "flying_hook_anchor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlyingHookAnchorPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FlyingHookAnchorPayload decode(RegistryFriendlyByteBuf buf) {
                    return new FlyingHookAnchorPayload(
                            buf.readVarInt(),
                            buf.readUUID(),
                            buf.readByte(),
                            buf.readVarInt(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, FlyingHookAnchorPayload value) {
                    buf.writeVarInt(value.hookEntityId);
                    buf.writeUUID(value.hookUuid);
                    // The byte is widened to int for writeByte, which keeps only the low 8 bits,
                    // so the value comes back unchanged.
                    buf.writeByte(value.phase);
                    buf.writeVarInt(value.targetEntityId);
                    buf.writeDouble(value.x);
                    buf.writeDouble(value.y);
                    buf.writeDouble(value.z);
                    buf.writeDouble(value.offsetX);
                    buf.writeDouble(value.offsetY);
                    buf.writeDouble(value.offsetZ);
                }
            };

    @Override
    public Type<FlyingHookAnchorPayload> type() {
        return TYPE;
    }
}
