/*
 * Tests MovementImpulseState, which gates movement impulse and hook pull payloads. accept tracks
 * one session and a rising sequence per player. approvedDelta turns a requested velocity into the
 * change actually added, and apply and applyPull act on a booted ServerPlayer. Sequences may skip
 * numbers but never repeat or go back, a replaced session is never accepted again, and bad or
 * out-of-range input gives no change.
 */
package cn.bridenex.oatz.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bridenex.oatz.FlyingHookPullPayload;
import cn.bridenex.oatz.MovementImpulsePayload;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.GameLauncher;

import org.junit.jupiter.api.Test;

class MovementImpulseStateTest {
    private static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0.0, expected.distanceTo(actual), 1.0E-9, expected + " vs " + actual);
    }

    @Test
    void packetsAreAcceptedInOrderPerSessionAndAReplacedSessionNeverComesBack() {
        MovementImpulseState state = new MovementImpulseState();
        Object player = new Object();
        Object level = new Object();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        assertTrue(state.accept(player, level, OVERWORLD, first, 1));
        // Gaps are allowed, so 3 follows 1, but a second 3 or a later 2 is refused.
        assertTrue(state.accept(player, level, OVERWORLD, first, 3));
        assertFalse(state.accept(player, level, OVERWORLD, first, 3), "a replayed sequence");
        assertFalse(state.accept(player, level, OVERWORLD, first, 2), "a stale sequence");
        assertTrue(state.accept(player, level, OVERWORLD, second, 1), "a new session starts over");
        // Once the second session is accepted, the first is refused even at a higher sequence, and
        // the second session now needs a sequence above 1.
        assertFalse(state.accept(player, level, OVERWORLD, first, 9), "the replaced session");
        assertFalse(state.accept(player, level, OVERWORLD, second, 0));
        // A null dimension id is refused.
        assertFalse(state.accept(player, level, null, second, 5));
        // A different player object resets tracking, so the first session is accepted again at
        // sequence 1.
        assertTrue(state.accept(new Object(), level, OVERWORLD, first, 1), "a new player forgets the old sessions");
    }

    @Test
    void approvedDeltaAddsFallCompensationAndClipsToTheRadialLimit() {
        UUID session = UUID.randomUUID();
        Vec3 up = new Vec3(0, 0.65, 0);
        // The result is the change to add. From -0.2 the velocity reaches 0.65, so 0.85 is
        // returned; the 0.2 fall fits within the last argument, 0.25.
        assertVec(new Vec3(0, 0.85, 0), MovementImpulseState.approvedDelta(new Vec3(0, -0.2, 0),
                new MovementImpulsePayload(1, OVERWORLD, session, 1, up, -1.0, 0.25)));
        // From 0.5, the 0.65 request is clipped so the total stays at 0.8, adding only 0.3. From
        // 1.0, already above 0.8, zero is returned rather than a negative change.
        assertVec(new Vec3(0, 0.3, 0), MovementImpulseState.approvedDelta(new Vec3(0, 0.5, 0),
                new MovementImpulsePayload(1, OVERWORLD, session, 1, up, 0.8)));
        assertVec(Vec3.ZERO, MovementImpulseState.approvedDelta(new Vec3(0, 1.0, 0),
                new MovementImpulsePayload(1, OVERWORLD, session, 1, up, 0.8)));
        // A last argument of 0.5 is above the 0.25 that
        // DoubleJumpController.validCompensationAllowance accepts, and it gives no change.
        assertVec(Vec3.ZERO, MovementImpulseState.approvedDelta(Vec3.ZERO,
                new MovementImpulsePayload(1, OVERWORLD, session, 1, up, -1.0, 0.5)));
        // A NaN in the current velocity gives zero instead of carrying into the result.
        assertVec(Vec3.ZERO, MovementImpulseState.approvedDelta(new Vec3(Double.NaN, 0, 0),
                new MovementImpulsePayload(1, OVERWORLD, session, 1, up)));
        // A pull of 0.594 along z passes, 0.6 fails, and an infinite component fails.
        assertTrue(MovementImpulseState.validPullTarget(new Vec3(0, 0, 0.594)));
        assertFalse(MovementImpulseState.validPullTarget(new Vec3(0, 0, 0.6)));
        assertFalse(MovementImpulseState.validPullTarget(new Vec3(Double.POSITIVE_INFINITY, 0, 0)));
    }

    @Test
    void applyMovesOnlyTheAddressedLivePlayerAndPullsNeedItsHook() {
        ServerPlayer player = GameLauncher.boot().player;
        player.setDeltaMovement(Vec3.ZERO);
        MovementImpulseState state = new MovementImpulseState();
        UUID session = UUID.randomUUID();
        Vec3 up = new Vec3(0, 0.65, 0);
        // Payloads naming another entity id or another dimension are refused without using up
        // sequence 1, which still succeeds next.
        assertFalse(state.apply(player, new MovementImpulsePayload(player.getId() + 1, OVERWORLD, session, 1, up)));
        assertFalse(state.apply(player, new MovementImpulsePayload(player.getId(),
                Identifier.withDefaultNamespace("the_nether"), session, 1, up)));
        assertTrue(state.apply(player, new MovementImpulsePayload(player.getId(), OVERWORLD, session, 1, up)));
        // Replaying sequence 1 is refused, so the velocity holds the single impulse applied from
        // rest, 0.65 up.
        assertFalse(state.apply(player, new MovementImpulsePayload(player.getId(), OVERWORLD, session, 1, up)));
        assertVec(up, player.getDeltaMovement());
        // With no hook out, the pull is refused and the velocity is untouched, even though
        // sequence 2 is new.
        assertFalse(state.applyPull(player, new FlyingHookPullPayload(player.getId(), OVERWORLD, session, 2,
                UUID.randomUUID(), new Vec3(0, 0, 0.5))), "no hook out");
        assertVec(up, player.getDeltaMovement());
    }
}
