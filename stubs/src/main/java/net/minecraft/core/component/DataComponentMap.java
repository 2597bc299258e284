// Stand-in for Minecraft's DataComponentMap: only what Sanctuary calls.
package net.minecraft.core.component;

public class DataComponentMap {
    public static final com.mojang.serialization.Codec<DataComponentMap> CODEC = com.mojang.serialization.Codec.of("data_component_map");

    public static final DataComponentMap EMPTY = new DataComponentMap(java.util.Map.of());
    private final java.util.Map<DataComponentType<?>, Object> values;

    public DataComponentMap(java.util.Map<DataComponentType<?>, Object> values) { this.values = java.util.Map.copyOf(values); }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T value = get(type); return value == null ? fallback : value; }
    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    public java.util.Set<DataComponentType<?>> keySet() { return values.keySet(); }
    public java.util.Map<DataComponentType<?>, Object> values() { return values; }

    public static Builder builder() { return new Builder(); }
    public static class Builder {
        private final java.util.Map<DataComponentType<?>, Object> values = new java.util.LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { if (value == null) values.remove(type); else values.put(type, value); return this; }
        public Builder addAll(DataComponentMap map) { values.putAll(map.values); return this; }
        public DataComponentMap build() { return new DataComponentMap(values); }
    }
}
