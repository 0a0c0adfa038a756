// Stand-in for Minecraft's AttributeMap: the attribute instances an entity has.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeInstance add(Holder<Attribute> attribute, double baseValue) {
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.setBaseValue(baseValue);
        instances.put(attribute, instance);
        return instance;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        }
        return instance.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        // An attribute that was never added throws NullPointerException here, where Minecraft
        // falls back to its default values.
        return instances.get(attribute).getBaseValue();
    }

    public Collection<AttributeInstance> getInstances() {
        return instances.values();
    }
}
