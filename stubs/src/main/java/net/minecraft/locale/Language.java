// Stand-in for Minecraft's Language: en_us translations read from assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ClassPathResources;

public final class Language {
    private static final java.util.regex.Pattern VANILLA_NAME =
            java.util.regex.Pattern.compile("(item|block|enchantment|effect)\\.minecraft\\.[a-z0-9_]+");
    private static volatile Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load(Thread.currentThread().getContextClassLoader());
                }
            }
        }
        return instance;
    }

    /** Reads every assets/<namespace>/lang/en_us.json on the class path (later files do not override earlier keys). */
    public static Language load(ClassLoader loader) {
        Map<String, String> translations = new HashMap<>();
        ClassPathResources.list(loader, "assets").forEach((path, url) -> {
            if (path.matches("assets/[^/]+/lang/en_us\\.json")) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        translations.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("[host] Could not read " + path + ": " + e);
                }
            }
        });
        instance = new Language(translations);
        return instance;
    }

    /**
     * The translation; the game's own language file is not here, so a vanilla name key the host declares
     * (item.minecraft.enchanted_book, enchantment.minecraft.silk_touch, ...) reads as its English name from the id.
     */
    public String getOrDefault(String key, String fallback) {
        String value = translations.get(key);
        if (value != null) {
            return value;
        }
        // For enchantment.minecraft.silk_touch with no entry, the part after the last dot,
        // silk_touch, becomes Silk Touch, where Minecraft would return the fallback; a key of any
        // other shape returns the fallback.
        return VANILLA_NAME.matcher(key).matches() ? titleCase(key.substring(key.lastIndexOf('.') + 1)) : fallback;
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    private static String titleCase(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (!word.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }
}
