/*
 * Tests the per-player double-jump state in DoubleJumpController. A jump needs the key to be
 * released and pressed again in the air, and it fires only once per airtime. It is refused for a
 * different player object, another dimension, a grounded player or an ineligible one. The tests
 * also check the vertical impulse arithmetic and the bounds on the compensation allowance.
 */
package cn.bridenex.oatz.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DoubleJumpControllerTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test starts with a
     * fresh controller and id.
     */
    private final DoubleJumpController controller = new DoubleJumpController();
    private final UUID id = UUID.randomUUID();
    private final Object player = new Object();

    /**
     * Always passes the overworld and an eligible player; only ground contact and the jump key
     * vary between ticks.
     */
    private boolean tick(boolean ground, boolean key) {
        return controller.tick(id, player, "overworld", true, ground, key);
    }

    @Test
    void aJumpNeedsTheKeyReleasedAndPressedAgainInTheAirAndIsConsumedOncePerAirtime() {
        assertFalse(tick(true, true));
        // A key held since leaving the ground does not count; the true result below comes only
        // after the key is released in the air.
        assertFalse(tick(false, true), "the held ground jump is no double jump");
        assertFalse(tick(false, false));
        assertTrue(tick(false, true));
        assertTrue(controller.consume(id, player, "overworld", true, false));
        assertFalse(controller.consume(id, player, "overworld", true, false), "once per airtime");
        assertFalse(tick(false, false));
        assertFalse(tick(false, true), "used up until the ground is touched");
        // Touching the ground and then going airborne with the key released restores the jump for
        // consume.
        tick(true, false);
        tick(false, false);
        assertTrue(controller.consume(id, player, "overworld", true, false), "landing gives it back");
    }

    @Test
    void consumeIsRefusedForAnotherPlayerDimensionOnTheGroundOrWhenNotEligible() {
        tick(true, true);
        tick(false, true);
        assertFalse(controller.consume(id, player, "overworld", true, false), "no release seen yet");
        assertFalse(controller.consume(id, new Object(), "overworld", true, false));
        assertFalse(controller.consume(id, player, "the_nether", true, false));
        assertFalse(controller.consume(id, player, "overworld", true, true));
        assertFalse(controller.consume(id, player, "overworld", false, false));
        // Unlike the consume calls refused above, consumeRequest succeeds even though no release
        // has been seen.
        assertTrue(controller.consumeRequest(id, player, "overworld", true, false), "a request needs no seen release");
        tick(true, false);
        // A tick with the eligibility flag false drops the pending chance, so the next request
        // fails.
        controller.tick(id, player, "overworld", false, false, false);
        assertFalse(controller.consumeRequest(id, player, "overworld", true, false), "lost when not eligible");
        tick(true, false);
        controller.clearPlayer(id);
        assertFalse(controller.consumeRequest(id, player, "overworld", true, false), "cleared");
    }

    @Test
    void theImpulseAddsUpToAQuarterBlockOfFallCompensation() {
        // The cases fit 0.65 added to the vertical speed after up to 0.25 of fall is cancelled:
        // 0.2 gives 0.85, -0.1 is cancelled to 0 and gives 0.65, and -0.5 becomes -0.25 and gives
        // 0.4.
        assertEquals(0.85, DoubleJumpController.addVerticalImpulse(0.2), 1.0E-9);
        assertEquals(0.65, DoubleJumpController.addVerticalImpulse(-0.1), 1.0E-9);
        assertEquals(0.4, DoubleJumpController.addVerticalImpulse(-0.5), 1.0E-9);
        assertTrue(DoubleJumpController.validCompensationAllowance(0.25));
        assertFalse(DoubleJumpController.validCompensationAllowance(0.26));
        assertFalse(DoubleJumpController.validCompensationAllowance(-0.01));
        assertFalse(DoubleJumpController.validCompensationAllowance(Double.NaN));
    }
}
