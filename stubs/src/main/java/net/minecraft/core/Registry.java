// Stand-in for Minecraft's Registry: keyed entries in registration order, with their tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.HashSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    /** Adds an entry, or binds a new value to an existing key (a datapack reload). */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // A key that is already present is bound again to the new value instead of being rejected;
        // Minecraft's MappedRegistry throws on a duplicate key.
        Holder.Reference<T> holder = byId.get(entryKey.identifier());
        if (holder == null) {
            holder = new Holder.Reference<>(entryKey, value);
            byId.put(entryKey.identifier(), holder);
        } else {
            if (holder.isBound()) {
                byValue.remove(holder.value());
            }
            holder.bindValue(value);
        }
        byValue.put(value, holder);
        return holder;
    }

    /** Adds an already built reference holder (a deferred register's entry); the same holder twice is a no-op. */
    public synchronized void registerHolder(Holder.Reference<T> holder) {
        Holder.Reference<T> existing = byId.get(holder.key().identifier());
        if (existing == holder) {
            return;
        }
        if (existing != null) {
            throw new IllegalStateException("Duplicate registration of " + holder.key());
        }
        byId.put(holder.key().identifier(), holder);
        byValue.put(holder.value(), holder);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public T getValue(Identifier id) {
        // An unknown id gives null in every registry here; Minecraft's defaulted registries, such
        // as items and blocks, give their default entry instead.
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public T getValue(ResourceKey<T> entryKey) {
        return getValue(entryKey.identifier());
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public int size() {
        return byId.size();
    }

    public Stream<T> stream() {
        return listElements().map(Holder::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return new ArrayList<>(byId.values()).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return tags.containsKey(tag) ? Optional.of(getOrCreateTag(tag)) : Optional.empty();
    }

    /** The tag as a holder set that follows later tag reloads. */
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return new HolderSet.Named<>(tag, () -> tags.getOrDefault(tag, List.of()));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.getOrDefault(tag, List.of());
    }

    public Stream<TagKey<T>> getTags() {
        return new ArrayList<>(tags.keySet()).stream();
    }

    /** Replaces all tags of this registry and tells each holder which tags it is in. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        tags.clear();
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new IdentityHashMap<>();
        newTags.forEach((tag, contents) -> {
            tags.put(tag, List.copyOf(contents));
            for (Holder<T> holder : contents) {
                if (holder instanceof Holder.Reference<T> reference) {
                    perHolder.computeIfAbsent(reference, h -> new HashSet<>()).add(tag);
                }
            }
        });
        for (Holder.Reference<T> holder : byId.values()) {
            holder.bindTags(perHolder.getOrDefault(holder, Set.of()));
        }
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
