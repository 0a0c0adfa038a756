// Stand-in for the vanilla datapack: the vanilla enchantments, damage types and tags the host declares, as datapack JSON.
package net.minecraft.resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VanillaData {
    private static final String[] TIERS = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};
    private static final String[] ARMOR = {"leather", "chainmail", "copper", "iron", "golden", "diamond", "netherite"};

    private VanillaData() {
    }

    /** Path such as "data/minecraft/enchantment/sharpness.json" to its JSON, as the vanilla pack has it. */
    static Map<String, JsonObject> files() {
        Map<String, JsonObject> files = new LinkedHashMap<>();
        enchantments(files);
        damageTypes(files);
        itemTags(files);
        blockTags(files);
        otherTags(files);
        return files;
    }

    /**
     * Only these enchantments are declared: the curses and others the vanilla pack has, such as
     * depth_strider, soul_speed and swift_sneak, are absent, and no JSON here has the effects the
     * vanilla files carry.
     */
    private static void enchantments(Map<String, JsonObject> files) {
        String armor = "#minecraft:enchantable/armor";
        enchantment(files, "protection", armor, null, 10, 4, 1, 11, 12, 11, 1, "armor", "#minecraft:exclusive_set/armor");
        enchantment(files, "fire_protection", armor, null, 5, 4, 10, 8, 18, 8, 2, "armor", "#minecraft:exclusive_set/armor");
        enchantment(files, "blast_protection", armor, null, 2, 4, 5, 8, 13, 8, 4, "armor", "#minecraft:exclusive_set/armor");
        enchantment(files, "projectile_protection", armor, null, 5, 4, 3, 6, 9, 6, 2, "armor", "#minecraft:exclusive_set/armor");
        enchantment(files, "feather_falling", "#minecraft:enchantable/foot_armor", null, 5, 4, 5, 6, 11, 6, 2, "armor", null);
        enchantment(files, "thorns", armor, "#minecraft:enchantable/chest_armor", 1, 3, 10, 20, 60, 20, 8, "any", null);
        enchantment(files, "sharpness", "#minecraft:enchantable/sharp_weapon", "#minecraft:enchantable/sword", 10, 5, 1, 11, 21, 11, 1, "mainhand", "#minecraft:exclusive_set/damage");
        enchantment(files, "smite", "#minecraft:enchantable/weapon", "#minecraft:enchantable/sword", 5, 5, 5, 8, 25, 8, 2, "mainhand", "#minecraft:exclusive_set/damage");
        enchantment(files, "knockback", "#minecraft:enchantable/sword", null, 5, 2, 5, 20, 55, 20, 2, "mainhand", null);
        enchantment(files, "fire_aspect", "#minecraft:enchantable/fire_aspect", null, 2, 2, 10, 20, 60, 20, 4, "mainhand", null);
        enchantment(files, "looting", "#minecraft:enchantable/sword", null, 2, 3, 15, 9, 65, 9, 4, "mainhand", null);
        enchantment(files, "efficiency", "#minecraft:enchantable/mining", null, 10, 5, 1, 10, 51, 10, 1, "mainhand", null);
        enchantment(files, "silk_touch", "#minecraft:enchantable/mining_loot", null, 1, 1, 15, 0, 65, 0, 8, "mainhand", "#minecraft:exclusive_set/mining");
        enchantment(files, "fortune", "#minecraft:enchantable/mining_loot", null, 2, 3, 15, 9, 65, 9, 4, "mainhand", "#minecraft:exclusive_set/mining");
        enchantment(files, "unbreaking", "#minecraft:enchantable/durability", null, 5, 3, 5, 8, 55, 8, 2, "any", null);
        enchantment(files, "mending", "#minecraft:enchantable/durability", null, 2, 1, 25, 25, 75, 25, 4, "any", "#minecraft:exclusive_set/bow");
        enchantment(files, "power", "#minecraft:enchantable/bow", null, 10, 5, 1, 10, 16, 10, 1, "mainhand", null);
        enchantment(files, "punch", "#minecraft:enchantable/bow", null, 2, 2, 12, 20, 37, 20, 4, "mainhand", null);
        enchantment(files, "flame", "#minecraft:enchantable/bow", null, 2, 1, 20, 0, 50, 0, 4, "mainhand", null);
        enchantment(files, "infinity", "#minecraft:enchantable/bow", null, 1, 1, 20, 0, 50, 0, 8, "mainhand", "#minecraft:exclusive_set/bow");
        enchantment(files, "luck_of_the_sea", "#minecraft:enchantable/fishing", null, 2, 3, 15, 9, 65, 9, 4, "mainhand", null);
        enchantment(files, "lure", "#minecraft:enchantable/fishing", null, 2, 3, 15, 9, 65, 9, 4, "mainhand", null);
        enchantment(files, "loyalty", "#minecraft:enchantable/trident", null, 5, 3, 12, 7, 50, 0, 2, "mainhand", null);
        enchantment(files, "impaling", "#minecraft:enchantable/trident", null, 2, 5, 1, 8, 21, 8, 4, "mainhand", null);
        enchantment(files, "riptide", "#minecraft:enchantable/trident", null, 2, 3, 17, 7, 50, 0, 4, "hand", "#minecraft:exclusive_set/riptide");
        enchantment(files, "channeling", "#minecraft:enchantable/trident", null, 1, 1, 25, 0, 50, 0, 8, "mainhand", null);
        enchantment(files, "multishot", "#minecraft:enchantable/crossbow", null, 2, 1, 20, 0, 50, 0, 4, "mainhand", "#minecraft:exclusive_set/crossbow");
        enchantment(files, "quick_charge", "#minecraft:enchantable/crossbow", null, 5, 3, 12, 20, 50, 0, 2, "mainhand", null);
        enchantment(files, "piercing", "#minecraft:enchantable/crossbow", null, 10, 4, 1, 10, 50, 0, 1, "mainhand", "#minecraft:exclusive_set/crossbow");
        enchantment(files, "density", "#minecraft:enchantable/mace", null, 5, 5, 5, 8, 25, 8, 2, "mainhand", "#minecraft:exclusive_set/damage");
        enchantment(files, "breach", "#minecraft:enchantable/mace", null, 2, 4, 15, 9, 65, 9, 4, "mainhand", "#minecraft:exclusive_set/damage");
        enchantment(files, "wind_burst", "#minecraft:enchantable/mace", null, 2, 3, 15, 9, 65, 9, 4, "mainhand", null);
        tag(files, "enchantment", "exclusive_set/armor", "protection", "fire_protection", "blast_protection", "projectile_protection");
        tag(files, "enchantment", "exclusive_set/damage", "sharpness", "smite", "density", "breach");
        tag(files, "enchantment", "exclusive_set/mining", "fortune", "silk_touch");
        tag(files, "enchantment", "exclusive_set/bow", "infinity", "mending");
        tag(files, "enchantment", "exclusive_set/riptide", "riptide", "loyalty", "channeling");
        tag(files, "enchantment", "exclusive_set/crossbow", "multishot", "piercing");
        tag(files, "enchantment", "in_enchanting_table", "protection", "fire_protection", "blast_protection",
                "projectile_protection", "feather_falling", "thorns", "sharpness", "smite", "knockback", "fire_aspect",
                "looting", "efficiency", "silk_touch", "fortune", "unbreaking", "power", "punch", "flame", "infinity",
                "luck_of_the_sea", "lure", "loyalty", "impaling", "riptide", "channeling", "multishot", "quick_charge",
                "piercing", "density", "breach");
        // The vanilla curse tag holds binding_curse and vanishing_curse; here it is empty, since
        // neither curse is declared.
        tag(files, "enchantment", "curse");
    }

    private static void enchantment(Map<String, JsonObject> files, String name, String supported, String primary,
                                    int weight, int maxLevel, int minBase, int minPerLevel, int maxBase,
                                    int maxPerLevel, int anvilCost, String slot, String exclusiveSet) {
        JsonObject json = new JsonObject();
        JsonObject description = new JsonObject();
        description.addProperty("translate", "enchantment.minecraft." + name);
        json.add("description", description);
        json.addProperty("supported_items", supported);
        if (primary != null) {
            json.addProperty("primary_items", primary);
        }
        if (exclusiveSet != null) {
            json.addProperty("exclusive_set", exclusiveSet);
        }
        json.addProperty("weight", weight);
        json.addProperty("max_level", maxLevel);
        json.add("min_cost", cost(minBase, minPerLevel));
        json.add("max_cost", cost(maxBase, maxPerLevel));
        json.addProperty("anvil_cost", anvilCost);
        JsonArray slots = new JsonArray();
        slots.add(slot);
        json.add("slots", slots);
        files.put("data/minecraft/enchantment/" + name + ".json", json);
    }

    private static JsonObject cost(int base, int perLevel) {
        JsonObject cost = new JsonObject();
        cost.addProperty("base", base);
        cost.addProperty("per_level_above_first", perLevel);
        return cost;
    }

    /**
     * Only part of the vanilla damage types is declared, and the JSON has no effects or
     * death_message_type as the vanilla files may have.
     */
    private static void damageTypes(Map<String, JsonObject> files) {
        String living = "when_caused_by_living_non_player";
        damageType(files, "generic", "generic", living, 0.0F);
        damageType(files, "generic_kill", "genericKill", living, 0.0F);
        damageType(files, "player_attack", "player", living, 0.1F);
        damageType(files, "mob_attack", "mob", living, 0.1F);
        damageType(files, "mob_attack_no_aggro", "mob", living, 0.1F);
        damageType(files, "arrow", "arrow", living, 0.1F);
        damageType(files, "trident", "trident", living, 0.1F);
        damageType(files, "thrown", "thrown", living, 0.1F);
        damageType(files, "mob_projectile", "mob", living, 0.1F);
        damageType(files, "mace_smash", "mace_smash", living, 0.1F);
        damageType(files, "spear", "spear", living, 0.1F);
        damageType(files, "thorns", "thorns", living, 0.1F);
        damageType(files, "fall", "fall", living, 0.0F);
        damageType(files, "magic", "magic", living, 0.0F);
        damageType(files, "indirect_magic", "indirectMagic", living, 0.0F);
        damageType(files, "explosion", "explosion", "always", 0.1F);
        damageType(files, "player_explosion", "explosion.player", "always", 0.1F);
        damageType(files, "out_of_world", "outOfWorld", living, 0.0F);
        damageType(files, "in_wall", "inWall", living, 0.0F);
        damageType(files, "drown", "drown", living, 0.0F);
        damageType(files, "freeze", "freeze", living, 0.0F);
        damageType(files, "starve", "starve", living, 0.0F);
        damageType(files, "in_fire", "inFire", living, 0.1F);
        damageType(files, "on_fire", "onFire", living, 0.0F);
        tag(files, "damage_type", "is_fire", "in_fire", "on_fire");
        tag(files, "damage_type", "bypasses_armor", "generic", "on_fire", "fall", "magic", "indirect_magic", "out_of_world", "in_wall",
                "drown", "freeze", "starve", "generic_kill");
        tag(files, "damage_type", "bypasses_shield", "#minecraft:bypasses_armor");
        tag(files, "damage_type", "bypasses_invulnerability", "out_of_world", "generic_kill");
        tag(files, "damage_type", "bypasses_effects", "starve");
        tag(files, "damage_type", "is_projectile", "arrow", "trident", "thrown", "mob_projectile");
        tag(files, "damage_type", "is_explosion", "explosion", "player_explosion");
        tag(files, "damage_type", "is_fall", "fall");
        tag(files, "damage_type", "no_knockback", "fall", "magic", "indirect_magic", "out_of_world", "in_wall",
                "drown", "freeze", "starve", "generic_kill");
    }

    private static void damageType(Map<String, JsonObject> files, String name, String messageId, String scaling, float exhaustion) {
        JsonObject json = new JsonObject();
        json.addProperty("message_id", messageId);
        json.addProperty("scaling", scaling);
        json.addProperty("exhaustion", exhaustion);
        files.put("data/minecraft/damage_type/" + name + ".json", json);
    }

    private static void itemTags(Map<String, JsonObject> files) {
        for (String kind : List.of("sword", "axe", "pickaxe", "shovel", "spear")) {
            tag(files, "item", kind + "s", prefixed(TIERS, "_" + kind));
        }
        tag(files, "item", "head_armor", concat(prefixed(ARMOR, "_helmet"), "turtle_helmet"));
        tag(files, "item", "chest_armor", prefixed(ARMOR, "_chestplate"));
        tag(files, "item", "leg_armor", prefixed(ARMOR, "_leggings"));
        tag(files, "item", "foot_armor", prefixed(ARMOR, "_boots"));
        tag(files, "item", "fishes", "cod", "salmon", "tropical_fish", "pufferfish", "cooked_cod", "cooked_salmon");
        tag(files, "item", "arrows", "arrow", "spectral_arrow", "tipped_arrow");
        for (String piece : List.of("head_armor", "chest_armor", "leg_armor", "foot_armor")) {
            tag(files, "item", "enchantable/" + piece, "#minecraft:" + piece);
        }
        tag(files, "item", "enchantable/armor", "#minecraft:enchantable/head_armor", "#minecraft:enchantable/chest_armor",
                "#minecraft:enchantable/leg_armor", "#minecraft:enchantable/foot_armor");
        tag(files, "item", "enchantable/equippable", "#minecraft:enchantable/armor", "elytra");
        tag(files, "item", "enchantable/sword", "#minecraft:swords");
        tag(files, "item", "enchantable/melee_weapon", "#minecraft:swords");
        tag(files, "item", "enchantable/sharp_weapon", "#minecraft:swords", "#minecraft:axes", "#minecraft:spears");
        tag(files, "item", "enchantable/weapon", "#minecraft:enchantable/sharp_weapon", "mace");
        tag(files, "item", "enchantable/fire_aspect", "#minecraft:enchantable/melee_weapon", "mace");
        // Vanilla builds this tag from #minecraft:enchantable/mining_loot plus shears, and so it
        // takes in #minecraft:hoes; here hoes are in neither tag.
        tag(files, "item", "enchantable/mining", "#minecraft:axes", "#minecraft:pickaxes", "#minecraft:shovels", "shears");
        tag(files, "item", "enchantable/mining_loot", "#minecraft:axes", "#minecraft:pickaxes", "#minecraft:shovels");
        tag(files, "item", "enchantable/fishing", "fishing_rod");
        tag(files, "item", "enchantable/trident", "trident");
        tag(files, "item", "enchantable/bow", "bow");
        tag(files, "item", "enchantable/crossbow", "crossbow");
        tag(files, "item", "enchantable/mace", "mace");
        // The vanilla durability tag also takes in hoes and other tools such as flint_and_steel,
        // brush and carrot_on_a_stick, which this list leaves out.
        tag(files, "item", "enchantable/durability", "#minecraft:enchantable/armor", "elytra", "shield",
                "#minecraft:swords", "#minecraft:axes", "#minecraft:pickaxes", "#minecraft:shovels", "#minecraft:spears",
                "bow", "crossbow", "trident", "fishing_rod", "mace", "shears");
    }

    private static void blockTags(Map<String, JsonObject> files) {
        tag(files, "block", "coal_ores", "coal_ore", "deepslate_coal_ore");
        tag(files, "block", "iron_ores", "iron_ore", "deepslate_iron_ore");
        tag(files, "block", "copper_ores", "copper_ore", "deepslate_copper_ore");
        tag(files, "block", "gold_ores", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
        tag(files, "block", "redstone_ores", "redstone_ore", "deepslate_redstone_ore");
        tag(files, "block", "lapis_ores", "lapis_ore", "deepslate_lapis_ore");
        tag(files, "block", "diamond_ores", "diamond_ore", "deepslate_diamond_ore");
        tag(files, "block", "emerald_ores", "emerald_ore", "deepslate_emerald_ore");
        // The vanilla mineable/pickaxe tag names far more blocks; only these few are minable by
        // pickaxe here.
        tag(files, "block", "mineable/pickaxe", "stone", "cobblestone", "deepslate", "cobbled_deepslate", "netherrack",
                "#minecraft:coal_ores", "#minecraft:iron_ores", "#minecraft:copper_ores", "#minecraft:gold_ores",
                "#minecraft:redstone_ores", "#minecraft:lapis_ores", "#minecraft:diamond_ores", "#minecraft:emerald_ores",
                "nether_quartz_ore", "ancient_debris");
        tag(files, "block", "climbable", "ladder", "vine");
    }

    private static void otherTags(Map<String, JsonObject> files) {
        tag(files, "fluid", "water", "water", "flowing_water");
        tag(files, "fluid", "lava", "lava", "flowing_lava");
    }

    private static void tag(Map<String, JsonObject> files, String registry, String path, String... values) {
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value.startsWith("#") || value.contains(":") ? value : "minecraft:" + value);
        }
        json.add("values", array);
        files.put("data/minecraft/tags/" + registry + "/" + path + ".json", json);
    }

    private static String[] prefixed(String[] prefixes, String suffix) {
        String[] out = new String[prefixes.length];
        for (int i = 0; i < prefixes.length; i++) {
            out[i] = prefixes[i] + suffix;
        }
        return out;
    }

    private static String[] concat(String[] values, String extra) {
        String[] out = java.util.Arrays.copyOf(values, values.length + 1);
        out[values.length] = extra;
        return out;
    }
}
