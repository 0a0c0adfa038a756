// Stand-in for Minecraft's EntityRenderState: what the renderer draws an entity from in one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public static final int NO_OUTLINE = 0;

    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public int outlineColor = NO_OUTLINE;
}
