// Stand-in for Minecraft's InterpolationHandler: smooths an entity's client position; the stand-in moves at once,
// so there is never an interpolation to cancel.
package net.minecraft.world.entity;

public class InterpolationHandler {
    public void cancel() {
    }
}
