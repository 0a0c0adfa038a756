// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the payload it handles.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player of the receiving side: the server's player, or the client's own player. */
    Player player();

    PacketFlow flow();

    /** Runs the work on the receiving side's main thread; this stand-in is single-threaded, so at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
