/*
 * Checks the pure numeric rules in EnchantmentValues against fixed argument pairs, comparing
 * doubles within 1e-9.
 */
package cn.bridenex.oatz.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnchantmentValuesTest {
    @Test
    void overchargeProgressRunsFromTwentyTicksOverTheLevelsExtraTicksAndStaysWithinZeroToOne() {
        // Overcharge stays at 0 up to 20 ticks. The cases fit a span of 10 extra ticks at level 1
        // (25 gives 5/10 = 0.5) and 15 at level 2 (23 gives 3/15 = 0.2), with the result capped at
        // 1 (200 ticks at level 1).
        assertEquals(0.0, EnchantmentValues.overchargeProgress(1, 5), 1.0E-9);
        assertEquals(0.0, EnchantmentValues.overchargeProgress(1, 20), 1.0E-9);
        assertEquals(0.5, EnchantmentValues.overchargeProgress(1, 25), 1.0E-9);
        assertEquals(0.2, EnchantmentValues.overchargeProgress(2, 23), 1.0E-9);
        assertEquals(1.0, EnchantmentValues.overchargeProgress(3, 40), 1.0E-9);
        assertEquals(1.0, EnchantmentValues.overchargeProgress(1, 200), 1.0E-9);
    }

    @Test
    void comboMultiplierGrowsWithTheStageAndLevelsAboveTheTopKeepTheTopValue() {
        // A second argument of -1 or 0 gives 1.0. A first argument of 9 with 1 gives 1.10, where a
        // first argument of 1 gives 1.05.
        assertEquals(1.0, EnchantmentValues.comboDamageMultiplier(3, -1), 1.0E-9);
        assertEquals(1.0, EnchantmentValues.comboDamageMultiplier(1, 0), 1.0E-9);
        assertEquals(1.05, EnchantmentValues.comboDamageMultiplier(1, 1), 1.0E-9);
        assertEquals(1.12, EnchantmentValues.comboDamageMultiplier(1, 2), 1.0E-9);
        assertEquals(1.25, EnchantmentValues.comboDamageMultiplier(3, 5), 1.0E-9);
        assertEquals(1.10, EnchantmentValues.comboDamageMultiplier(9, 1), 1.0E-9);
        assertEquals(40, EnchantmentValues.forcedMarchRequiredTicks(9));
        assertEquals(12, EnchantmentValues.arrowRainCount(4));
        assertEquals(11.0, EnchantmentValues.swordAuraRange(6), 1.0E-9);
    }
}
