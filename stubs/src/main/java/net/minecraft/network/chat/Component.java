// Stand-in for Minecraft's Component: chat text (literal or translated) with a style.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public interface Component {
    /** The plain text, translation keys resolved through the loaded language files. */
    String getString();

    List<Component> getSiblings();

    /**
     * Minecraft returns a Style object, not a list of formats.
     */
    List<ChatFormatting> getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
