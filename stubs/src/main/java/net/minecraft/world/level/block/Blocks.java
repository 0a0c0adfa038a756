// Stand-in for Minecraft's Blocks: the vanilla blocks the host declares, with their vanilla drops.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Declares only these blocks, unlike Minecraft's Blocks, which declares every vanilla block.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().air());
    /**
     * Drops are set on the properties here, whereas Minecraft takes each block's drops from its
     * loot table.
     */
    public static final Block STONE = register("stone", Block.Properties.of().drops("cobblestone", 1, 1, false));
    public static final Block COBBLESTONE = register("cobblestone", Block.Properties.of());
    public static final Block DEEPSLATE = register("deepslate", Block.Properties.of().drops("cobbled_deepslate", 1, 1, false));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block.Properties.of());
    public static final Block NETHERRACK = register("netherrack", Block.Properties.of());
    public static final Block DIRT = register("dirt", Block.Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Block.Properties.of().drops("dirt", 1, 1, false));
    public static final Block SAND = register("sand", Block.Properties.of());
    public static final Block GLASS = register("glass", Block.Properties.of().noLootTable());
    public static final Block OAK_LOG = register("oak_log", Block.Properties.of());
    public static final Block OAK_PLANKS = register("oak_planks", Block.Properties.of());
    public static final Block BEDROCK = register("bedrock", Block.Properties.of().noLootTable());
    /**
     * Water and lava are plain Block instances here, unlike Minecraft, where they are LiquidBlock
     * instances tied to their fluids.
     */
    public static final Block WATER = register("water", Block.Properties.of().noCollision().noLootTable());
    public static final Block LAVA = register("lava", Block.Properties.of().noCollision().noLootTable());
    public static final Block LADDER = register("ladder", Block.Properties.of().noCollision());
    public static final Block VINE = register("vine", Block.Properties.of().noCollision().noLootTable());
    public static final Block COAL_ORE = register("coal_ore", Block.Properties.of().drops("coal", 1, 1, true));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block.Properties.of().drops("coal", 1, 1, true));
    public static final Block IRON_ORE = register("iron_ore", Block.Properties.of().drops("raw_iron", 1, 1, true));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block.Properties.of().drops("raw_iron", 1, 1, true));
    public static final Block COPPER_ORE = register("copper_ore", Block.Properties.of().drops("raw_copper", 2, 5, true));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block.Properties.of().drops("raw_copper", 2, 5, true));
    public static final Block GOLD_ORE = register("gold_ore", Block.Properties.of().drops("raw_gold", 1, 1, true));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block.Properties.of().drops("raw_gold", 1, 1, true));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Block.Properties.of().drops("gold_nugget", 2, 6, true));
    public static final Block REDSTONE_ORE = register("redstone_ore", Block.Properties.of().drops("redstone", 4, 5, true));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", Block.Properties.of().drops("redstone", 4, 5, true));
    public static final Block LAPIS_ORE = register("lapis_ore", Block.Properties.of().drops("lapis_lazuli", 4, 9, true));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Block.Properties.of().drops("lapis_lazuli", 4, 9, true));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block.Properties.of().drops("diamond", 1, 1, true));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block.Properties.of().drops("diamond", 1, 1, true));
    public static final Block EMERALD_ORE = register("emerald_ore", Block.Properties.of().drops("emerald", 1, 1, true));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block.Properties.of().drops("emerald", 1, 1, true));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Block.Properties.of().drops("quartz", 1, 1, true));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block.Properties.of());

    private Blocks() {
    }

    private static Block register(String name, Block.Properties properties) {
        // Every entry is built as a plain Block, unlike Minecraft, which uses dedicated subclasses
        // for many of these, such as the ladder, the vine and the ores.
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block(properties));
    }
}
