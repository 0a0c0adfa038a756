/*
 * Checks movement impulse and hook pull packets against the player's state and applies them to the
 * player's velocity. Both kinds pass through accept, which remembers the player, level and
 * dimension identity, the current session UUID, its highest sequence number, and the sessions it
 * has retired.
 */
package cn.bridenex.oatz.movement;

import cn.bridenex.oatz.FlyingHookPullPayload;
import cn.bridenex.oatz.MovementImpulsePayload;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Applies movement packets only while their ordered session still owns the player. */
public final class MovementImpulseState {
	private Object playerIdentity;
	private Object levelIdentity;
	private Identifier dimension;
	private UUID session;
	private long sequence;
	/**
	 * Cleared together with everything else when the player, level or dimension changes.
	 */
	private final Set<UUID> retired = new HashSet<>();

	/** Applies a movement impulse after the owner, dimension and order checks. */
	public boolean apply(Player player, MovementImpulsePayload payload) {
		if (player == null || !player.isAlive() || player.isRemoved()
				|| player.getId() != payload.playerId()
				|| !player.level().dimension().identifier().equals(payload.dimension())
				|| !ServerMotion.finite(payload.delta())
				|| !Double.isFinite(payload.radialLimit())
				|| !DoubleJumpController.validCompensationAllowance(payload.fallCompensation())
				|| payload.sequence() <= 0L) return false;
		// accept runs after the content checks, so a rejected packet never advances the session or
		// sequence state.
		if (!accept(player, player.level(), payload.dimension(),
				payload.sessionUuid(), payload.sequence())) return false;
		Vec3 current = player.getDeltaMovement();
		player.setDeltaMovement(current.add(approvedDelta(current, payload)));
		return true;
	}

	/** Applies the server hook's direct update after the same owner/order checks. */
	public boolean applyPull(Player player, FlyingHookPullPayload payload) {
		if (player == null || !player.isAlive() || player.isRemoved()
				|| player.getId() != payload.playerId()
				|| !player.level().dimension().identifier().equals(payload.dimension())
				|| player.fishing == null || !player.fishing.isAlive()
				|| !player.fishing.getUUID().equals(payload.hookUuid())
				|| !validPullTarget(payload.targetVelocity()) || payload.sequence() <= 0L) return false;
		if (!accept(player, player.level(), payload.dimension(),
				payload.sessionUuid(), payload.sequence())) return false;
		// directPull works out the new velocity from the current velocity and the target; the
		// result replaces the velocity rather than adding to it.
		player.setDeltaMovement(MovementMath.directPull(
				player.getDeltaMovement(), payload.targetVelocity()));
		return true;
	}

	public static boolean validPullTarget(Vec3 target) {
		return ServerMotion.finite(target)
				&& target.lengthSqr() <= 0.352836001;
	}

	public static Vec3 approvedDelta(Vec3 current, MovementImpulsePayload payload) {
		Vec3 delta = payload.delta();
		if (!ServerMotion.finite(current) || !ServerMotion.finite(delta)
				|| !Double.isFinite(payload.radialLimit())
				|| !DoubleJumpController.validCompensationAllowance(payload.fallCompensation()))
			return Vec3.ZERO;
		delta = delta.add(0.0, DoubleJumpController.fallCompensation(
				current.y, payload.fallCompensation()), 0.0);
		// A negative radial limit turns clipping off.
		if (payload.radialLimit() < 0.0) return delta;
		double length = delta.length();
		if (length == 0.0 || !Double.isFinite(length)) return Vec3.ZERO;
		// Clip the delta so the velocity along its direction does not exceed the radial limit.
		Vec3 radial = delta.scale(1.0 / length);
		// Example: the current speed along the delta direction is 0.3, the limit is 0.5 and the
		// delta length is 0.4. Then allowed is 0.2, the scale is 0.5, the delta becomes 0.2 long,
		// and the resulting speed along it is exactly 0.5.
		double allowed = Math.max(0.0,
				payload.radialLimit() - current.dot(radial));
		return delta.scale(Math.min(1.0, allowed / length));
	}

	/** Accepts only packets of the current player, level, dimension and session, in increasing order. */
	public boolean accept(Object player, Object level, Identifier packetDimension,
			UUID packetSession, long packetSequence) {
		if (player == null || level == null || packetDimension == null || packetSession == null
				|| packetSequence <= 0L) return false;
		// Identity is compared by reference; any change wipes the session history, including
		// retired sessions.
		if (playerIdentity != player || levelIdentity != level
				|| !packetDimension.equals(dimension)) {
			clear();
			playerIdentity = player;
			levelIdentity = level;
			dimension = packetDimension;
		}
		if (!packetSession.equals(session)) {
			// A session that has been replaced is never accepted again.
			if (retired.contains(packetSession)) return false;
			// The replaced session is retired, so its late packets are rejected.
			if (session != null) retired.add(session);
			session = packetSession;
			sequence = 0L;
		}
		// Duplicate and out-of-order sequence numbers are rejected. A new session resets to 0, so
		// its first packet only needs a positive sequence.
		if (packetSequence <= sequence) return false;
		sequence = packetSequence;
		return true;
	}

	public void clear() {
		playerIdentity = null;
		levelIdentity = null;
		dimension = null;
		session = null;
		sequence = 0L;
		retired.clear();
	}
}
