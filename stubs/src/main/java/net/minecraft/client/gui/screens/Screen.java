// Stand-in for Minecraft's Screen: an open menu or dialog; while one is open, game input does not reach the world.
package net.minecraft.client.gui.screens;

/**
 * Concrete and empty, unlike Minecraft's abstract Screen.
 */
public class Screen {
}
