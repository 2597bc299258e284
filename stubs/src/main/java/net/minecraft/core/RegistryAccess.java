// Stand-in for Minecraft's RegistryAccess: the built-in registries, plus recording ones for data-driven keys (the world clocks hold the overworld's).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };

    /** The data-driven registries looked up so far; the world clocks hold the overworld's, as the game's data does. */
    Map<ResourceKey<?>, Registry<?>> DATA = new HashMap<>(Map.of(Registries.WORLD_CLOCK, worldClocks()));

    private static Registry<WorldClock> worldClocks() {
        MappedRegistry<WorldClock> clocks = new MappedRegistry<>(Registries.WORLD_CLOCK);
        clocks.add(ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld")), new WorldClock());
        return clocks;
    }

    @Override
    @SuppressWarnings("unchecked")
    default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Optional<Registry<T>> builtIn = BuiltInRegistries.lookup(key);
        if (builtIn.isPresent()) {
            return builtIn;
        }
        // Unknown keys get a new empty registry, so lookupOrThrow never throws, unlike Minecraft.
        synchronized (DATA) {
            return Optional.of((Registry<T>) DATA.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<T>>) k)));
        }
    }

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow();
    }
}
