/*
 * Tests the bow, crossbow and trident enchantments by firing real shots through Play and then
 * measuring the arrows or the targets they reach. Targets are zombies stripped of armour, and
 * arrows are gathered fresh from a fixed box around the origin, sorted by id so that the earliest
 * spawned comes first. Crossbows draw ammunition from an inventory slot, while bows get arrows in
 * the offhand. Waits for impacts step one tick at a time up to a cap, and walls or pools of water
 * are laid block by block with setblock.
 */
package cn.bridenex.oatz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RangedJobsTest {
    /**
     * A looser tolerance than the melee tests, since positions and velocities pass through several
     * ticks of physics.
     */
    private static final double EPS = 1.0E-3;

    /** A zombie without its natural armour, so that hits land at their full amount. */
    private static LivingEntity target(Play play, double x, double z) {
        LivingEntity zombie = play.summon("zombie", x, 0, z);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        return zombie;
    }

    private static List<AbstractArrow> arrows(Play play) {
        // The box spans x and z from -64 to 64 and y from -8 to 32, which covers every shot here;
        // removed arrows are skipped.
        List<AbstractArrow> arrows = new ArrayList<>(play.level.getEntitiesOfClass(AbstractArrow.class,
                new AABB(-64, -8, -64, 64, 32, 64), arrow -> !arrow.isRemoved()));
        // Entity ids rise as entities spawn, so after sorting, index 0 is the first arrow fired.
        arrows.sort(Comparator.comparingInt(AbstractArrow::getId));
        return arrows;
    }

    private static void loadArrows(Play play) {
        // Slot 9 is the first main-inventory slot above the hotbar; the crossbow loads its arrows
        // from there.
        play.player.getInventory().setItem(9, new ItemStack(Items.ARROW, 16));
    }

    /**
     * Checks before each tick, so it returns 0 if the condition already holds, and otherwise
     * returns the number of ticks waited. It fails after 100 ticks.
     */
    private static int tickUntil(Play play, BooleanSupplier done) {
        for (int ticks = 0; ticks < 100; ticks++) {
            if (done.getAsBoolean()) {
                return ticks;
            }
            play.run("tick 1");
        }
        throw new AssertionError("nothing happened in 100 ticks");
    }

    /**
     * Bounds are inclusive and y always starts at 0; each block costs one setblock command.
     */
    private static void fill(Play play, String block, int x0, int x1, int y1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = 0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    play.run("setblock " + x + " " + y + " " + z + " " + block);
                }
            }
        }
    }

    @Test
    void overchargedFullDrawRaisesArrowDamageBySevenAndSpeedByFivePercent() {
        Play play = new Play();
        play.run("give bow wsee:overcharge=1", "give arrow offhand", "use 35");
        AbstractArrow arrow = arrows(play).get(0);

        // Speed is raised by 5% and base damage by 1.07 / 1.05, so speed × damage, which sets the
        // hit, rises by exactly 7%: 2 × 1.07 / 1.05 ≈ 2.038.
        assertEquals(2.0 * 1.07 / 1.05, arrow.getBaseDamage(), EPS, "speed x damage gives x1.07");
        // The expected speed of 3.0 × 1.05 allows one tick of 0.99 air drag, with a 0.06 margin.
        assertEquals(3.0 * 1.05 * 0.99, arrow.getDeltaMovement().length(), 0.06);

        play.run("give arrow offhand", "use 20");
        // A 20-tick draw leaves the second arrow at the plain base damage of 2.0.
        assertEquals(2.0, arrows(play).get(1).getBaseDamage(), EPS, "no charge before 20 ticks of drawing");
    }

    @Test
    void expansionLoadsTwoArrowsAndFollowsTheShotWithOneMoreFiveTicksLater() {
        Play play = new Play();
        play.run("give crossbow wsee:expansion=1");
        loadArrows(play);
        play.run("use 30");
        // After a 30-tick load the crossbow holds two charged projectiles.
        assertEquals(2, play.player.getMainHandItem().get(DataComponents.CHARGED_PROJECTILES).getItems().size());

        // Both loaded arrows are out 3 ticks after firing; the follow-up arrow appears by tick 5.
        play.run("use", "tick 3");
        assertEquals(2, arrows(play).size());
        play.run("tick 2");
        assertEquals(3, arrows(play).size());
    }

    @Test
    void clusterAddsAnArrowFourDegreesAsideAndCutsDamageToSeventyPercent() {
        Play play = new Play();
        play.run("give crossbow wsee:cluster=1");
        loadArrows(play);
        play.run("use 30", "use");
        List<AbstractArrow> shot = arrows(play);

        assertEquals(2, shot.size());
        // Each arrow carries 70% of the base damage of 2, which is 1.4.
        shot.forEach(arrow -> assertEquals(2.0 * 0.70, arrow.getBaseDamage(), EPS));
        Vec3 a = shot.get(0).getDeltaMovement();
        Vec3 b = shot.get(1).getDeltaMovement();
        // Yaw is taken from atan2(x, z) of each velocity; the two arrows differ by 4 degrees.
        assertEquals(4.0, Math.abs(Math.toDegrees(Math.atan2(a.x, a.z) - Math.atan2(b.x, b.z))), 0.01);

        Play second = new Play();
        second.run("give crossbow wsee:cluster=2");
        loadArrows(second);
        second.run("use 30", "use");
        List<Double> yaws = arrows(second).stream()
                .map(arrow -> Math.toDegrees(Math.atan2(arrow.getDeltaMovement().x, arrow.getDeltaMovement().z)))
                .toList();
        // Level 2 gives three arrows; the extras at index 1 and 2 are 6 degrees apart and centred
        // on the original, so they sit at ±3 degrees.
        assertEquals(3, yaws.size());
        assertEquals(6.0, Math.abs(yaws.get(1) - yaws.get(2)), 0.01);
        assertEquals(2 * yaws.get(0), yaws.get(1) + yaws.get(2), 0.01, "the extras fan out to either side of the original");
    }

    @Test
    void armorPiercingScalesTheHitAsIfArmorWereTenPercentLower() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 8.5);
        // An armour of 20 makes the 10% cut, to 18, measurable.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(20.0);
        play.run("give crossbow wsee:armor_piercing=1", "give arrow offhand", "use 30", "use");
        arrows(play).get(0).setCritArrow(false); // no random crit bonus: the hit is ceil(3.1 x 2) = 7
        play.run("tick 5");

        // Expected hit: 7 is scaled by the ratio of what armour 18 lets through to what armour 20
        // lets through. Armour 20 then reduces the scaled value as usual, with toughness 0.
        float amount = 7.0F;
        float scaled = amount * CombatRules.getDamageAfterAbsorb(zombie, amount, null, 18.0F, 0.0F)
                / CombatRules.getDamageAfterAbsorb(zombie, amount, null, 20.0F, 0.0F);
        assertEquals(20.0 - CombatRules.getDamageAfterAbsorb(zombie, scaled, null, 20.0F, 0.0F),
                zombie.getHealth(), EPS);
    }

    @Test
    void explosiveArrowBlowsUpTwentyTicksAfterImpactWithinTwoBlocks() {
        Play play = new Play();
        // Builds a stone wall at z = 6, from x -2 to 4 and 4 blocks high, to stop the arrow.
        fill(play, "stone", -2, 4, 3, 6, 6);
        LivingEntity near = target(play, 1.5, 5.0);
        // "near" stands 1 block in front of the wall; "far" stands further off, beyond the 2-block
        // radius.
        LivingEntity far = target(play, 3.5, 3.5);
        play.run("give bow wsee:explosive_arrow=1", "give arrow offhand", "use 35");
        AbstractArrow arrow = arrows(play).get(0);
        // The arrow has hit something once its velocity is exactly zero.
        tickUntil(play, () -> arrow.getDeltaMovement().equals(Vec3.ZERO));

        // At 19 ticks the arrow is still there and nobody is hurt; on tick 20 it explodes and is
        // removed.
        play.run("tick 19");
        assertFalse(arrow.isRemoved());
        assertEquals(20.0, near.getHealth(), EPS);
        play.run("tick 1");
        assertTrue(arrow.isRemoved());
        // Damage is at most 0.25, the push points +x away from the blast, "far" is untouched and
        // the stone at (0, 1, 6) survives.
        assertTrue(near.getHealth() < 20.0F && near.getHealth() > 19.75F, "at most 25% of the shooter's attack damage");
        assertTrue(near.getDeltaMovement().x > 0.0, "pushed away from the blast");
        assertEquals(20.0, far.getHealth(), EPS);
        assertTrue(play.level.getBlockState(new BlockPos(0, 1, 6)).is(Blocks.STONE));
    }

    @Test
    void arrowRainWarnsTenTicksThenDropsSixUnpickableArrowsWithinTheRadius() {
        Play play = new Play();
        play.run("give bow wsee:arrow_rain=1", "give arrow offhand", "use 35");
        AbstractArrow shot = arrows(play).get(0);
        // The impact time is recorded so the delay of the first falling arrow can be measured.
        tickUntil(play, () -> shot.getDeltaMovement().equals(Vec3.ZERO));
        long impact = play.level.getGameTime();

        List<AbstractArrow> rain = new ArrayList<>();
        long first = -1;
        // Over 45 ticks, each new arrow other than the shot is checked once: no pickup, the rain
        // tag set, and within 2.25 blocks horizontally of the impact, plus 0.15 of slack.
        for (int i = 0; i < 45; i++) {
            play.run("tick 1");
            for (AbstractArrow arrow : arrows(play)) {
                if (arrow != shot && !rain.contains(arrow)) {
                    first = first < 0 ? play.level.getGameTime() : first;
                    rain.add(arrow);
                    assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickup);
                    assertTrue(arrow.getPersistentData().getBooleanOr("wsee_arrow_rain_projectile", false));
                    Vec3 offset = arrow.position().subtract(shot.position());
                    assertTrue(offset.horizontalDistance() < 2.25 + 0.15, "rain within the radius: " + offset);
                }
            }
        }
        // Exactly six arrows fall, and the first appears 10 ticks after impact, within one tick.
        assertEquals(6, rain.size());
        assertEquals(10, first - impact, 1);
    }

    @Test
    void trackingShotHomesOnATargetInTheConeAndMakesItGlowForTheShooter() {
        Play play = new Play();
        // The zombie is 4 blocks to the side and 12 ahead, inside the homing cone.
        LivingEntity zombie = target(play, 4.5, 12.5);
        play.run("give bow wsee:tracking=1", "give arrow offhand", "use 35");
        AbstractArrow arrow = arrows(play).get(0);

        // The glow is set as soon as the arrow is released and is drawn for the shooter with
        // outline colour 0x66CCFF.
        assertTrue(zombie.hasGlowingTag());
        assertEquals(0x66CCFF, play.console.game().minecraft.lastFrame().get(zombie.getId()).outlineColor);
        play.run("tick 2");
        // Within 2 ticks the arrow has gained more than 0.2 of sideways speed toward +x.
        assertTrue(arrow.getDeltaMovement().x > 0.2, "turned toward the target: " + arrow.getDeltaMovement());
        play.run("tick 45");
        // The glow has ended 47 ticks after the shot.
        assertFalse(zombie.hasGlowingTag());
    }

    @Test
    void surgeTridentAfterSixTicksInWaterHitsHarderAndPushes() {
        Play play = new Play();
        // A water channel 4 wide and 3 deep runs from z 0 to 30, so the trident travels through
        // water for more than six ticks.
        fill(play, "water", -1, 2, 2, 0, 30);
        LivingEntity zombie = target(play, 0.5, 16.5);
        play.run("give trident wsee:surge=1", "use 15");
        tickUntil(play, () -> zombie.getHealth() < 20.0F);

        // The trident's base 8 damage times 1.15 is 9.2, leaving 10.8 health.
        assertEquals(20.0 - 8.0 * 1.15, zombie.getHealth(), EPS);
        // The 0.4 of normal knockback plus the 0.10 surge push gives 0.5 horizontal speed.
        assertEquals(0.4 + 0.10, zombie.getDeltaMovement().horizontalDistance(), 0.01, "knockback plus the surge push");
    }

    @Test
    void tetherPullsTheFirstTargetTowardTheThrower() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 8.5);
        play.run("give trident wsee:tether=1", "use 15");
        tickUntil(play, () -> zombie.getHealth() < 20.0F);

        // Knockback of 0.4 away minus the 0.35 pull toward the thrower leaves +0.05 along z.
        assertEquals(0.4 - 0.35, zombie.getDeltaMovement().z, 0.01, "the hit's knockback less the pull");
    }

    @Test
    void reboundLoyaltyTridentHitsOneEntityOnTheWayBackForTwoPointFour() {
        Play play = new Play();
        // The first zombie, straight ahead, takes the throw; the loyalty return path crosses the
        // second zombie, which loses 2.4.
        target(play, 0.5, 8.5);
        LivingEntity onTheWayBack = target(play, 1.25, 4.5);
        play.run("give trident loyalty=3,wsee:rebound=1", "use 15", "tick 30");

        assertEquals(20.0 - 2.4, onTheWayBack.getHealth(), EPS);
    }

    @Test
    void hydroshockImpactInWaterPushesNearbyEntitiesOutAndUp() {
        Play play = new Play();
        // A pool from z 2 to 5 ends at a stone wall at z 6, where the trident hits inside water.
        fill(play, "water", -1, 3, 2, 2, 5);
        fill(play, "stone", -1, 3, 2, 6, 6);
        LivingEntity zombie = target(play, 1.5, 5.0);
        play.run("give trident wsee:hydroshock=1", "use 15");
        tickUntil(play, () -> zombie.getDeltaMovement().horizontalDistance() > 0.1);

        Vec3 push = zombie.getDeltaMovement();
        // The push is 0.35 horizontally, toward +x and −z away from the wall impact, with a 0.08
        // lift.
        assertEquals(0.35, push.horizontalDistance(), 0.01);
        assertTrue(push.x > 0.0 && push.z < 0.0, "away from the impact on the wall: " + push);
        assertEquals(0.08, push.y, 0.01);
    }
}
