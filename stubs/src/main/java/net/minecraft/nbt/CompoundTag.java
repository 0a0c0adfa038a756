// Stand-in for Minecraft's CompoundTag: named values (numbers, strings, booleans as bytes, nested compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;

public final class CompoundTag implements Tag {
    /** Stores a compound as itself (a copy), as Minecraft's CompoundTag.CODEC does through NBT ops. */
    public static final Codec<CompoundTag> CODEC = Codec.of(
            tag -> tag.copy(),
            tag -> tag instanceof CompoundTag compound ? Optional.of(compound.copy()) : Optional.empty());

    /**
     * Entries keep insertion order, so keySet and toString follow it; Minecraft's compound keeps
     * its entries in a hash map whose order does not follow insertion.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putShort(String key, short value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public Tag put(String key, Tag tag) {
        Object previous = values.put(key, tag);
        return previous instanceof Tag old ? old : null;
    }

    public Tag get(String key) {
        // Numbers and strings are stored as plain Java values rather than tags, so this gives null
        // for them; Minecraft's compound returns the matching numeric or string tag for any stored
        // key.
        return values.get(key) instanceof Tag tag ? tag : null;
    }

    private Optional<Number> number(String key) {
        return values.get(key) instanceof Number number ? Optional.of(number) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) {
        return number(key).map(Number::byteValue);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(number -> number.byteValue() != 0);
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String string ? Optional.of(string) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public byte getByteOr(String key, byte fallback) {
        return getByte(key).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    /** Copies every entry of other into this compound (nested compounds are merged). */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Object> entry : other.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof CompoundTag nested && values.get(entry.getKey()) instanceof CompoundTag existing) {
                existing.merge(nested);
            } else {
                values.put(entry.getKey(), value instanceof Tag tag ? tag.copy() : value);
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        return new CompoundTag().merge(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** SNBT-like text, e.g. {a:1,b:2L,c:0.5d,d:1b,e:"x"}. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (text.length() > 1) {
                text.append(',');
            }
            Object value = entry.getValue();
            String suffix = value instanceof Byte ? "b" : value instanceof Short ? "s" : value instanceof Long ? "L"
                    : value instanceof Float ? "f" : value instanceof Double ? "d" : "";
            text.append(entry.getKey()).append(':');
            // Strings are wrapped in double quotes without escaping, and keys are never quoted;
            // Minecraft's printer escapes quotes and backslashes and quotes keys that need it.
            text.append(value instanceof String string ? '"' + string + '"' : value + suffix);
        }
        return text.append('}').toString();
    }
}
