// Stand-in for Minecraft's Gui: the open screen and overlay (none in the stand-in) and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlayMessage;
    private int overlayMessageTime;

    /** The open screen; the stand-in opens none, so game input always reaches the world. */
    public Screen screen() {
        return null;
    }

    /** The full-window overlay (loading screen); none in the stand-in. */
    public Overlay overlay() {
        return null;
    }

    /** Shows a message above the hotbar for 60 ticks. */
    public void setOverlayMessage(Component message, boolean animate) {
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
    }

    /** The action-bar message still on display, or null. */
    public Component getOverlayMessage() {
        return overlayMessageTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }
}
