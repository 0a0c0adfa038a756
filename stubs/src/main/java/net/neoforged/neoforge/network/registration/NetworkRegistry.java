// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and their encoding and handling on each side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow,
            String version) {
    }

    private static final Map<PacketFlow, Map<Identifier, Registration<?>>> PAYLOADS = new EnumMap<>(PacketFlow.class);
    /** Told of every payload decoded on its receiving side, before its handler runs (the launcher prints them). */
    private static BiConsumer<PacketFlow, CustomPacketPayload> listener = (flow, payload) -> {
    };

    static {
        for (PacketFlow flow : PacketFlow.values()) {
            PAYLOADS.put(flow, new LinkedHashMap<>());
        }
    }

    private NetworkRegistry() {
    }

    /** Clears the registrations and posts RegisterPayloadHandlersEvent on the mod bus, as NeoForge does at start. */
    public static void setup(IEventBus modBus) {
        PAYLOADS.values().forEach(Map::clear);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow,
            String version) {
        Map<Identifier, Registration<?>> payloads = PAYLOADS.get(flow);
        if (payloads.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + flow);
        }
        payloads.put(type.id(), new Registration<>(type, codec, handler, flow, version));
    }

    public static void setListener(BiConsumer<PacketFlow, CustomPacketPayload> newListener) {
        listener = newListener;
    }

    public static List<Registration<?>> registrations() {
        List<Registration<?>> all = new ArrayList<>();
        PAYLOADS.values().forEach(payloads -> all.addAll(payloads.values()));
        return all;
    }

    /** Writes the payload's id and its STREAM_CODEC encoding into a new buffer. */
    public static ByteBuf encode(CustomPacketPayload payload, PacketFlow flow, RegistryAccess access) {
        Registration<?> registration = PAYLOADS.get(flow).get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + flow);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        buf.writeIdentifier(payload.type().id());
        encodeWith(registration, buf, payload);
        return buf.unwrap();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encodeWith(Registration<T> registration,
            RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
        registration.codec().encode(buf, (T) payload);
    }

    /** Decodes a payload on the receiving side and runs its registered handler there. */
    public static CustomPacketPayload handle(ByteBuf data, PacketFlow flow, RegistryAccess access, Player player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(data, access);
        Identifier id = buf.readIdentifier();
        Registration<?> registration = PAYLOADS.get(flow).get(id);
        if (registration == null) {
            throw new IllegalStateException("Unknown payload " + id + " " + flow);
        }
        return decodeAndHandle(registration, buf, new Context(player, flow));
    }

    private static <T extends CustomPacketPayload> T decodeAndHandle(Registration<T> registration,
            RegistryFriendlyByteBuf buf, IPayloadContext context) {
        T payload = registration.codec().decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + registration.type().id() + " left "
                    + buf.readableBytes() + " bytes unread");
        }
        listener.accept(context.flow(), payload);
        registration.handler().handle(payload, context);
        return payload;
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once on the calling thread and returns an already completed future,
            // whereas NeoForge queues it for the receiving side's main thread.
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }
    }
}
