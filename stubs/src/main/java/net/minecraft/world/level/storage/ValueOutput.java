// Stand-in for Minecraft's ValueOutput: where an entity writes its saved data (Entity.saveWithoutId).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putString(String key, String value);
}
