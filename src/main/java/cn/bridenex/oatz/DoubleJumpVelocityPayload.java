/*
 * Carries a three-axis velocity in doubles and a sprinting flag as a custom network payload,
 * encoded field by field through a composite stream codec.
 */
package cn.bridenex.oatz;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DoubleJumpVelocityPayload(
        double xVelocity,
        double yVelocity,
        double zVelocity,
        boolean sprinting
) implements CustomPacketPayload {
    /**
     * The payload is keyed by the identifier wsee:double_jump_velocity, so both ends must use this
     * same identifier.
     */
    public static final Type<DoubleJumpVelocityPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("wsee", "double_jump_velocity"));

    /**
     * Encodes x, y and z as doubles and then the boolean, decoding in that same order into the
     * constructor, so reordering pairs changes the byte layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DoubleJumpVelocityPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE,
                    DoubleJumpVelocityPayload::xVelocity,
                    ByteBufCodecs.DOUBLE,
                    DoubleJumpVelocityPayload::yVelocity,
                    ByteBufCodecs.DOUBLE,
                    DoubleJumpVelocityPayload::zVelocity,
                    ByteBufCodecs.BOOL,
                    DoubleJumpVelocityPayload::sprinting,
                    DoubleJumpVelocityPayload::new
            );

    @Override
    public Type<DoubleJumpVelocityPayload> type() {
        // Returns the shared constant so every instance reports one identical type.
        return TYPE;
    }
}
