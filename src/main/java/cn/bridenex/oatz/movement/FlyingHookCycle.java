/*
 * Tracks the phase of one cast: it starts FLYING, moves to REELING through anchor, and any active
 * phase drops to INACTIVE through finish. Each change returns false when it does not apply, so
 * callers can tell whether it happened.
 */
package cn.bridenex.oatz.movement;

import java.util.Objects;
import java.util.UUID;

/** Phase state of one player's server-side hook cast. */
public final class FlyingHookCycle {
	public static final byte INACTIVE = 0;
	public static final byte FLYING = 1;
	public static final byte ANCHORED = 2;
	public static final byte REELING = 3;

	private final UUID hook;
	private final Object owner;
	private byte phase = FLYING;
	private boolean hasForceTick;
	private long lastForceTick;

	public FlyingHookCycle(UUID hook, Object owner) {
		this.hook = Objects.requireNonNull(hook);
		this.owner = Objects.requireNonNull(owner);
	}

	public byte phase() { return phase; }

	/**
	 * Requires the same owner object and hook UUID. A FLYING request still matches while REELING.
	 */
	public boolean matchesRequest(Object sender, UUID requestedHook, byte desiredPhase) {
		return phase != INACTIVE && sender == owner && hook.equals(requestedHook)
				&& (desiredPhase == phase || desiredPhase == FLYING && phase == REELING);
	}

	public boolean anchor() {
		if (phase != FLYING) return false;
		phase = REELING;
		return true;
	}

	public boolean takeForceTick(long gameTime) {
		// Allows only one force tick per game time, and only while REELING.
		if (phase != REELING || hasForceTick && gameTime <= lastForceTick) return false;
		hasForceTick = true;
		lastForceTick = gameTime;
		return true;
	}

	public boolean finish() {
		if (phase == INACTIVE) return false;
		phase = INACTIVE;
		return true;
	}
}
