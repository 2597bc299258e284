// Stand-in for Minecraft's Registry: records entries by name and looks them up (see MappedRegistry).
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T getValue(Identifier id);

    Identifier getKey(T value);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    int size();

    int getId(T value);

    T byId(int id);

    Holder<T> wrapAsHolder(T value);

    /** Records an entry; the launcher prints the entries per registry. */
    <V extends T> V add(ResourceKey<T> key, V value);

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    default Stream<T> stream() {
        return entrySet().stream().map(Map.Entry::getValue);
    }

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        Registry<T> target = (Registry<T>) registry;
        return target.add(ResourceKey.create(target.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key, value);
    }
}
