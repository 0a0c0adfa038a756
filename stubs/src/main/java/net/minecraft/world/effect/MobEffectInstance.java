// Stand-in for Minecraft's MobEffectInstance: an effect on an entity with its duration and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.neoforged.neoforge.registries.DeferredHolder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    /** A mod's registered effect (its DeferredHolder stands for the registry holder). */
    @SuppressWarnings("unchecked")
    public MobEffectInstance(DeferredHolder<MobEffect, ? extends MobEffect> effect, int duration, int amplifier,
                             boolean ambient, boolean visible, boolean showIcon) {
        this((Holder<MobEffect>) (Holder<?>) effect.holder(), duration, amplifier, ambient, visible, showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other) || effect.value() == other.value();
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == -1;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    /**
     * One tick of the effect on the entity: runs the effect's tick work when it asks for this tick, then counts
     * the duration down. Returns whether the effect is still active.
     */
    public boolean tick(net.minecraft.world.entity.LivingEntity entity) {
        // This stub keeps no hidden effect, so an effect simply ends when its duration runs out.
        // In the game, MobEffectInstance then falls back to a weaker effect of the same kind that
        // it had overridden.
        if (duration == 0) {
            return false;
        }
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier)
                && entity.level() instanceof net.minecraft.server.level.ServerLevel level
                && !effect.value().applyEffectTick(level, entity, amplifier)) {
            return false;
        }
        if (!isInfiniteDuration()) {
            duration--;
        }
        return duration != 0;
    }

    @Override
    public String toString() {
        return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
