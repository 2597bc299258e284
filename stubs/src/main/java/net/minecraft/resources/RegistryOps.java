// Stand-in for Minecraft's RegistryOps: a serialized form that can look up registry entries; it hands every operation on to the wrapped form.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/**
 * The stored lookup is never read, so these ops answer no registry lookups as the game's
 * RegistryOps does; every call goes straight to the wrapped ops.
 */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createList(java.util.stream.Stream<T> values) { return delegate.createList(values); }
    @Override public T createMap(java.util.stream.Stream<com.mojang.datafixers.util.Pair<T, T>> entries) { return delegate.createMap(entries); }
    @Override public com.mojang.serialization.DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public com.mojang.serialization.DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public com.mojang.serialization.DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public com.mojang.serialization.DataResult<java.util.stream.Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public com.mojang.serialization.DataResult<java.util.stream.Stream<com.mojang.datafixers.util.Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
}
