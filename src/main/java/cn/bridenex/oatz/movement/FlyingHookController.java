/*
 * Runs a server-side grappling cast for each player. A fishing hook is launched faster than
 * normal, finds the first block face or living entity it would hit, and anchors there; after that
 * the owner is pulled toward the anchor on each tick. Casts live in a map keyed by player UUID.
 * start registers a cast, tickHook moves the hook and keeps it on its anchor, and tickPlayer
 * applies the pull. Each tracked cast ends in finish, which removes it, ends its cycle, may charge
 * rod durability and usually discards the hook. Phase changes reach the hook through
 * FlyingHookAccess, and anchor positions go out through the syncAnchor callback.
 */
package cn.bridenex.oatz.movement;

import cn.bridenex.oatz.access.FlyingHookAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FlyingHookController {
	public static final byte INACTIVE = FlyingHookCycle.INACTIVE;
	public static final byte FLYING = FlyingHookCycle.FLYING;
	public static final byte ANCHORED = FlyingHookCycle.ANCHORED;
	public static final byte REELING = FlyingHookCycle.REELING;
	/**
	 * Holds at most one cast per player UUID. Lookups also compare the owner and hook by
	 * reference, so an entry holding a different Player or hook object is treated as stale.
	 */
	private final Map<UUID, Cast> casts = new HashMap<>();
	/**
	 * Tested with the rod stack both at start and in every validity check, so a rod that stops
	 * qualifying ends the cast on the next check.
	 */
	private final BiPredicate<Player, ItemStack> eligible;
	/**
	 * Receives the hook and its anchor position at the moment of anchoring and again during
	 * anchored ticks.
	 */
	private final BiConsumer<FishingHook, Vec3> syncAnchor;

	private static final class Cast {
		final FishingHook hook;
		final Player owner;
		final ResourceKey<Level> dimension;
		final InteractionHand hand;
		final ItemStack rod;
		final FlyingHookCycle cycle;
		Vec3 anchor;
		Vec3 offset;
		Vec3 lastPullPosition;
		Vec3 lastPullMovement;
		LivingEntity target;
		BlockPos block;
		Direction face;
		double savedFallDistance;
		/**
		 * NaN means no earlier pull distance exists yet, so stuck detection cannot count the first
		 * pull tick.
		 */
		double lastGap = Double.NaN;
		int ticks;
		int stuckTicks;
		/**
		 * The cost charged to the rod when the cast ends: 2 for a block anchor, 5 for an entity
		 * anchor, and 0 while still flying.
		 */
		int durability;

		Cast(FishingHook hook, Player owner, InteractionHand hand) {
			this.hook = hook;
			this.owner = owner;
			this.dimension = hook.level().dimension();
			this.hand = hand;
			// Kept by reference; valid() requires this same stack object to still be in the hand,
			// so replacing the item ends the cast.
			this.rod = owner.getItemInHand(hand);
			this.cycle = new FlyingHookCycle(hook.getUUID(), owner);
		}
	}

	/**
	 * For a block anchor, entityId is 0 and offset is Vec3.ZERO.
	 */
	public record Anchor(byte phase, Vec3 position, int entityId, Vec3 offset) {
	}

	public FlyingHookController(BiPredicate<Player, ItemStack> eligible, BiConsumer<FishingHook, Vec3> syncAnchor) {
		this.eligible = eligible;
		this.syncAnchor = syncAnchor;
	}

	public void start(FishingHook hook, Player owner, InteractionHand hand) {
		// Only hooks in a server level are tracked, so client-side hooks are ignored.
		if (!(hook.level() instanceof ServerLevel) || !eligible.test(owner, owner.getItemInHand(hand)))
			return;
		Cast previous = casts.get(owner.getUUID());
		// Calling start again for the same hook does nothing, so an existing cast is not reset.
		if (previous != null && previous.owner == owner && previous.hook == hook)
			return;
		if (previous != null)
			finish(previous, true);
		// valid() requires player.fishing to be this hook, so it is set before tracking begins.
		owner.fishing = hook;
		Cast cast = new Cast(hook, owner, hand);
		casts.put(owner.getUUID(), cast);
		// The launch velocity is scaled only once here; later FLYING ticks reshape it through
		// flyingVelocity.
		hook.setDeltaMovement(hook.getDeltaMovement().scale(MovementMath.PROJECTILE_SPEED_MULTIPLIER));
		((FlyingHookAccess) hook).wsee$setOffhand(hand == InteractionHand.OFF_HAND);
		syncPhase(cast);
	}

	private static void syncPhase(Cast cast) {
		((FlyingHookAccess) cast.hook).wsee$setPhase(cast.cycle.phase());
	}

	/**
	 * Returns the cast only when the hook owner's entry refers to exactly this hook and this
	 * player object; otherwise returns null.
	 */
	private Cast current(FishingHook hook) {
		Player owner = hook.getPlayerOwner();
		Cast cast = owner == null ? null : casts.get(owner.getUUID());
		return cast != null && cast.owner == owner && cast.hook == hook ? cast : null;
	}

	private boolean valid(Cast cast) {
		Player player = cast.owner;
		FishingHook hook = cast.hook;
		// 1024 is 32 squared, so the cast is invalid once the hook is more than 32 blocks from its
		// owner. Swapping the rod stack, mounting, elytra or ability flight, changing dimension,
		// or the hook's chunk unloading also invalidate it.
		return hook.isAlive()
				&& hook.getPlayerOwner() == player
				&& player.isAlive()
				&& player.canInteractWithLevel()
				&& !player.isSpectator()
				&& !player.isPassenger()
				&& !player.isFallFlying()
				&& !player.getAbilities().flying
				&& player.level() == hook.level()
				&& cast.dimension.equals(player.level().dimension())
				&& player.fishing == hook
				&& player.getItemInHand(cast.hand) == cast.rod
				&& eligible.test(player, cast.rod)
				&& player.distanceToSqr(hook) <= 1024
				&& hook.level().hasChunkAt(hook.blockPosition());
	}

	/**
	 * Returns true whenever the controller handled the hook this tick, including when it ended or
	 * discarded it. Returns false only for an untracked hook that has no phase marker.
	 */
	public boolean tickHook(FishingHook hook) {
		Cast cast = current(hook);
		if (cast == null) {
			// A server hook still marked with a phase but no longer tracked is discarded.
			if (hook.level() instanceof ServerLevel && ((FlyingHookAccess) hook).wsee$getPhase() != INACTIVE) {
				hook.discard();
				return true;
			}
			return false;
		}
		if (!valid(cast)) {
			finish(cast, true);
			return true;
		}
		// Only basic entity upkeep runs here; the movement itself is done below.
		hook.baseTick();
		if (cast.cycle.phase() == FLYING) {
			Vec3 v = MovementMath.flyingVelocity(hook.getDeltaMovement(), hook.getGravity());
			hook.setDeltaMovement(v);
			// The hook box is stretched along this tick's velocity and grown by one block. The
			// same box is used for the chunk check and the block sweep.
			var box = hook.getBoundingBox().expandTowards(v).inflate(1.0);
			// If any chunk under the sweep is not loaded, the cast ends instead of testing against
			// missing terrain.
			if (!chunksAvailable(hook.level(), box.getMinPosition(), box.getMaxPosition())) {
				finish(cast, true);
				return true;
			}
			// The entity filter skips the owner, dead entities, spectators, and anything riding
			// the same vehicle as the owner.
			HitResult hit = ProjectileUtil.getHitResultOnMoveVector(hook,
					entity -> entity instanceof LivingEntity && entity != cast.owner
							&& entity.isAlive() && !entity.isSpectator()
							&& !cast.owner.isPassengerOfSameVehicle(entity),
					ClipContext.Block.COLLIDER);
			// The vanilla hit is replaced by an earlier block contact if the sweep over individual
			// collision boxes finds one.
			hit = firstBlockContact(hook, v, box, hit);
			// anchor also returns true when the hit was out of range and the cast ended.
			if (anchor(cast, hit))
				return true;
			hook.move(MoverType.SELF, v);
			// A drag of 0.92 is applied after moving, so the next tick's flyingVelocity starts
			// from the damped value.
			hook.setDeltaMovement(v.scale(0.92));
		} else {
			// While anchored or reeling, the hook is pinned to the resolved anchor on every tick.
			// A null result means the target is gone or out of range, or the block no longer
			// supports the anchor.
			Vec3 position = resolve(cast);
			if (position == null) {
				finish(cast, true);
				return true;
			}
			cast.anchor = position;
			hook.getInterpolation().cancel();
			hook.setPos(position);
			hook.setDeltaMovement(Vec3.ZERO);
			hook.setOldPosAndRot();
			hook.syncPosition = true;
			hook.syncVelocity = true;
			// Entity anchors move, so they are synced on every tick; block anchors are resent
			// every 5 game ticks.
			if (cast.target != null || hook.level().getGameTime() % 5L == 0L)
				syncAnchor.accept(hook, position);
		}
		return true;
	}

	/**
	 * Hits are compared as a share of this tick's movement. The vanilla hit distance is divided by
	 * the step length to match. Example: with a velocity length of 2 and a vanilla hit 1 block
	 * away, the vanilla hit scores 0.5, so a block box with a contact fraction of 0.3 wins.
	 */
	private static HitResult firstBlockContact(FishingHook hook, Vec3 v, AABB sweep, HitResult vanillaHit) {
		double length = v.length();
		// A near-zero velocity cannot sweep anything, so the vanilla result is kept.
		if (length < 1.0E-7)
			return vanillaHit;
		double best = vanillaHit.getType() == HitResult.Type.MISS
				? Double.POSITIVE_INFINITY : hook.position().distanceTo(vanillaHit.getLocation()) / length;
		HitResult winner = vanillaHit;
		var context = CollisionContext.of(hook);
		// Every block position in the grown sweep box is tested, and each box of its collision
		// shape is swept separately.
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
				BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
			VoxelShape shape = hook.level().getBlockState(pos).getCollisionShape(hook.level(), pos, context);
			for (AABB local : shape.toAabbs()) {
				var contact = FlyingHookCollision.sweep(hook.getBoundingBox(), v, local.move(pos), pos);
				if (contact != null && contact.fraction() < best) {
					best = contact.fraction();
					winner = contact.hit();
				}
			}
		}
		return winner;
	}

	/**
	 * Only X and Z matter. Block coordinates are shifted right by 4 to get chunk coordinates.
	 * Example: x from -1.5 to 17.2 gives blocks -2 to 17, which gives chunks -1 to 1.
	 */
	private static boolean chunksAvailable(Level level, Vec3 min, Vec3 max) {
		var minPos = BlockPos.containing(Math.min(min.x, max.x), 0.0, 0.0);
		var maxPos = BlockPos.containing(Math.max(min.x, max.x), 0.0, 0.0);
		var minZ = BlockPos.containing(0.0, 0.0, Math.min(min.z, max.z));
		var maxZ = BlockPos.containing(0.0, 0.0, Math.max(min.z, max.z));
		for (int cx = minPos.getX() >> 4; cx <= maxPos.getX() >> 4; cx++) {
			for (int cz = minZ.getZ() >> 4; cz <= maxZ.getZ() >> 4; cz++) {
				if (!level.hasChunk(cx, cz))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when this tick is used up, either by anchoring or by ending the cast. Returns
	 * false so the hook keeps flying.
	 */
	private boolean anchor(Cast cast, HitResult hit) {
		if (hit.getType() != HitResult.Type.MISS
				&& hit.getLocation().distanceToSqr(cast.owner.position()) > 1024) {
			finish(cast, true);
			return true;
		}
		if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
			cast.block = block.getBlockPos().immutable();
			cast.face = block.getDirection();
			cast.anchor = block.getLocation();
			// If MovementMath rejects this face, the fields are cleared and the hook keeps flying
			// this tick.
			if (!blockSupported(cast)) {
				cast.block = null;
				cast.anchor = null;
				return false;
			}
			// A block anchor costs less rod durability than an entity anchor (5).
			cast.durability = 2;
		} else if (hit instanceof EntityHitResult entityHit
				&& entityHit.getEntity() instanceof LivingEntity target) {
			cast.target = target;
			cast.anchor = hit.getLocation();
			cast.offset = cast.anchor.subtract(target.position());
			cast.durability = 5;
		} else {
			return false;
		}
		if (!cast.cycle.anchor())
			return false;
		// The fall distance is saved here because the pull zeroes it on each tick and finish may
		// restore it.
		cast.savedFallDistance = cast.owner.fallDistance;
		syncPhase(cast);
		cast.hook.getInterpolation().cancel();
		cast.hook.setPos(cast.anchor);
		cast.hook.setDeltaMovement(Vec3.ZERO);
		cast.hook.setOldPosAndRot();
		cast.hook.syncPosition = true;
		cast.hook.syncVelocity = true;
		syncAnchor.accept(cast.hook, cast.anchor);
		ServerLevel level = (ServerLevel) cast.hook.level();
		level.playSound(null, BlockPos.containing(cast.anchor), SoundEvents.FISHING_BOBBER_RETRIEVE,
				SoundSource.PLAYERS, 0.75F, 1.2F);
		level.sendParticles(ParticleTypes.CLOUD, cast.anchor.x, cast.anchor.y, cast.anchor.z,
				5, 0.18, 0.18, 0.18, 0.02);
		return true;
	}

	private static boolean blockSupported(Cast cast) {
		Level level = cast.hook.level();
		if (!level.hasChunkAt(cast.block))
			return false;
		VoxelShape shape = level.getBlockState(cast.block).getCollisionShape(level, cast.block);
		return MovementMath.supportsAnchor(shape, cast.block, cast.face, cast.anchor);
	}

	/**
	 * An entity anchor follows its target at the fixed offset taken when it hit. A block anchor
	 * stays put while the block still supports it.
	 */
	private static Vec3 resolve(Cast cast) {
		if (cast.target != null) {
			LivingEntity target = cast.target;
			if (!target.isAlive() || target.isRemoved() || target.level() != cast.hook.level()
					|| !target.level().hasChunkAt(target.blockPosition())) return null;
			Vec3 position = target.position().add(cast.offset);
			return position.distanceToSqr(cast.owner.position()) <= 1024
					&& target.level().hasChunkAt(BlockPos.containing(position)) ? position : null;
		}
		return cast.block != null && blockSupported(cast) ? cast.anchor : null;
	}

	/**
	 * A player request names the hook UUID and the phase it expects; the cycle also accepts FLYING
	 * while REELING. A matching, valid request ends the cast with damage.
	 */
	public boolean use(Player player, UUID expectedHook, byte expectedPhase, InteractionHand hand) {
		Cast cast = casts.get(player.getUUID());
		if (cast == null || !cast.cycle.matchesRequest(player, expectedHook, expectedPhase) || cast.hand != hand
				|| !valid(cast))
			return false;
		finish(cast, true);
		return true;
	}

	/**
	 * On a valid reel-in, finish does not charge the rod; the cost is returned instead. Invalid
	 * cases are charged inside finish and return 0. The hook is discarded in every path.
	 */
	public int retrieve(FishingHook hook, ItemStack rod) {
		Cast cast = current(hook);
		if (cast == null) {
			hook.discard();
			return 0;
		}
		if (!valid(cast) || rod != cast.rod) {
			finish(cast, true);
			return 0;
		}
		int cost = cast.durability;
		finish(cast, false);
		return cost;
	}

	/**
	 * The pull runs at most once per game time and only while REELING, which takeForceTick
	 * enforces.
	 */
	public void tickPlayer(Player player) {
		Cast cast = casts.get(player.getUUID());
		if (cast == null)
			return;
		if (cast.owner != player) {
			finish(cast, true);
			return;
		}
		if (!valid(cast)) {
			finish(cast, true);
			return;
		}
		long now = player.level().getGameTime();
		if (!cast.cycle.takeForceTick(now))
			return;
		Vec3 anchor = resolve(cast);
		if (anchor == null) {
			finish(cast, true);
			return;
		}
		double gap = Math.sqrt(player.getBoundingBox().distanceToSqr(anchor));
		// ticks only counts pull ticks that got past takeForceTick, so REEL_TIMEOUT limits the
		// number of pulls.
		if (gap <= MovementMath.ARRIVAL_DISTANCE || ++cast.ticks > MovementMath.REEL_TIMEOUT) {
			finish(cast, true);
			return;
		}
		Vec3 gapVector = anchor.subtract(player.getBoundingBox().getCenter());
		// A 0.05-block step toward the anchor is used only to test for blocking collisions.
		Vec3 movementProbe = gapVector.normalize().scale(0.05);
		Vec3 knownMovement = player.getKnownMovement();
		// movement is null on the first pull, or when getKnownMovement returns the same object as
		// at the last pull (a reference compare). Otherwise it is the real displacement since the
		// last pull.
		Vec3 movement = cast.lastPullPosition == null || knownMovement == cast.lastPullMovement
				? null
				: player.position().subtract(cast.lastPullPosition);
		boolean physicallyBlocked = FlyingHookCollision.blocksPull(player.getBoundingBox(),
				movementProbe, movement,
				player.onGround(), player.level().getBlockCollisions(player,
						player.getBoundingBox().expandTowards(movementProbe).inflate(1.0E-7)));
		if (physicallyBlocked) {
			finish(cast, true);
			return;
		}
		// A tick counts as stuck only when the player collided, is airborne, and the gap shrank by
		// less than 0.01. Example: lastGap 3.005 and gap 3.0 differ by 0.005, so stuckTicks grows.
		if (movement != null && (player.horizontalCollision || player.verticalCollision) && !player.onGround()
				&& !Double.isNaN(cast.lastGap) && cast.lastGap - gap < 0.01)
			cast.stuckTicks++;
		else
			cast.stuckTicks = 0;
		cast.lastGap = gap;
		if (cast.stuckTicks >= MovementMath.STUCK_TICKS) {
			finish(cast, true);
			return;
		}
		Vec3 target = MovementMath.pullTarget(gapVector, gap);
		ServerMotion.applyDirectPull(player, cast.hook.getUUID(), target);
		cast.lastPullPosition = player.position();
		cast.lastPullMovement = knownMovement;
		// Fall distance is held at zero while pulling; finish restores the saved value if the
		// player is still airborne.
		player.fallDistance = 0.0;
		// A cloud particle is sent on every fourth pull tick.
		if (cast.ticks % 4 == 0)
			((ServerLevel) player.level()).sendParticles(ParticleTypes.CLOUD,
					player.getX(), player.getY() + 0.5, player.getZ(), 1, 0.12, 0.12, 0.12, 0.01);
	}

	private void finish(Cast cast, boolean damage) {
		finish(cast, damage, true);
	}

	/**
	 * remove(key, value) only succeeds if this exact cast is still mapped, so repeated or stale
	 * calls return early. cycle.finish guards a second time.
	 */
	private void finish(Cast cast, boolean damage, boolean discardHook) {
		if (!casts.remove(cast.owner.getUUID(), cast))
			return;
		// This is read before cycle.finish sets the phase to INACTIVE.
		boolean retract = cast.cycle.phase() == REELING;
		if (!cast.cycle.finish())
			return;
		// Math.max keeps whichever fall distance is larger; noteDoubleJump sets the saved value to
		// 0 to drop it.
		if (retract && !cast.owner.onGround())
			// Restore the fall distance the player had when the hook anchored.
			cast.owner.fallDistance = Math.max(cast.savedFallDistance, cast.owner.fallDistance);
		syncPhase(cast);
		if (damage && cast.durability > 0 && !cast.owner.isCreative())
			cast.rod.hurtAndBreak(cast.durability, cast.owner, cast.hand.asEquipmentSlot());
		cast.durability = 0;
		cast.target = null;
		cast.block = null;
		cast.anchor = null;
		cast.offset = null;
		// The owner's current hook is captured before the discard. It is put back afterwards if it
		// is a different live hook of the same owner, so ending this cast does not detach that
		// newer hook.
		var replacement = cast.owner.fishing;
		if (discardHook)
			cast.hook.discard();
		if (replacement != null && replacement != cast.hook && replacement.isAlive()
				&& replacement.getPlayerOwner() == cast.owner)
			cast.owner.fishing = replacement;
	}

	/**
	 * Returns null unless the hook is tracked and already has an anchor.
	 */
	public Anchor snapshot(FishingHook hook) {
		Cast cast = current(hook);
		return cast == null || cast.anchor == null ? null : new Anchor(cast.cycle.phase(),
				cast.anchor, cast.target == null ? 0 : cast.target.getId(),
				cast.offset == null ? Vec3.ZERO : cast.offset);
	}

	/**
	 * Clears the saved fall distance during a reel, so finish no longer brings back the fall from
	 * before the hook anchored.
	 */
	public void noteDoubleJump(Player player) {
		Cast cast = casts.get(player.getUUID());
		if (cast != null && cast.owner == player && cast.cycle.phase() == REELING)
			cast.savedFallDistance = 0.0;
	}

	/**
	 * If the owner lookup fails, the casts are scanned by hook identity instead. The cast is
	 * finished without discarding the hook.
	 */
	public void remove(FishingHook hook) {
		Cast cast = current(hook);
		if (cast == null) {
			for (Cast candidate : casts.values()) {
				if (candidate.hook == hook) {
					cast = candidate;
					break;
				}
			}
		}
		if (cast != null)
			finish(cast, true, false);
	}

	public void clear(Player player) {
		Cast cast = casts.get(player.getUUID());
		if (cast != null && cast.owner == player)
			finish(cast, true);
	}

	public void clearAll() {
		// The casts are copied to an array first because finish removes entries from the map.
		for (Cast cast : casts.values().toArray(Cast[]::new))
			finish(cast, true);
	}
}
