/*
 * Caches one value per key and builds each at most once. A hit reads the concurrent map without
 * locking, while a miss rechecks under the cache's lock before calling create.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class PopulationPlanCache<K, V> {
    private final ConcurrentHashMap<K, V> completed = new ConcurrentHashMap<>();

    V getOrCreate(K key, Supplier<V> create) {
        V value = completed.get(key);
        if (value != null) {
            return value;
        }
        synchronized (this) {
            value = completed.get(key);
            if (value == null) {
                // A null result is rejected because null marks an absent entry. Every creation
                // holds the one lock, so slow builds for different keys wait on each other.
                value = Objects.requireNonNull(create.get());
                completed.put(key, value);
            }
            return value;
        }
    }

    int size() {
        return completed.size();
    }
}
