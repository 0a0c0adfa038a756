// Stand-in for Minecraft's Items: the vanilla items the host declares, with their vanilla components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers.Entry;

public final class Items {
    private static final Identifier ATTACK_DAMAGE = Identifier.withDefaultNamespace("attack_damage");
    private static final Identifier ATTACK_SPEED = Identifier.withDefaultNamespace("attack_speed");
    private static final Identifier ARMOR_ATTRIBUTE = Identifier.withDefaultNamespace("armor");
    private static final Identifier ARMOR_TOUGHNESS = Identifier.withDefaultNamespace("armor_toughness");
    private static final Identifier KNOCKBACK_RESISTANCE = Identifier.withDefaultNamespace("knockback_resistance");
    private static final String[] TIERS = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};
    private static final int[] TIER_DURABILITY = {59, 131, 190, 250, 32, 1561, 2031};
    private static final int[] TIER_ENCHANTABILITY = {15, 5, 13, 14, 22, 10, 15};

    /**
     * Vanilla registers block items such as this one as BlockItem, and air as AirItem, each tied
     * to its block; here every block name becomes a plain Item.
     */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item STONE = register("stone", new Item.Properties());
    public static final Item COBBLESTONE = register("cobblestone", new Item.Properties());
    public static final Item DEEPSLATE = register("deepslate", new Item.Properties());
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new Item.Properties());
    public static final Item NETHERRACK = register("netherrack", new Item.Properties());
    public static final Item DIRT = register("dirt", new Item.Properties());
    public static final Item GRASS_BLOCK = register("grass_block", new Item.Properties());
    public static final Item SAND = register("sand", new Item.Properties());
    public static final Item GLASS = register("glass", new Item.Properties());
    public static final Item OAK_LOG = register("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = register("oak_planks", new Item.Properties());
    public static final Item BOOKSHELF = register("bookshelf", new Item.Properties());
    public static final Item ENCHANTING_TABLE = register("enchanting_table", new Item.Properties());
    public static final Item ANVIL = register("anvil", new Item.Properties());
    public static final Item BEACON = register("beacon", new Item.Properties().rarity(Rarity.RARE));
    public static final Item CONDUIT = register("conduit", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item DRAGON_EGG = register("dragon_egg", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item HEAVY_CORE = register("heavy_core", new Item.Properties().rarity(Rarity.EPIC));
    // Ores (block items) and what they give
    public static final Item COAL_ORE = register("coal_ore", new Item.Properties());
    public static final Item DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Item.Properties());
    public static final Item IRON_ORE = register("iron_ore", new Item.Properties());
    public static final Item DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Item.Properties());
    public static final Item COPPER_ORE = register("copper_ore", new Item.Properties());
    public static final Item DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Item.Properties());
    public static final Item GOLD_ORE = register("gold_ore", new Item.Properties());
    public static final Item DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Item.Properties());
    public static final Item NETHER_GOLD_ORE = register("nether_gold_ore", new Item.Properties());
    public static final Item REDSTONE_ORE = register("redstone_ore", new Item.Properties());
    public static final Item DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Item.Properties());
    public static final Item LAPIS_ORE = register("lapis_ore", new Item.Properties());
    public static final Item DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Item.Properties());
    public static final Item DIAMOND_ORE = register("diamond_ore", new Item.Properties());
    public static final Item DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Item.Properties());
    public static final Item EMERALD_ORE = register("emerald_ore", new Item.Properties());
    public static final Item DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Item.Properties());
    public static final Item NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Item.Properties());
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item QUARTZ = register("quartz", new Item.Properties());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    // Technical blocks and items
    public static final Item BEDROCK = register("bedrock", new Item.Properties());
    public static final Item BARRIER = register("barrier", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item LIGHT = register("light", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item COMMAND_BLOCK = register("command_block", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item CHAIN_COMMAND_BLOCK = register("chain_command_block", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Item.Properties().rarity(Rarity.EPIC));
    /**
     * Vanilla gives this minecart, the debug stick and the knowledge book their own item classes
     * with use behaviour; here all three are plain items.
     */
    public static final Item COMMAND_BLOCK_MINECART = register("command_block_minecart", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final Item STRUCTURE_BLOCK = register("structure_block", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item STRUCTURE_VOID = register("structure_void", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item JIGSAW = register("jigsaw", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item DEBUG_STICK = register("debug_stick", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final Item END_PORTAL_FRAME = register("end_portal_frame", new Item.Properties());
    public static final Item REINFORCED_DEEPSLATE = register("reinforced_deepslate", new Item.Properties());
    public static final Item SPAWNER = register("spawner", new Item.Properties());
    public static final Item TRIAL_SPAWNER = register("trial_spawner", new Item.Properties());
    public static final Item VAULT = register("vault", new Item.Properties());
    public static final Item BUDDING_AMETHYST = register("budding_amethyst", new Item.Properties());
    public static final Item PETRIFIED_OAK_SLAB = register("petrified_oak_slab", new Item.Properties());
    public static final Item FARMLAND = register("farmland", new Item.Properties());
    public static final Item DIRT_PATH = register("dirt_path", new Item.Properties());
    public static final Item FROGSPAWN = register("frogspawn", new Item.Properties());
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final Item DRAGON_HEAD = register("dragon_head", new Item.Properties().rarity(Rarity.EPIC)
            .equippable(EquipmentSlot.HEAD));
    // Food and fish
    public static final Item APPLE = register("apple", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().rarity(Rarity.RARE));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item COD = register("cod", new Item.Properties());
    public static final Item SALMON = register("salmon", new Item.Properties());
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item.Properties());
    public static final Item PUFFERFISH = register("pufferfish", new Item.Properties());
    public static final Item COOKED_COD = register("cooked_cod", new Item.Properties());
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item.Properties());
    /**
     * Vanilla fish buckets are MobBucketItem, which places water and the fish; these are plain
     * items.
     */
    public static final Item COD_BUCKET = register("cod_bucket", new Item.Properties().stacksTo(1));
    public static final Item SALMON_BUCKET = register("salmon_bucket", new Item.Properties().stacksTo(1));
    public static final Item TROPICAL_FISH_BUCKET = register("tropical_fish_bucket", new Item.Properties().stacksTo(1));
    public static final Item PUFFERFISH_BUCKET = register("pufferfish_bucket", new Item.Properties().stacksTo(1));
    // Miscellaneous
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item STRING = register("string", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item BONE = register("bone", new Item.Properties());
    public static final Item LEATHER = register("leather", new Item.Properties());
    /**
     * Vanilla throws ender pearls and experience bottles through their own item classes and gives
     * the totem a death protection component; here all three are plain.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.RARE));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item BOOK = register("book", new Item.Properties().enchantable(1));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    // Weapons, tools and ammunition
    public static final Item ARROW = register("arrow", ArrowItem::new, new Item.Properties());
    /**
     * Vanilla uses SpectralArrowItem and TippedArrowItem for these two; here both use the plain
     * ArrowItem.
     */
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", ArrowItem::new, new Item.Properties());
    public static final Item TIPPED_ARROW = register("tipped_arrow", ArrowItem::new, new Item.Properties());
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384).enchantable(1));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465).enchantable(1));
    public static final Item TRIDENT = register("trident", TridentItem::new, weapon(new Item.Properties().durability(250)
            .enchantable(1).rarity(Rarity.RARE), 9.0, 1.1));
    public static final Item MACE = register("mace", MaceItem::new, weapon(new Item.Properties().durability(500)
            .enchantable(15).rarity(Rarity.EPIC), 6.0, 0.6));
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().durability(336));
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Item.Properties().durability(64).enchantable(1));
    /**
     * Vanilla shears are ShearsItem with a tool component; here they are a plain item with
     * durability only.
     */
    public static final Item SHEARS = register("shears", new Item.Properties().durability(238));
    public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432).rarity(Rarity.EPIC)
            .equippable(EquipmentSlot.CHEST));
    /**
     * These lists exist only in this stub. Each holds one item per TIERS entry, in that order, so
     * index 5 is diamond, and a speed array with one value serves every tier. Unlike vanilla,
     * these tools get no tool component for mining speed or correct drops, and no repair
     * ingredient.
     */
    public static final List<Item> SWORDS = tiered("sword", new double[] {4, 5, 5, 6, 4, 7, 8}, new double[] {1.6}, null);
    public static final List<Item> AXES = tiered("axe", new double[] {7, 9, 9, 9, 7, 9, 10}, new double[] {0.8, 0.8, 0.8, 0.9, 1.0, 1.0, 1.0}, null);
    public static final List<Item> PICKAXES = tiered("pickaxe", new double[] {2, 3, 3, 4, 2, 5, 6}, new double[] {1.2}, null);
    public static final List<Item> SHOVELS = tiered("shovel", new double[] {2.5, 3.5, 3.5, 4.5, 2.5, 5.5, 6.5}, new double[] {1.0}, null);
    /** Spears reach further: the attack range component the mod's Long Edge widens. */
    public static final List<Item> SPEARS = tiered("spear", new double[] {1, 2, 2, 3, 1, 4, 5}, new double[] {1.0},
            new AttackRange(2.0F, 4.5F, 2.0F, 6.5F, 0.125F, 0.5F));
    public static final Item DIAMOND_SWORD = SWORDS.get(5);
    public static final Item DIAMOND_AXE = AXES.get(5);
    public static final Item DIAMOND_PICKAXE = PICKAXES.get(5);
    public static final Item IRON_SPEAR = SPEARS.get(3);
    /**
     * This list exists only in this stub. It holds four pieces per material in the order of
     * armor()'s arrays, so an index is material * 4 + piece: diamond (5) helmet (0) is 20.
     */
    public static final List<Item> ARMOR_PIECES = armor();
    public static final Item DIAMOND_HELMET = ARMOR_PIECES.get(20);
    public static final Item DIAMOND_CHESTPLATE = ARMOR_PIECES.get(21);
    public static final Item DIAMOND_LEGGINGS = ARMOR_PIECES.get(22);
    public static final Item DIAMOND_BOOTS = ARMOR_PIECES.get(23);
    public static final Item TURTLE_HELMET = register("turtle_helmet", new Item.Properties().durability(275).enchantable(9)
            .equippable(EquipmentSlot.HEAD).attributes(List.of(new Entry(ARMOR_ATTRIBUTE, 2, EquipmentSlot.HEAD))));

    private Items() {
    }

    public static Item register(String name, Item.Properties properties) {
        return register(name, Item::new, properties);
    }

    public static <T extends Item> T register(String name, Function<Item.Properties, T> factory, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }

    private static Item.Properties weapon(Item.Properties properties, double damage, double speed) {
        return properties.attributes(List.of(new Entry(ATTACK_DAMAGE, damage - 1.0, EquipmentSlot.MAINHAND),
                new Entry(ATTACK_SPEED, speed - 4.0, EquipmentSlot.MAINHAND)));
    }

    private static List<Item> tiered(String kind, double[] damage, double[] speed, AttackRange range) {
        List<Item> items = new ArrayList<>();
        for (int tier = 0; tier < TIERS.length; tier++) {
            Item.Properties properties = weapon(new Item.Properties().durability(TIER_DURABILITY[tier])
                    .enchantable(TIER_ENCHANTABILITY[tier]), damage[tier], speed[Math.min(tier, speed.length - 1)]);
            if (range != null) {
                properties.attackRange(range);
            }
            items.add(register(TIERS[tier] + "_" + kind, properties));
        }
        return List.copyOf(items);
    }

    private static List<Item> armor() {
        String[] materials = {"leather", "chainmail", "copper", "iron", "golden", "diamond", "netherite"};
        int[][] defense = {{1, 3, 2, 1}, {2, 5, 4, 1}, {2, 4, 3, 1}, {2, 6, 5, 2}, {2, 5, 3, 1}, {3, 8, 6, 3}, {3, 8, 6, 3}};
        int[] durabilityFactor = {5, 15, 11, 15, 7, 33, 37};
        int[] enchantability = {15, 12, 8, 9, 25, 10, 15};
        double[] toughness = {0, 0, 0, 0, 0, 2, 3};
        double[] knockbackResistance = {0, 0, 0, 0, 0, 0, 0.1};
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        int[] baseDurability = {11, 16, 15, 13};
        List<Item> items = new ArrayList<>();
        for (int material = 0; material < materials.length; material++) {
            for (int piece = 0; piece < pieces.length; piece++) {
                List<Entry> modifiers = new ArrayList<>();
                modifiers.add(new Entry(ARMOR_ATTRIBUTE, defense[material][piece], slots[piece]));
                if (toughness[material] > 0) {
                    modifiers.add(new Entry(ARMOR_TOUGHNESS, toughness[material], slots[piece]));
                }
                if (knockbackResistance[material] > 0) {
                    modifiers.add(new Entry(KNOCKBACK_RESISTANCE, knockbackResistance[material], slots[piece]));
                }
                items.add(register(materials[material] + "_" + pieces[piece], new Item.Properties()
                        .durability(baseDurability[piece] * durabilityFactor[material])
                        .enchantable(enchantability[material]).equippable(slots[piece]).attributes(modifiers)));
            }
        }
        return List.copyOf(items);
    }
}
