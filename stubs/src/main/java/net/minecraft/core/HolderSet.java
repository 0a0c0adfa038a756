// Stand-in for Minecraft's HolderSet: a tag's entries or a plain list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default boolean contains(Holder<T> holder) {
        return contents().contains(holder);
    }

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    default int size() {
        return contents().size();
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return () -> copy;
    }

    /** A list resolved on first use (entries that name registry elements loaded later). */
    static <T> HolderSet<T> lazy(Supplier<List<Holder<T>>> resolver) {
        return new HolderSet<>() {
            private List<Holder<T>> contents;

            @Override
            public synchronized List<Holder<T>> contents() {
                if (contents == null) {
                    contents = List.copyOf(resolver.get());
                }
                return contents;
            }
        };
    }

    /** A tag: membership is the holder's current tags; contents are the tag's current entries. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> contents;

        public Named(TagKey<T> key, Supplier<List<Holder<T>>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents.get();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public String toString() {
            return "#" + key.location();
        }
    }
}
