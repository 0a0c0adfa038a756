// Stand-in for Minecraft's InterpolationHandler: smooths client positions; the stand-in applies them at once.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private Vec3 target;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    public void interpolateTo(Vec3 position) {
        this.target = position;
        entity.setPos(position);
    }

    public boolean hasActiveInterpolation() {
        return target != null;
    }

    public void cancel() {
        this.target = null;
    }
}
