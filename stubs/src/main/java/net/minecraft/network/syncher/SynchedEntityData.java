// Stand-in for Minecraft's SynchedEntityData: only what Sanctuary calls.
package net.minecraft.network.syncher;

/**
 * Values live in an array indexed by accessor id, sized to the highest defined id plus one.
 */
public class SynchedEntityData {
    private final Object[] values;

    private SynchedEntityData(Object[] values) { this.values = values; }

    /** Ids are handed out per entity class chain, as the host does; the stand-in keeps one counter per class. */
    private static final java.util.Map<Class<?>, Integer> IDS = new java.util.HashMap<>();

    public static <T> EntityDataAccessor<T> defineId(Class<? extends net.minecraft.world.entity.Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) id += IDS.getOrDefault(c, 0);
        IDS.merge(owner, 1, Integer::sum);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values[accessor.id()]; }
    /**
     * Stores the value directly; Minecraft also marks the entry dirty and notifies the entity.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) { values[accessor.id()] = value; }

    public static class Builder {
        private final Object owner;
        private final java.util.Map<Integer, Object> values = new java.util.TreeMap<>();

        public Builder(Object owner) { this.owner = owner; }
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) { values.put(accessor.id(), value); return this; }
        public SynchedEntityData build() {
            int size = values.isEmpty() ? 0 : ((java.util.TreeMap<Integer, Object>) values).lastKey() + 1;
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(array);
        }
    }
}
