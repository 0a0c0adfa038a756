/*
 * Checks that RefiningRules.fortunePreservingCount multiplies its two counts, with a first count
 * of zero taken as one: 2 times 4 gives 8, and 0 becomes 1, so 1 times 2 gives 2.
 */
package cn.bridenex.oatz.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RefiningRulesTest {
    @Test
    void theSmeltedCountScalesWithTheDropAndCountsAnEmptyResultAsOne() {
        assertEquals(3, RefiningRules.fortunePreservingCount(1, 3));
        assertEquals(8, RefiningRules.fortunePreservingCount(2, 4));
        assertEquals(2, RefiningRules.fortunePreservingCount(0, 2));
    }
}
