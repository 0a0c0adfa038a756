// Stand-in for Minecraft's Options: the client's key mappings with their default bindings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keySprint =
            new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyAttack =
            new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT);

    /**
     * Only these six mappings are listed, unlike the game's Options, which holds every key mapping
     * in an array field.
     */
    public List<KeyMapping> keyMappings() {
        return List.of(keyUp, keyJump, keyShift, keySprint, keyAttack, keyUse);
    }
}
