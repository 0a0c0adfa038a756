/*
 * Covers the armour enchantments end to end. Each test starts its own world through Play and
 * drives it with console lines such as give, tick, key, jump and fall, then reads the player's
 * health, absorption, attributes, effects and persistent data. The persistent-data keys hold
 * stored amounts and the game time of the next refresh or trigger, so the tests pin both amounts
 * and timings. A "tick 1" after a give lets the equipment handling run once before anything is
 * read.
 */
package cn.bridenex.oatz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class ArmourJobsTest {
    /**
     * Health and absorption are floats, so comparisons need a small tolerance.
     */
    private static final double EPS = 1.0E-4;

    /**
     * Returns null while forced march is inactive; the test reads that null as "no speed-up
     * applied".
     */
    private static AttributeModifier marchModifier(Play play) {
        return play.player.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(Identifier.fromNamespaceAndPath("wsee", "forced_march_movement_speed"));
    }

    @Test
    void shieldGivesEightPercentAbsorptionUntilTheChestplateComesOff() {
        Play play = new Play();
        play.run("give diamond_chestplate wsee:shield=1 chest", "tick 1");
        long now = play.level.getGameTime();
        CompoundTag data = play.player.getPersistentData();

        // 8% of the default 20 max health gives 1.6 absorption, and the same amount is stored
        // under the shield key.
        assertEquals(1.6, play.player.getAbsorptionAmount(), EPS);
        assertNotNull(play.player.getEffect(MobEffects.ABSORPTION));
        assertEquals(1.6, data.getDoubleOr("oatz_shield_amount", 0.0), EPS);
        // The next refresh is stored as an absolute game time 4800 ticks after the grant.
        assertEquals(now + 4800, data.getLongOr("oatz_shield_next_refresh", 0L));

        // A 1-point fall hit is taken out of absorption first, which leaves 0.6.
        play.player.hurtServer(play.level, play.level.damageSources().fall(), 1.0F);
        assertEquals(0.6, play.player.getAbsorptionAmount(), EPS);
        play.run("tick 4799");
        // At 4799 ticks the shield has not been refreshed yet; the 4800th tick restores it to the
        // full 1.6, not 0.6 + 1.6.
        assertEquals(0.6, play.player.getAbsorptionAmount(), EPS);
        play.run("tick 1");
        assertEquals(1.6, play.player.getAbsorptionAmount(), EPS, "refreshed after 4800 ticks");

        // Swapping the chest slot to air removes the absorption, the effect and the stored amount
        // together.
        play.run("give air chest", "tick 1");
        assertEquals(0.0, play.player.getAbsorptionAmount(), EPS);
        assertNull(play.player.getEffect(MobEffects.ABSORPTION));
        assertFalse(data.contains("oatz_shield_amount"));
    }

    @Test
    void holyLightHealsTwoPercentEveryTwentyTicksForThreeHundredTicksAfterALowHit() {
        Play play = new Play();
        play.run("give diamond_chestplate wsee:holy_light=1 chest", "tick 1");
        // A 17-point hit leaves 3 of 20 health, which counts as a low hit, and the 7200-tick
        // cooldown is stamped at that moment.
        play.player.hurtServer(play.level, play.level.damageSources().fall(), 17.0F);
        long hitAt = play.level.getGameTime();
        assertEquals(hitAt + 7200, play.player.getPersistentData().getLongOr("oatz_holy_light_next_trigger", 0L));

        play.run("tick 20");
        // 2% of 20 max health is 0.4 per pulse, so the first pulse 20 ticks later gives 3.0 + 0.4
        // = 3.4.
        assertEquals(3.4, play.player.getHealth(), EPS);
        play.run("tick 400");
        // Ticking well past the field's span shows that it stopped: 14 pulses of 0.4 bring health
        // to 8.6.
        assertEquals(3.0 + 14 * 0.4, play.player.getHealth(), EPS);

        // A 6-point hit from 8.6 leaves 2.6, which is low again, but the cooldown blocks a second
        // field, so health stays put.
        play.player.hurtServer(play.level, play.level.damageSources().fall(), 6.0F);
        play.run("tick 40");
        assertEquals(2.6, play.player.getHealth(), EPS, "no second field during the cooldown");
    }

    @Test
    void clarityRemovesDarknessBlindnessAndNausea() {
        Play play = new Play();
        play.run("give diamond_helmet wsee:clarity=1 head");
        // Speed serves as a control; only the three impairing effects are stripped, so exactly one
        // effect must remain.
        for (String effect : List.of("darkness", "blindness", "nausea", "speed")) {
            play.run("effect " + play.player.getId() + " " + effect + " 200");
        }
        play.run("tick 1");

        assertEquals(1, play.player.getActiveEffects().size());
        assertTrue(play.player.hasEffect(MobEffects.SPEED));
    }

    @Test
    void foundationAddsKnockbackResistance() {
        Play play = new Play();
        play.run("give diamond_leggings wsee:foundation=1 legs", "tick 1");
        assertEquals(0.15, play.player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), EPS);

        // A plain pair of leggings in the same slot replaces the enchanted pair, and the attribute
        // drops back to 0.
        play.run("give diamond_leggings legs", "tick 1");
        assertEquals(0.0, play.player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), EPS);
    }

    @Test
    void forcedMarchSpeedsUpAfterEightySprintTicksAndStopsFifteenTicksAfterSprinting() {
        Play play = new Play();
        // After 78 ticks of sprinting there is still no modifier; 4 more ticks, past 80, add
        // +0.06.
        play.run("give diamond_boots wsee:forced_march=1 feet", "key forward press", "key sprint press", "tick 78");
        assertNull(marchModifier(play));

        play.run("tick 4");
        assertEquals(0.06, marchModifier(play).amount(), EPS);

        // The modifier survives 13 ticks after sprinting stops and is gone by tick 16, so the
        // grace period is 15 ticks.
        play.run("key sprint release", "key forward release", "tick 13");
        assertNotNull(marchModifier(play));
        play.run("tick 3");
        assertNull(marchModifier(play));
    }

    @Test
    void doubleJumpAddsUpwardImpulseOncePerAirtimeAndSoftensTheFall() {
        Play play = new Play();
        // The first jump leaves the ground, and 4 ticks later the player is airborne, so the next
        // "jump" is an air jump.
        play.run("give diamond_boots wsee:double_jump=1 feet", "tick 2", "jump", "tick 4");
        double before = play.player.getY();
        String out = play.run("jump");
        // The air jump lifts about 0.65 blocks on its tick, and the server sends the
        // movement_impulse payload to the client.
        assertEquals(0.65, play.player.getY() - before, 0.02);
        assertTrue(out.contains("server -> client: wsee:movement_impulse"), out);

        play.run("tick 2");
        before = play.player.getY();
        // A second air jump before landing adds no lift, so the rise stays below the 0.65 of a
        // boosted jump.
        play.run("jump");
        assertTrue(play.player.getY() - before < 0.65, "a second air jump in the same airtime does nothing");

        // Forty ticks give time to land first. The 9-block fall then costs 3 points from full
        // health, the cost the message ties to a 7-block fall.
        play.run("tick 40", "fall 9", "tick 3");
        assertEquals(17.0, play.player.getHealth(), EPS, "a 9-block fall hurts as one of 7 blocks");
    }
}
