/*
 * Keeps a client-side copy of flying hooks. Anchor payloads from the server are checked, stored by
 * hook UUID, and snap the hook straight to its anchor. tickHook then takes over the hook's
 * per-tick movement. Flying hooks move under MovementMath.flyingVelocity with 0.92 drag, and
 * anchored phases are held at the stored point or at a target entity plus an offset. Entries are
 * dropped by remove when the phase turns inactive, or all at once by clearAll.
 */
package cn.bridenex.oatz.movement;

import cn.bridenex.oatz.FlyingHookAnchorPayload;
import cn.bridenex.oatz.access.FlyingHookAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

public final class FlyingHookClientState {
    /**
     * A targetId of 0 means no target entity; offset is added to the target's position.
     */
    private record Anchor(Vec3 position, int targetId, Vec3 offset) {}

    private final Map<UUID, Anchor> anchors = new HashMap<>();

    public void update(FlyingHookAnchorPayload payload, Player receiver) {
        if (receiver == null) {
            return;
        }
        Entity entity = receiver.level().getEntity(payload.hookEntityId());
        // Ignored if the entity id resolves to a different hook by UUID, if the phase value lies
        // outside ANCHORED..REELING numerically, or if any coordinate or offset is not finite.
        if (!(entity instanceof FishingHook hook)
                || !hook.getUUID().equals(payload.hookUuid())
                || payload.phase() < FlyingHookCycle.ANCHORED
                || payload.phase() > FlyingHookCycle.REELING
                || !Double.isFinite(payload.x())
                || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z())
                || !Double.isFinite(payload.offsetX())
                || !Double.isFinite(payload.offsetY())
                || !Double.isFinite(payload.offsetZ())) {
            return;
        }
        Vec3 anchor = new Vec3(payload.x(), payload.y(), payload.z());
        anchors.put(hook.getUUID(), new Anchor(
                anchor,
                payload.targetEntityId(),
                new Vec3(payload.offsetX(), payload.offsetY(), payload.offsetZ())
        ));
        ((FlyingHookAccess) hook).wsee$setPhase(payload.phase());
        holdAtAnchor(hook, anchor);
    }

    public boolean tickHook(FishingHook hook) {
        byte phase = ((FlyingHookAccess) hook).wsee$getPhase();
        if (phase == FlyingHookCycle.INACTIVE) {
            remove(hook);
            return false;
        }
        // Only baseTick runs for the hook here; the movement below takes the place of the hook's
        // own motion.
        hook.baseTick();
        if (phase == FlyingHookCycle.FLYING) {
            Vec3 current = MovementMath.flyingVelocity(hook.getDeltaMovement(), hook.getGravity());
            // Velocity is set before move and then scaled by 0.92. Example: a speed of 1.0 enters
            // the next tick as 0.92 before flyingVelocity is applied again.
            hook.setDeltaMovement(current);
            hook.move(MoverType.SELF, current);
            hook.setDeltaMovement(current.scale(0.92));
        } else {
            // Anchored phases follow the target entity if it is known, otherwise the stored position.
            Anchor state = anchors.get(hook.getUUID());
            if (state != null) {
                Entity target = state.targetId == 0 ? null : hook.level().getEntity(state.targetId);
                // Falls back to the stored position when there is no target or the target entity
                // is not loaded on this client.
                Vec3 anchor = target == null ? state.position : target.position().add(state.offset);
                holdAtAnchor(hook, anchor);
            }
            // Velocity is zeroed even when no anchor has arrived yet, so an anchored hook never
            // drifts.
            hook.setDeltaMovement(Vec3.ZERO);
        }
        return true;
    }

    private static void holdAtAnchor(FishingHook hook, Vec3 anchor) {
        // Cancelling interpolation and resetting the old position places the hook at the anchor
        // without blending from where it was.
        hook.getInterpolation().cancel();
        hook.setPos(anchor);
        hook.setDeltaMovement(Vec3.ZERO);
        hook.setOldPosAndRot();
    }

    public void remove(FishingHook hook) {
        anchors.remove(hook.getUUID());
    }

    public void clearAll() {
        anchors.clear();
    }
}
