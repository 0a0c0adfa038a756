/*
 * Tracks each player's double-jump state in a map keyed by UUID and computes the jump's vertical
 * velocity. tick is called once per game tick with eligibility, ground contact and key state, and
 * returns true on a fresh press that may trigger a jump. consume or consumeRequest then spends the
 * single air jump. Ground contact restores the jump and loss of eligibility removes it. A stored
 * cycle is replaced whenever the player object or the dimension changes under the same UUID.
 */
package cn.bridenex.oatz.movement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DoubleJumpController {
    public static final double VERTICAL_IMPULSE = 0.65;
    public static final double MAX_FALL_COMPENSATION = 0.25;
    private final Map<UUID, Cycle> cycles = new HashMap<>();

    private static final class Cycle {
        /**
         * Compared by identity, so a different player object under the same UUID starts a fresh
         * cycle; the dimension is compared with equals.
         */
        private final Object player;
        private final Object dimension;
        private boolean available;
        private boolean releaseObserved;
        private boolean keyDown;
        /**
         * Capped at 2 because the only test is whether at least two airborne ticks have passed.
         */
        private int airborneTicks;

        private Cycle(Object player, Object dimension) {
            this.player = player;
            this.dimension = dimension;
        }

        private boolean belongsTo(Object player, Object dimension) {
            return this.player == player && this.dimension.equals(dimension);
        }
    }

    public boolean tick(UUID id, Object player, Object dimension, boolean eligible,
            boolean genuineGroundContact, boolean keyDown) {
        Cycle cycle = cycles.get(id);
        if (cycle == null || !cycle.belongsTo(player, dimension)) {
            cycle = new Cycle(player, dimension);
            cycles.put(id, cycle);
        }

        // The press edge is found before the early returns, so the stored key state stays current
        // even on ground or ineligible ticks.
        boolean pressed = keyDown && !cycle.keyDown;
        cycle.keyDown = keyDown;
        if (!eligible) {
            cycle.available = false;
            cycle.releaseObserved = false;
            cycle.airborneTicks = 0;
            return false;
        }
        if (genuineGroundContact) {
            cycle.available = true;
            cycle.releaseObserved = false;
            cycle.airborneTicks = 0;
            return false;
        }

        // Example: on the first tick off the ground airborneTicks becomes 1 and a press is
        // refused; on the next tick it becomes 2 and a press can count.
        cycle.airborneTicks = Math.min(cycle.airborneTicks + 1, 2);
        // A release must be seen while airborne, so a key still held from the ground jump cannot
        // trigger the air jump.
        if (!keyDown) {
            cycle.releaseObserved = true;
        }
        return pressed
                && cycle.airborneTicks > 1
                && cycle.releaseObserved
                && cycle.available;
    }

    /**
     * Requires a release seen in the air; consumeRequest drops that condition but keeps all the
     * other checks.
     */
    public boolean consume(UUID id, Object player, Object dimension, boolean eligible, boolean onGround) {
        return tryConsume(id, player, dimension, eligible, onGround, true);
    }

    public boolean consumeRequest(UUID id, Object player, Object dimension, boolean eligible, boolean onGround) {
        return tryConsume(id, player, dimension, eligible, onGround, false);
    }

    private boolean tryConsume(UUID id, Object player, Object dimension, boolean eligible, boolean onGround,
            boolean requireObservedRelease) {
        Cycle cycle = cycles.get(id);
        // Refused on the ground, without a matching cycle, once spent, or before any airborne tick
        // has been counted.
        if (!eligible || onGround || cycle == null || !cycle.belongsTo(player, dimension)
                || !cycle.available || (requireObservedRelease && !cycle.releaseObserved)
                || cycle.airborneTicks <= 0) {
            return false;
        }
        cycle.available = false;
        cycle.releaseObserved = false;
        return true;
    }

    /**
     * Example: at currentY -0.4 the compensation is min(0.25, 0.4) = 0.25, giving -0.4 + 0.65 +
     * 0.25 = 0.5; at currentY 0.1 it is 0, giving 0.75.
     */
    public static double addVerticalImpulse(double currentY) {
        return currentY + VERTICAL_IMPULSE + fallCompensation(currentY, MAX_FALL_COMPENSATION);
    }

    public static double fallCompensation(double currentY, double allowance) {
        return Math.min(allowance, Math.max(0.0, -currentY));
    }

    /**
     * Rejects NaN, infinities, negative values and anything above MAX_FALL_COMPENSATION (0.25).
     */
    public static boolean validCompensationAllowance(double allowance) {
        return Double.isFinite(allowance) && allowance >= 0.0 && allowance <= MAX_FALL_COMPENSATION;
    }

    public void clearPlayer(UUID id) {
        cycles.remove(id);
    }

    public void clearAll() {
        cycles.clear();
    }
}
