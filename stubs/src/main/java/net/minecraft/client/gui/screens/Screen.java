// Stand-in for Minecraft's Screen: an open menu or dialog; while one is open, game input does not reach the world.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    private final Component title;

    public Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }
}
