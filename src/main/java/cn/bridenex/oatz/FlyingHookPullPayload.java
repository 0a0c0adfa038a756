/*
 * Carries a flying-hook pull as a custom network packet: a player entity id, a dimension
 * identifier, a session UUID, a sequence number, the hook's UUID and a target velocity. The
 * hand-written stream codec writes these fields in a fixed order and decodes them in the same
 * order, so both ends must share that layout.
 */
package cn.bridenex.oatz;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FlyingHookPullPayload(int playerId, Identifier dimension, UUID sessionUuid, long sequence,
                                    UUID hookUuid, Vec3 targetVelocity) implements CustomPacketPayload {
    public static final Type<FlyingHookPullPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("wsee", "flying_hook_pull"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlyingHookPullPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FlyingHookPullPayload decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates constructor arguments left to right, so these reads follow
                    // encode's write order, and the three doubles become the velocity's x, y and
                    // z.
                    return new FlyingHookPullPayload(buf.readVarInt(), buf.readIdentifier(), buf.readUUID(),
                            buf.readVarLong(), buf.readUUID(),
                            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, FlyingHookPullPayload value) {
                    // The id and the sequence use variable-length encoding, so small values take
                    // fewer bytes on the wire.
                    buf.writeVarInt(value.playerId);
                    buf.writeIdentifier(value.dimension);
                    buf.writeUUID(value.sessionUuid);
                    buf.writeVarLong(value.sequence);
                    buf.writeUUID(value.hookUuid);
                    buf.writeDouble(value.targetVelocity.x);
                    buf.writeDouble(value.targetVelocity.y);
                    buf.writeDouble(value.targetVelocity.z);
                }
            };

    @Override
    public Type<FlyingHookPullPayload> type() {
        return TYPE;
    }
}
