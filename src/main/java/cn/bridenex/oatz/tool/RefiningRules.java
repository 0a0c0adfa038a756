package cn.bridenex.oatz.tool;

public final class RefiningRules {
    private RefiningRules() {
    }

    // Scales the smelting result (at least one) by the dropped stack size,
    // so drops already multiplied by the loot table stay multiplied.
    public static int fortunePreservingCount(int recipeResultCount, int lootDropCount) {
        // Example: a recipe yielding 2, with a stack of 3, gives 6.
        return Math.max(1, recipeResultCount) * lootDropCount;
    }
}
