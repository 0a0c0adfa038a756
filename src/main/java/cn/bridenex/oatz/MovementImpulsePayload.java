/*
 * Carries a movement impulse as a custom packet: player entity id, dimension, session UUID,
 * sequence number, a velocity delta, a radial limit and a fall-compensation value. Two shorter
 * constructors fill the trailing fields with fixed defaults. The codec always writes all seven
 * fields, so a receiver decodes the full layout whichever constructor built the payload.
 */
package cn.bridenex.oatz;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record MovementImpulsePayload(int playerId, Identifier dimension, UUID sessionUuid, long sequence,
                                     Vec3 delta, double radialLimit,
                                     double fallCompensation) implements CustomPacketPayload {
    /**
     * For callers that send only a delta, radialLimit defaults to -1.0 and fallCompensation to
     * 0.0.
     */
    public MovementImpulsePayload(int playerId, Identifier dimension, UUID sessionUuid, long sequence, Vec3 delta) {
        this(playerId, dimension, sessionUuid, sequence, delta, -1.0D, 0.0D);
    }

    /**
     * Keeps the caller's radialLimit and sets fallCompensation to 0.0.
     */
    public MovementImpulsePayload(int playerId, Identifier dimension, UUID sessionUuid, long sequence, Vec3 delta,
                                  double radialLimit) {
        this(playerId, dimension, sessionUuid, sequence, delta, radialLimit, 0.0D);
    }

    public static final Type<MovementImpulsePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("wsee", "movement_impulse"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementImpulsePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public MovementImpulsePayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads follow argument order: three doubles for the delta, then radialLimit,
                    // then fallCompensation, matching encode.
                    return new MovementImpulsePayload(buf.readVarInt(), buf.readIdentifier(), buf.readUUID(),
                            buf.readVarLong(),
                            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                            buf.readDouble(), buf.readDouble());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, MovementImpulsePayload value) {
                    // The id and the sequence use variable-length encoding, so small values stay
                    // short on the wire.
                    buf.writeVarInt(value.playerId);
                    buf.writeIdentifier(value.dimension);
                    buf.writeUUID(value.sessionUuid);
                    buf.writeVarLong(value.sequence);
                    buf.writeDouble(value.delta.x);
                    buf.writeDouble(value.delta.y);
                    buf.writeDouble(value.delta.z);
                    // Written after the delta's three doubles, so the decoder reads these two as
                    // the sixth and seventh doubles in the same order.
                    buf.writeDouble(value.radialLimit);
                    buf.writeDouble(value.fallCompensation);
                }
            };

    @Override
    public Type<MovementImpulsePayload> type() {
        return TYPE;
    }
}
