// Stand-in for Minecraft's Block: a kind of block, its default state, its item and what it drops.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        // Each block has a single state; vanilla builds a state definition with one state for each
        // combination of the block's properties.
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public boolean isAir() {
        return properties.air;
    }

    /** Whether the block is a full solid cube that stops movement (false for air, water, plants). */
    public boolean hasCollision() {
        return properties.collision;
    }

    public Item asItem() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /**
     * What breaking the block with the tool drops, as the vanilla loot tables give it: the block itself with
     * Silk Touch, else its loot item (ores give their raw metal or gem, with Fortune's bonus).
     */
    public static List<ItemStack> getDrops(BlockState state, ItemStack tool) {
        Block block = state.getBlock();
        if (block.isAir() || !block.properties.dropsSomething) {
            return List.of();
        }
        int silkTouch = EnchantmentHelper.getItemEnchantmentLevel(lookup(Enchantments.SILK_TOUCH), tool);
        if (silkTouch > 0 || block.properties.loot == null) {
            Item item = block.asItem();
            return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
        }
        Item loot = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(block.properties.loot));
        // Counts use the thread's random rather than the level's random source, which vanilla loot
        // uses, so drops here cannot follow the level's seed.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int count = block.properties.minCount + random.nextInt(block.properties.maxCount - block.properties.minCount + 1);
        int fortune = EnchantmentHelper.getItemEnchantmentLevel(lookup(Enchantments.FORTUNE), tool);
        if (fortune > 0 && block.properties.fortune) {
            count *= Math.max(0, random.nextInt(fortune + 2) - 1) + 1;
        }
        return List.of(new ItemStack(loot, count));
    }

    private static Holder<net.minecraft.world.item.enchantment.Enchantment> lookup(
            net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> key) {
        return BuiltInRegistries.ACCESS.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "?" : id) + "}";
    }

    public static class Properties {
        private boolean air;
        private boolean collision = true;
        private boolean dropsSomething = true;
        private boolean fortune;
        private String loot;
        private int minCount = 1;
        private int maxCount = 1;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            this.air = true;
            this.collision = false;
            return noLootTable();
        }

        public Properties noCollision() {
            this.collision = false;
            return this;
        }

        public Properties noLootTable() {
            this.dropsSomething = false;
            return this;
        }

        /** Drops this vanilla item (count in [min, max]) instead of the block; Fortune multiplies ore drops. */
        public Properties drops(String itemPath, int min, int max, boolean fortune) {
            this.loot = itemPath;
            this.minCount = min;
            this.maxCount = max;
            this.fortune = fortune;
            return this;
        }
    }
}
