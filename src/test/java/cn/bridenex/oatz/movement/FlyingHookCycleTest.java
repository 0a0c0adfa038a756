/*
 * Exercises a FlyingHookCycle for one cast, built from a hook id and an owner. The cycle anchors
 * at most once and allows one force tick per game tick, only while anchored. It matches requests
 * by owner, hook id and phase, and it finishes once. After it finishes, nothing anchors, pulls or
 * matches.
 */
package cn.bridenex.oatz.movement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class FlyingHookCycleTest {
    @Test
    void aCastAnchorsOnceReelsOneForceTickPerGameTickAndFinishesOnce() {
        UUID hook = UUID.randomUUID();
        Object owner = new Object();
        FlyingHookCycle cycle = new FlyingHookCycle(hook, owner);

        assertFalse(cycle.takeForceTick(1), "no pull before the hook anchors");
        assertTrue(cycle.anchor());
        assertFalse(cycle.anchor(), "a reeling hook does not anchor again");
        // A request tagged FLYING still matches a reeling cycle, while REELING is refused before
        // anchoring; the owner object and hook id must both match.
        assertTrue(cycle.matchesRequest(owner, hook, FlyingHookCycle.FLYING), "a flying request still matches while reeling");
        assertFalse(cycle.matchesRequest(new Object(), hook, FlyingHookCycle.REELING), "another sender is refused");
        assertFalse(cycle.matchesRequest(owner, UUID.randomUUID(), FlyingHookCycle.REELING), "a stale hook is refused");

        // Force ticks are keyed by the game tick number passed in: a second 5 is refused and 6 is
        // accepted.
        assertTrue(cycle.takeForceTick(5));
        assertFalse(cycle.takeForceTick(5), "one pull per game tick");
        assertTrue(cycle.takeForceTick(6));

        assertTrue(cycle.finish());
        assertFalse(cycle.finish());
        assertFalse(cycle.matchesRequest(owner, hook, FlyingHookCycle.INACTIVE), "a finished cycle matches nothing");
    }

    @Test
    void aFlyingHookRefusesAReelingRequestAndOnceFinishedNeverAnchorsOrPulls() {
        UUID hook = UUID.randomUUID();
        Object owner = new Object();
        FlyingHookCycle cycle = new FlyingHookCycle(hook, owner);

        assertFalse(cycle.matchesRequest(owner, hook, FlyingHookCycle.REELING), "not pulling yet");
        assertTrue(cycle.matchesRequest(owner, hook, FlyingHookCycle.FLYING));
        assertTrue(cycle.finish());
        assertFalse(cycle.anchor());
        assertFalse(cycle.takeForceTick(1));
    }
}
