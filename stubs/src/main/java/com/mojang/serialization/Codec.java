// Stand-in for Mojang's DFU Codec: here a codec turns a value into an NBT tag and back (the one form the host stores).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encode(A value);

    Optional<A> decode(Tag tag);

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, Optional<A>> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public Optional<A> decode(Tag tag) {
                return decoder.apply(tag);
            }
        };
    }
}
