// Stand-in for Minecraft's ValueInput: where an entity reads its saved data back (Entity.load).
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    int getIntOr(String key, int fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);
}
