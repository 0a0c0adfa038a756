// Stand-in for Minecraft's FluidState: the fluid in a block position and its amount (8 for a source).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && amount == 8;
    }

    public int getAmount() {
        return amount;
    }

    /** The fluid surface height inside its block, as Minecraft computes it from the amount (a source: 8/9). */
    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    @Override
    public String toString() {
        return type + "[amount=" + amount + "]";
    }
}
