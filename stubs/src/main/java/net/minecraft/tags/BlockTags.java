// Stand-in for Minecraft's BlockTags: the vanilla block tag keys the host names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Declares ten vanilla block tag keys, while the game's BlockTags declares many more.
 */
public final class BlockTags {
    public static final TagKey<Block> COAL_ORES = bind("coal_ores");
    public static final TagKey<Block> IRON_ORES = bind("iron_ores");
    public static final TagKey<Block> COPPER_ORES = bind("copper_ores");
    public static final TagKey<Block> GOLD_ORES = bind("gold_ores");
    public static final TagKey<Block> REDSTONE_ORES = bind("redstone_ores");
    public static final TagKey<Block> LAPIS_ORES = bind("lapis_ores");
    public static final TagKey<Block> DIAMOND_ORES = bind("diamond_ores");
    public static final TagKey<Block> EMERALD_ORES = bind("emerald_ores");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = bind("mineable/pickaxe");
    public static final TagKey<Block> CLIMBABLE = bind("climbable");

    private BlockTags() {
    }

    private static TagKey<Block> bind(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }
}
