// Stand-in for Minecraft's RegistryDataLoader and tag loading: reads enchantments, damage types and tags
// (vanilla's declared ones, then every data/ folder on the class path) into the host's registries.
package net.minecraft.resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

public final class RegistryDataLoader {
    private static final Pattern DATA_FILE = Pattern.compile("data/([^/]+)/(enchantment|damage_type|tags/[a-z_]+)/(.+)\\.json");
    private static final List<String> TAGGED_BEFORE_ENTRIES = List.of("item", "block", "fluid");
    private static final List<String> TAGGED_AFTER_ENTRIES = List.of("enchantment", "damage_type");

    private RegistryDataLoader() {
    }

    /** What was loaded: counts per kind, for the launcher's start-up line. */
    public record Result(int enchantments, int damageTypes, int tags) {
    }

    /** Loads with the thread's context class loader. */
    public static Result load() {
        return load(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Reads the vanilla data the host declares and then every data/ file the class loader sees (the mod's
     * resources), as the game reads its datapacks: enchantments, damage types, then the tags of items, blocks,
     * fluids, enchantments and damage types. Calling it again reloads (values rebound, tags replaced).
     */
    public static synchronized Result load(ClassLoader loader) {
        Map<String, JsonElement> files = new LinkedHashMap<>(VanillaData.files());
        ClassPathResources.list(loader, "data").forEach((path, url) -> {
            if (DATA_FILE.matcher(path).matches()) {
                JsonElement json = read(path, url);
                if (json != null) {
                    mergeFile(files, path, json);
                }
            }
        });
        Map<String, Map<Identifier, JsonElement>> byKind = new TreeMap<>();
        files.forEach((path, json) -> {
            Matcher matcher = DATA_FILE.matcher(path);
            if (matcher.matches()) {
                byKind.computeIfAbsent(matcher.group(2), k -> new LinkedHashMap<>())
                        .put(Identifier.fromNamespaceAndPath(matcher.group(1), matcher.group(3)), json);
            }
        });
        int tags = 0;
        for (String kind : TAGGED_BEFORE_ENTRIES) {
            tags += bindTags(kind, byKind.getOrDefault("tags/" + kind, Map.of()));
        }
        Map<Identifier, JsonElement> damageTypes = byKind.getOrDefault("damage_type", Map.of());
        damageTypes.forEach((id, json) -> BuiltInRegistries.DAMAGE_TYPE.register(
                ResourceKey.create(Registries.DAMAGE_TYPE, id), parseDamageType(json.getAsJsonObject())));
        Map<Identifier, JsonElement> enchantments = byKind.getOrDefault("enchantment", Map.of());
        enchantments.forEach((id, json) -> BuiltInRegistries.ENCHANTMENT.register(
                ResourceKey.create(Registries.ENCHANTMENT, id), parseEnchantment(id, json.getAsJsonObject())));
        for (String kind : TAGGED_AFTER_ENTRIES) {
            tags += bindTags(kind, byKind.getOrDefault("tags/" + kind, Map.of()));
        }
        return new Result(enchantments.size(), damageTypes.size(), tags);
    }

    private static JsonElement read(String path, URL url) {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // For enchantments and damage types the game collects such errors and fails the whole
            // registry load; this stub only prints a line and goes on without the file.
            System.err.println("[host] Skipping unreadable data file " + path + ": " + e);
            return null;
        }
    }

    /** Tag files add to the same tag of earlier packs (unless "replace"); other files replace. */
    private static void mergeFile(Map<String, JsonElement> files, String path, JsonElement json) {
        JsonElement earlier = files.get(path);
        if (!path.contains("/tags/") || earlier == null || json.getAsJsonObject().has("replace")
                && json.getAsJsonObject().get("replace").getAsBoolean()) {
            files.put(path, json);
            return;
        }
        JsonObject merged = earlier.getAsJsonObject().deepCopy();
        merged.getAsJsonArray("values").addAll(json.getAsJsonObject().getAsJsonArray("values"));
        files.put(path, merged);
    }

    // Tags

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int bindTags(String kind, Map<Identifier, JsonElement> tagFiles) {
        Registry registry = BuiltInRegistries.byId(Identifier.withDefaultNamespace(kind));
        if (registry == null) {
            return 0;
        }
        Map<TagKey<Object>, List<Holder<Object>>> resolved = new LinkedHashMap<>();
        for (Identifier id : tagFiles.keySet()) {
            Set<Holder<Object>> entries = new LinkedHashSet<>();
            resolveTag(registry, tagFiles, id, entries, new LinkedHashSet<>());
            resolved.put(TagKey.create(registry.key(), id), new ArrayList<>(entries));
        }
        registry.bindTags(resolved);
        return resolved.size();
    }

    private static void resolveTag(Registry<Object> registry, Map<Identifier, JsonElement> tagFiles, Identifier id,
                                   Set<Holder<Object>> into, Set<Identifier> visiting) {
        if (!visiting.add(id)) {
            throw new IllegalStateException("Tag cycle through #" + id + " in " + registry);
        }
        for (JsonElement value : tagFiles.get(id).getAsJsonObject().getAsJsonArray("values")) {
            boolean required = true;
            String entry;
            if (value.isJsonObject()) {
                entry = value.getAsJsonObject().get("id").getAsString();
                required = !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean();
            } else {
                entry = value.getAsString();
            }
            if (entry.startsWith("#")) {
                Identifier reference = Identifier.parse(entry.substring(1));
                if (tagFiles.containsKey(reference)) {
                    resolveTag(registry, tagFiles, reference, into, visiting);
                } else if (required) {
                    warnMissing(registry, "tag #" + reference, id);
                }
            } else {
                Optional<Holder.Reference<Object>> element = registry.get(Identifier.parse(entry));
                if (element.isPresent()) {
                    into.add(element.get());
                } else if (required) {
                    // The game logs an error and leaves out a tag whose required entries are
                    // missing; this stub keeps the tag with the entries it did find.
                    warnMissing(registry, entry, id);
                }
            }
        }
        visiting.remove(id);
    }

    private static void warnMissing(Registry<?> registry, String entry, Identifier tag) {
        if (registry.size() > 0) {
            System.err.println("[host] Tag #" + tag + " of " + registry.key().identifier() + " names unknown " + entry + "; left out");
        }
    }

    // Entries

    private static DamageType parseDamageType(JsonObject json) {
        // The game's damage type codec requires scaling and exhaustion and also reads effects and
        // death_message_type; this stub defaults the first two and ignores the others.
        return new DamageType(json.get("message_id").getAsString(),
                json.has("scaling") ? json.get("scaling").getAsString() : "when_caused_by_living_non_player",
                json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F);
    }

    private static Enchantment parseEnchantment(Identifier id, JsonObject json) {
        List<String> slots = new ArrayList<>();
        if (json.has("slots")) {
            json.getAsJsonArray("slots").forEach(slot -> slots.add(slot.getAsString()));
        }
        // The effects map that the game's enchantment codec reads is not read here, so these
        // enchantments carry only costs, slots and item sets.
        return new Enchantment(
                parseComponent(json.get("description")),
                holderSet(BuiltInRegistries.ITEM, json.get("supported_items")),
                json.has("primary_items") ? Optional.of(holderSet(BuiltInRegistries.ITEM, json.get("primary_items"))) : Optional.empty(),
                json.get("weight").getAsInt(),
                json.get("max_level").getAsInt(),
                parseCost(json.getAsJsonObject("min_cost")),
                parseCost(json.getAsJsonObject("max_cost")),
                json.get("anvil_cost").getAsInt(),
                slots,
                json.has("exclusive_set") ? holderSet(BuiltInRegistries.ENCHANTMENT, json.get("exclusive_set")) : HolderSet.direct(List.of()));
    }

    private static Enchantment.Cost parseCost(JsonObject json) {
        return new Enchantment.Cost(json.get("base").getAsInt(), json.get("per_level_above_first").getAsInt());
    }

    /** "#ns:tag", "ns:id" or a list of ids; ids are resolved on first use (they may name entries loaded later). */
    private static <T> HolderSet<T> holderSet(Registry<T> registry, JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsString().startsWith("#")) {
            return registry.getOrCreateTag(TagKey.create(registry.key(), Identifier.parse(json.getAsString().substring(1))));
        }
        List<Identifier> ids = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement element : (JsonArray) json) {
                ids.add(Identifier.parse(element.getAsString()));
            }
        } else {
            ids.add(Identifier.parse(json.getAsString()));
        }
        return HolderSet.lazy(() -> {
            List<Holder<T>> holders = new ArrayList<>();
            for (Identifier id : ids) {
                registry.get(id).ifPresentOrElse(holders::add,
                        () -> System.err.println("[host] " + registry.key().identifier() + " has no " + id));
            }
            return holders;
        });
    }

    /** A text component in datapack JSON: a string, {"text": ...} or {"translate": ..., "fallback": ...}. */
    private static Component parseComponent(JsonElement json) {
        if (json == null) {
            return Component.empty();
        }
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("translate")) {
            // The translation key alone is kept; the fallback, arguments and styling that the
            // game's component keeps are dropped in this stub.
            return Component.translatable(object.get("translate").getAsString());
        }
        return Component.literal(object.has("text") ? object.get("text").getAsString() : "");
    }
}
