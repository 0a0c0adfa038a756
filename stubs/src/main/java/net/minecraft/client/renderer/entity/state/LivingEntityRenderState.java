// Stand-in for Minecraft's LivingEntityRenderState: the render state of a living entity.
package net.minecraft.client.renderer.entity.state;

/**
 * No fields here; Minecraft's holds body rotation, scale and more.
 */
public class LivingEntityRenderState extends EntityRenderState {
}
