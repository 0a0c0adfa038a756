/*
 * Checks the two geometric tests in FlyingHookCollision on fixed boxes. sweep finds where a moving
 * hook box first touches a block box, and blocksPull decides whether a player's pull is stuck
 * against shapes it touches. A sweep returns the fraction of the move and a block hit with face,
 * position and point, or null when there is no contact within the move.
 */
package cn.bridenex.oatz.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class FlyingHookCollisionTest {
    /**
     * A 0.25 cube centred on (0, 0.5, 0.5), whose east face at x 0.125 lies 0.875 short of BLOCK.
     */
    private static final AABB HOOK = new AABB(-0.125, 0.375, 0.375, 0.125, 0.625, 0.625);
    private static final AABB BLOCK = new AABB(1, 0, 0, 2, 1, 1);
    private static final BlockPos POS = new BlockPos(1, 0, 0);

    @Test
    void sweepFindsTheFirstFaceTouchedWithinTheMoveAndMissesOtherwise() {
        FlyingHookCollision.Contact contact = FlyingHookCollision.sweep(HOOK, new Vec3(2, 0, 0), BLOCK, POS);
        // The leading face reaches x 1 after 0.875 of the 2-block move, a fraction of 0.4375, and
        // the hit point is the hook centre's line crossing the west face.
        assertEquals(0.4375, contact.fraction(), 1.0E-9);
        assertEquals(Direction.WEST, contact.hit().getDirection());
        assertEquals(POS, contact.hit().getBlockPos());
        assertEquals(0.0, contact.hit().getLocation().distanceTo(new Vec3(1, 0.5, 0.5)), 1.0E-9);
        AABB above = HOOK.move(1.5, 1.0, 0);
        // Moved to y 1.375 above the block and dropped by 1, the hook lands on the top face.
        assertEquals(Direction.UP, FlyingHookCollision.sweep(above, new Vec3(0, -1, 0), BLOCK, POS).hit().getDirection());

        assertNull(FlyingHookCollision.sweep(HOOK, new Vec3(0.5, 0, 0), BLOCK, POS), "not reached this move");
        assertNull(FlyingHookCollision.sweep(HOOK, new Vec3(-2, 0, 0), BLOCK, POS), "moving away");
        // Raised by 2, the hook spans y 2.375 to 2.625, which never overlaps the block's 0 to 1.
        assertNull(FlyingHookCollision.sweep(HOOK.move(0, 2, 0), new Vec3(2, 0, 0), BLOCK, POS), "passing over");
        assertNull(FlyingHookCollision.sweep(HOOK, Vec3.ZERO, BLOCK, POS));
    }

    @Test
    void aPullIsBlockedOnlyByAContactItMakesNoHeadwayAgainst() {
        // The player box's east side at x 0.8 touches the wall's west face, and its bottom at y 0
        // touches the floor's top.
        AABB player = new AABB(0.2, 0, 0.2, 0.8, 1.8, 0.8);
        List<VoxelShape> wall = List.of(Shapes.create(new AABB(0.8, 0, 0, 1.8, 1, 1)));
        Vec3 intoWall = new Vec3(0.05, 0, 0);
        assertTrue(FlyingHookCollision.blocksPull(player, intoWall, Vec3.ZERO, false, wall));
        // Blocking needs the last movement to show no headway: a movement of 0.04 along the pull
        // clears it, and a null movement never blocks.
        assertFalse(FlyingHookCollision.blocksPull(player, intoWall, new Vec3(0.04, 0, 0), false, wall), "advancing");
        assertFalse(FlyingHookCollision.blocksPull(player, intoWall, null, false, wall), "no movement known yet");
        assertFalse(FlyingHookCollision.blocksPull(player, new Vec3(-0.05, 0, 0), Vec3.ZERO, false, wall), "away");

        List<VoxelShape> floor = List.of(Shapes.create(new AABB(0, -1, 0, 1, 0, 1)));
        Vec3 alongFloor = new Vec3(0.05, -0.01, 0);
        // The same slightly downward pull counts as sliding when the grounded flag is true, but
        // blocks when the flag is false.
        assertFalse(FlyingHookCollision.blocksPull(player, alongFloor, Vec3.ZERO, true, floor), "sliding on the ground");
        assertTrue(FlyingHookCollision.blocksPull(player, alongFloor, Vec3.ZERO, false, floor));
    }
}
