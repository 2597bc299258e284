// Stand-in for Minecraft's RegistryAccess: the built-in registries, plus empty recording ones for data-driven keys.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };

    Map<ResourceKey<?>, Registry<?>> DATA = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Optional<Registry<T>> builtIn = BuiltInRegistries.lookup(key);
        if (builtIn.isPresent()) {
            return builtIn;
        }
        synchronized (DATA) {
            return Optional.of((Registry<T>) DATA.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<T>>) k)));
        }
    }

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow();
    }
}
