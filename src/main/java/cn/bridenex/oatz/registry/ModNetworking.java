/*
 * Wires the mod's custom network payloads into NeoForge during payload registration. Four
 * client-to-server messages go to handlers supplied by the caller, and four server-to-client
 * messages go to client hooks or to a supplied anchor handler. It also gives ServerMotion its
 * means of sending payloads to a player. Every handler defers its work through enqueueWork, so
 * game state is touched on the main thread rather than the network thread.
 */
package cn.bridenex.oatz.registry;

import cn.bridenex.oatz.ClientHooks;
import cn.bridenex.oatz.DoubleJumpPayload;
import cn.bridenex.oatz.FlyingHookAnchorPayload;
import cn.bridenex.oatz.FlyingHookPullPayload;
import cn.bridenex.oatz.FlyingHookUsePayload;
import cn.bridenex.oatz.MovementImpulsePayload;
import cn.bridenex.oatz.ShieldBashPayload;
import cn.bridenex.oatz.SwordAuraPayload;
import cn.bridenex.oatz.TrackingTargetPayload;
import cn.bridenex.oatz.movement.ServerMotion;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {
    private ModNetworking() {
    }

    /**
     * Takes the registration event, so it runs inside that event's listener. The caller decides
     * what each message does, and this method only decodes, schedules and dispatches.
     */
    public static void register(
        RegisterPayloadHandlersEvent event,
        Consumer<ServerPlayer> shieldBashHandler,
        Consumer<ServerPlayer> swordAuraHandler,
        Consumer<ServerPlayer> doubleJumpHandler,
        BiConsumer<FlyingHookAnchorPayload, Player> anchorHandler,
        BiConsumer<ServerPlayer, FlyingHookUsePayload> flyingHookUseHandler
    ) {
        // Installs the sender before any handler is registered, so ServerMotion can push payloads
        // through PacketDistributor to a single player.
        ServerMotion.setSender((player, payload) -> PacketDistributor.sendToPlayer(player, payload));
        // The string is the protocol version for these payloads, and both sides must register the
        // same one for the channel to be accepted.
        PayloadRegistrar registrar = event.registrar("6");
        registrar.playToServer(
            ShieldBashPayload.TYPE,
            ShieldBashPayload.STREAM_CODEC,
            (payload, context) -> {
                context.enqueueWork(() -> {
                    Player player = context.player();
                    // context.player() is the sender, and the type check skips any player that is
                    // not a ServerPlayer. The payload body is not passed on, so only the identity
                    // of the sender matters.
                    if (player instanceof ServerPlayer serverPlayer) {
                        shieldBashHandler.accept(serverPlayer);
                    }
                });
            }
        );
        registrar.playToServer(
            SwordAuraPayload.TYPE,
            SwordAuraPayload.STREAM_CODEC,
            (payload, context) -> {
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        swordAuraHandler.accept(serverPlayer);
                    }
                });
            }
        );
        registrar.playToServer(
            DoubleJumpPayload.TYPE,
            DoubleJumpPayload.STREAM_CODEC,
            (payload, context) -> {
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        doubleJumpHandler.accept(serverPlayer);
                    }
                });
            }
        );
        registrar.playToServer(
            FlyingHookUsePayload.TYPE,
            FlyingHookUsePayload.STREAM_CODEC,
            (payload, context) -> {
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        // Unlike the other server-bound messages, this handler also receives the
                        // decoded payload.
                        flyingHookUseHandler.accept(serverPlayer, payload);
                    }
                });
            }
        );
        // Client-bound handlers delegate straight to ClientHooks once the work runs on the
        // client's main thread.
        registrar.playToClient(
            TrackingTargetPayload.TYPE,
            TrackingTargetPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> ClientHooks.handleTrackingTarget(payload))
        );
        registrar.playToClient(
            MovementImpulsePayload.TYPE,
            MovementImpulsePayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> ClientHooks.handleMovementImpulse(payload))
        );
        registrar.playToClient(
            FlyingHookPullPayload.TYPE,
            FlyingHookPullPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> ClientHooks.handleFlyingHookPull(payload))
        );
        // The anchor payload goes to the caller's handler together with context.player(), the
        // receiving side's player, instead of to a fixed ClientHooks method.
        registrar.playToClient(
            FlyingHookAnchorPayload.TYPE,
            FlyingHookAnchorPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> anchorHandler.accept(payload, context.player()))
        );
    }
}
