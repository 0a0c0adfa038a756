/*
 * Carries a flying-hook use action as a custom packet: the hook's UUID, a phase byte and an
 * off-hand flag. The codec writes UUID, byte and boolean in that order and reads them back the
 * same way, so changing one side alone would misread every later field.
 */
package cn.bridenex.oatz;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FlyingHookUsePayload(UUID hookUuid, byte phase, boolean offhand) implements CustomPacketPayload {
    public static final Type<FlyingHookUsePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("wsee", "flying_hook_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlyingHookUsePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FlyingHookUsePayload decode(RegistryFriendlyByteBuf buf) {
                    // Arguments are read left to right, which mirrors encode's order.
                    return new FlyingHookUsePayload(buf.readUUID(), buf.readByte(), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, FlyingHookUsePayload value) {
                    buf.writeUUID(value.hookUuid);
                    buf.writeByte(value.phase);
                    buf.writeBoolean(value.offhand);
                }
            };

    @Override
    public Type<FlyingHookUsePayload> type() {
        return TYPE;
    }
}
