/*
 * Tracks, per server player, the motion the server has added since the player's last known
 * movement was observed, applies impulses and hook pulls to the player's velocity, and sends each
 * change through an injected sender as a payload stamped with a session id and a rising sequence
 * number. A session is tied to the player's dimension and is replaced when that changes, which
 * gives a fresh id and restarts the sequence. basis reads the same observed-plus-pending sum that
 * the apply methods build on, and nothing is applied or sent until setSender has supplied a
 * transport.
 */
package cn.bridenex.oatz.movement;

import cn.bridenex.oatz.FlyingHookPullPayload;
import cn.bridenex.oatz.MovementImpulsePayload;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Server-side motion changes that are mirrored to the client as sequenced payloads. */
public final class ServerMotion {
    /**
     * Weak keys let the map drop entries for players no longer referenced elsewhere; clear and
     * clearAll remove them explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    private static BiConsumer<ServerPlayer, CustomPacketPayload> sender;

    private static final class Session {
        final Identifier dimension;
        final UUID id = UUID.randomUUID();
        long sequence;
        /**
         * Last getKnownMovement result, compared by reference in observe rather than by value.
         */
        Vec3 observation;
        /**
         * Sum of the movement the server has applied since observation was taken.
         */
        Vec3 pending = Vec3.ZERO;

        Session(Identifier dimension) { this.dimension = dimension; }

        void observe(ServerPlayer player) {
            Vec3 known = player.getKnownMovement();
            // Whenever getKnownMovement returns a different object, impulses counted against the
            // old one are dropped, so pending only holds additions made after the current
            // observation.
            if (known != observation) pending = Vec3.ZERO;
            observation = known;
        }
    }

    private ServerMotion() {
    }

    public static void setSender(BiConsumer<ServerPlayer, CustomPacketPayload> transport) {
        sender = transport;
    }

    private static Session session(ServerPlayer player) {
        Identifier dimension = player.level().dimension().identifier();
        Session state = SESSIONS.get(player);
        // A dimension change discards the old session, so its id and sequence never carry across
        // dimensions.
        if (state == null || !state.dimension.equals(dimension)) {
            state = new Session(dimension);
            SESSIONS.put(player, state);
        }
        state.observe(player);
        return state;
    }

    /** Last observed known movement plus impulses applied since that observation. */
    public static Vec3 basis(Player player) {
        if (player instanceof ServerPlayer server) {
            Session state = session(server);
            return state.observation.add(state.pending);
        }
        return player.getDeltaMovement();
    }

    public static void applyImpulse(Player player, Vec3 addedMovement) {
        applyImpulse(player, addedMovement, -1.0);
    }

    public static void applyImpulse(Player player, Vec3 addedMovement, double horizontalLimit) {
        applyImpulse(player, addedMovement, horizontalLimit, 0.0);
    }

    public static void applyDoubleJump(Player player) {
        applyImpulse(player, new Vec3(0.0, DoubleJumpController.VERTICAL_IMPULSE, 0.0), -1.0, DoubleJumpController.MAX_FALL_COMPENSATION);
    }

    private static void applyImpulse(
            Player player, Vec3 addedMovement, double horizontalLimit, double fallCompensation) {
        // Returns without any effect for non-server players, a missing sender, non-finite input,
        // an invalid compensation allowance or a zero vector.
        if (!(player instanceof ServerPlayer server) || sender == null || !finite(addedMovement)
                || !Double.isFinite(horizontalLimit)
                || !DoubleJumpController.validCompensationAllowance(fallCompensation)
                || addedMovement.equals(Vec3.ZERO)) return;
        Session state = session(server);
        // Compensation is worked out from the same sum basis() returns and is added only to the
        // vertical part of the applied vector.
        double currentY = state.observation.add(state.pending).y;
        Vec3 actual = addedMovement.add(
                0, DoubleJumpController.fallCompensation(currentY, fallCompensation), 0);
        state.pending = state.pending.add(actual);
        player.setDeltaMovement(player.getDeltaMovement().add(actual));
        // The payload carries the requested movement and the allowance, not the compensated
        // vector; the pre-increment makes a session's first payload number 1.
        sender.accept(server, new MovementImpulsePayload(player.getId(), state.dimension, state.id,
                ++state.sequence, addedMovement, horizontalLimit, fallCompensation));
    }

    public static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    public static void applyDirectPull(Player player, UUID hook, Vec3 desiredKnownMovement) {
        if (!(player instanceof ServerPlayer server) || sender == null || hook == null
                || !finite(desiredKnownMovement)
				|| desiredKnownMovement.lengthSqr() > 0.352836001) return;
        Session state = session(server);
        Vec3 basis = state.observation.add(state.pending);
        // Example: basis (0.2, 0.4, 0.1) and desired (0.3, 0.1, 0) give (0.3, 0.4, 0) after the
        // pull, so added is (0.1, 0, -0.1); the vertical part stays because directPull keeps the
        // larger y.
        Vec3 added = MovementMath.directPull(basis, desiredKnownMovement).subtract(basis);
        state.pending = state.pending.add(added);
        // The velocity is recomputed with directPull instead of adding added, so its horizontal
        // part equals the desired one even when it differs from the basis.
        player.setDeltaMovement(MovementMath.directPull(player.getDeltaMovement(), desiredKnownMovement));
        sender.accept(server, new FlyingHookPullPayload(
                player.getId(), state.dimension, state.id, ++state.sequence, hook, desiredKnownMovement));
    }

    public static void clear(Player player) { SESSIONS.remove(player); }

    public static void clearAll() { SESSIONS.clear(); }
}
