// Stand-in for Minecraft's Attribute (RangedAttribute): a named number with a default value and bounds.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public class Attribute {
    private final Identifier id;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(Identifier id, double defaultValue, double minValue, double maxValue) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Identifier getId() {
        return id;
    }

    public String getDescriptionId() {
        // The game's Attribute is given this key; the stub builds it from the id path.
        return "attribute.name." + id.getPath();
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
