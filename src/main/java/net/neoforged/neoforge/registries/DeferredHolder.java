/*
 * Pairs a value with its Holder, both fixed when built; only this package can call the
 * constructor, and get simply returns the stored value.
 */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;

public final class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final T value;
    private final Holder<T> holder;

    DeferredHolder(T value, Holder<T> holder) {
        this.value = value;
        this.holder = holder;
    }

    @Override
    public T get() {
        return value;
    }

    public Holder<T> holder() {
        return holder;
    }
}
