/*
 * Holds the tuning numbers for each enchantment effect as pure functions of enchantment level, so
 * callers look values up instead of hard-coding them. Most tables use a switch whose default arm
 * covers the highest level. As a result, level 0, negative levels and levels past the top all get
 * the strongest value. A few values are constants that do not change with the level.
 */
package cn.bridenex.oatz.enchantment;

public final class EnchantmentValues {
    private EnchantmentValues() {
    }

    /**
     * Ticks of drawing needed beyond the first 20 to reach full overcharge; overchargeProgress
     * divides by this.
     */
    public static int overchargeExtraTicks(int level) {
        return switch (level) {
            case 1 -> 10;
            case 2 -> 15;
            default -> 20;
        };
    }

    public static double overchargeDamageBonus(int level) {
        return switch (level) {
            case 1 -> 0.07D;
            case 2 -> 0.17D;
            default -> 0.27D;
        };
    }

    public static double overchargeVelocityBonus(int level) {
        return switch (level) {
            case 1 -> 0.05D;
            case 2 -> 0.08D;
            default -> 0.12D;
        };
    }

    /**
     * Returns the fraction of the overcharge window filled, clamped to 0..1; charging only counts
     * after 20 held ticks. At level 2, holding for 26 ticks gives (26 - 20) / 15 = 0.4. Holding
     * for 20 or fewer ticks gives 0, and level 1 held for 40 ticks gives 2.0, which is clamped to
     * 1.
     */
    public static double overchargeProgress(int level, int heldTicks) {
        double progress = (heldTicks - 20D) / overchargeExtraTicks(level);
        return Math.max(0.0D, Math.min(1.0D, progress));
    }

    public static double flyingHookPullSpeed(int level) {
        return 0.594D;
    }

    public static int flyingHookMaxDistance(int level) {
        return 32;
    }

    /**
     * Grows by three arrows per level: 6, 9, then 12 for level 3 and above.
     */
    public static int arrowRainCount(int level) {
        return switch (level) {
            case 1 -> 6;
            case 2 -> 9;
            default -> 12;
        };
    }

    public static int arrowRainDuration(int level) {
        return switch (level) {
            case 1 -> 30;
            case 2 -> 36;
            default -> 40;
        };
    }

    public static double arrowRainRadius(int level) {
        return switch (level) {
            case 1 -> 2.25D;
            case 2 -> 2.75D;
            default -> 3.25D;
        };
    }

    public static double shockRingDamageMultiplier(int level) {
        return switch (level) {
            case 1 -> 0.12D;
            case 2 -> 0.16D;
            default -> 0.2D;
        };
    }

    /**
     * Stage 0 or below means no combo and leaves damage unchanged. Stage 1 uses the first table
     * and every stage from 2 upward uses the second, so level 2 at stage 5 gives 1.18.
     */
    public static double comboDamageMultiplier(int level, int stage) {
        if (stage <= 0) return 1.0D;
        if (stage == 1) {
            return switch (level) {
                case 1 -> 1.05D;
                case 2 -> 1.08D;
                default -> 1.10D;
            };
        }
        return switch (level) {
            case 1 -> 1.12D;
            case 2 -> 1.18D;
            default -> 1.25D;
        };
    }

    public static int battleMomentumMaxStacks(int level) {
        return switch (level) {
            case 1 -> 3;
            case 2 -> 4;
            default -> 5;
        };
    }

    public static double battleMomentumPerStack(int level) {
        return switch (level) {
            case 1 -> 0.04D;
            case 2 -> 0.05D;
            default -> 0.06D;
        };
    }

    public static double foundationKnockbackBonus(int level) {
        return switch (level) {
            case 1 -> 0.15D;
            case 2 -> 0.25D;
            default -> 0.35D;
        };
    }

    /**
     * Unlike most tables this one runs to level 5 and falls as the level rises, from 80 ticks at
     * level 1 to 40 at level 5 and above.
     */
    public static int forcedMarchRequiredTicks(int level) {
        return switch (level) {
            case 1 -> 80;
            case 2 -> 70;
            case 3 -> 60;
            case 4 -> 50;
            default -> 40;
        };
    }

    public static double forcedMarchSpeedBonus(int level) {
        return switch (level) {
            case 1 -> 0.06D;
            case 2 -> 0.09D;
            case 3 -> 0.12D;
            case 4 -> 0.15D;
            default -> 0.18D;
        };
    }

    public static float surgeDamageMultiplier(int level) {
        return switch (level) {
            case 1 -> 1.15F;
            case 2 -> 1.25F;
            default -> 1.35F;
        };
    }

    /**
     * Five levels, rising by 0.15 each; any level above 4 gives the full multiplier of 1.0.
     */
    public static double swordAuraDamageMultiplier(int level) {
        return switch (level) {
            case 1 -> 0.4D;
            case 2 -> 0.55D;
            case 3 -> 0.7D;
            case 4 -> 0.85D;
            default -> 1.0D;
        };
    }

    /**
     * Not clamped: level 3 gives 8.0 and level 0 gives 5.0.
     */
    public static double swordAuraRange(int level) {
        return 5.0D + level;
    }

    /**
     * Five-level table rising by 0.04 per level up to 0.20 at level 4, then 0.25 for level 5 and
     * above.
     */
    public static double shieldAbsorptionPercent(int level) {
        return switch (level) {
            case 1 -> 0.08D;
            case 2 -> 0.12D;
            case 3 -> 0.16D;
            case 4 -> 0.20D;
            default -> 0.25D;
        };
    }

    /**
     * 4800 ticks is four minutes at the standard 20 ticks per second.
     */
    public static int shieldRefreshTicks() {
        return 4800;
    }

    public static float holyLightTriggerThreshold() {
        return 0.2F;
    }

    public static int holyLightDurationTicks() {
        return 300;
    }

    public static int holyLightHealIntervalTicks() {
        return 20;
    }

    public static double holyLightHealPercent(int level) {
        return switch (level) {
            case 1 -> 0.02D;
            case 2 -> 0.025D;
            default -> 0.03D;
        };
    }

    /**
     * 7200 ticks, six minutes at 20 ticks per second.
     */
    public static int holyLightCooldownTicks() {
        return 7200;
    }

    public static double fallingStarRadius(int level) {
        return switch (level) {
            case 1 -> 3D;
            case 2 -> 4D;
            default -> 5D;
        };
    }

    public static float fallingStarFallThreshold() {
        return 4.0F;
    }

    public static double shockRingRadius(int level) {
        return switch (level) {
            case 1 -> 3D;
            case 2 -> 4D;
            default -> 5D;
        };
    }

    /**
     * Fewer ticks are required as the level rises: 6, 5, then 4 for level 3 and above.
     */
    public static int surgeRequiredWaterTicks(int level) {
        return switch (level) {
            case 1 -> 6;
            case 2 -> 5;
            default -> 4;
        };
    }

    public static double flyingHookProjectileSpeedMultiplier(int level) {
        return 1.15D;
    }

    public static int flyingHookTimeoutTicks() {
        return 120;
    }

    public static double doubleJumpVerticalImpulse() {
        return 0.65D;
    }

    public static float doubleJumpSafeFallBonus() {
        return 2.0F;
    }
}
