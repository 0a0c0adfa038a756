// Stand-in for NeoForge's DeferredRegister: a mod's entries for one registry, added to it when the mod bus registers.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final Map<IEventBus, List<DeferredRegister<?>>> REGISTERED_ON_BUS = new IdentityHashMap<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Holder.Reference<T>> entries = new ArrayList<>();
    private final List<DeferredHolder<T, ? extends T>> holders = new ArrayList<>();
    private boolean busRegistered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    /** Builds the entry's value now (the holder hands it out at once) and keeps it for the registry. */
    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (busRegistered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after register(IEventBus) was called");
        }
        ResourceKey<T> key = ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name));
        I value = supplier.get();
        Holder.Reference<T> reference = new Holder.Reference<>(key, value);
        entries.add(reference);
        DeferredHolder<T, I> holder = new DeferredHolder<>(value, (Holder<I>) (Holder<?>) reference);
        holders.add(holder);
        return holder;
    }

    /**
     * Ties this register to the mod bus; the launcher then fills the registries with {@link #registerEntries}.
     * (A later boot of the mod in the same process registers the same entries on its new bus.)
     */
    public void register(IEventBus bus) {
        busRegistered = true;
        synchronized (REGISTERED_ON_BUS) {
            REGISTERED_ON_BUS.computeIfAbsent(bus, b -> new ArrayList<>()).add(this);
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableList(holders);
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public String getNamespace() {
        return namespace;
    }

    private int addEntriesToRegistry() {
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        entries.forEach(registry::registerHolder);
        return entries.size();
    }

    /**
     * What NeoForge's RegisterEvent does for a mod: adds every entry of the deferred registers registered on
     * the mod bus to their registries (holders are then found by key in the registry). Safe to call again.
     * Returns the number of entries added.
     */
    public static int registerEntries(IEventBus modBus) {
        List<DeferredRegister<?>> registers;
        synchronized (REGISTERED_ON_BUS) {
            registers = new ArrayList<>(REGISTERED_ON_BUS.getOrDefault(modBus, List.of()));
        }
        int count = 0;
        for (DeferredRegister<?> register : registers) {
            count += register.addEntriesToRegistry();
        }
        return count;
    }
}
