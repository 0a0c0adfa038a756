// Stand-in for NeoForge's RenderLivingEvent: posted on the game bus around drawing a living entity.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike the generic NeoForge event, this stub carries no renderer, pose stack, buffer source,
 * packed light or partial tick.
 */
public abstract class RenderLivingEvent extends Event {
    private final LivingEntity entity;
    private final LivingEntityRenderState renderState;

    protected RenderLivingEvent(LivingEntity entity, LivingEntityRenderState renderState) {
        this.entity = entity;
        this.renderState = renderState;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public LivingEntityRenderState getRenderState() {
        return renderState;
    }

    public static class Pre extends RenderLivingEvent implements ICancellableEvent {
        public Pre(LivingEntity entity, LivingEntityRenderState renderState) {
            super(entity, renderState);
        }
    }
}
