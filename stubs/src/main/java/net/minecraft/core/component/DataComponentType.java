// Stand-in for Minecraft's DataComponentType: the key of one typed piece of item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Always prints minecraft: here; Minecraft prints the type's registered id.
        return "minecraft:" + name;
    }
}
