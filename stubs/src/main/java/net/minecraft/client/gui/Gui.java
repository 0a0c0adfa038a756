// Stand-in for Minecraft's Gui: the open screen and overlay, and the action-bar message with its display time.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private Screen screen;
    private Overlay overlay;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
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
