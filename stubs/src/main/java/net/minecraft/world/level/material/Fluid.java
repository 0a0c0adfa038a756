// Stand-in for Minecraft's Fluid: a kind of fluid (empty, water, lava) and the fluid tags it is in.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source;

    Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
        this.source = new FluidState(this, tags.isEmpty() ? 0 : 8);
    }

    public FluidState defaultFluidState() {
        return source;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
