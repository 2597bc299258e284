// Stand-in for Minecraft's IdMapper: numbers the values added to it, in order.
package net.minecraft.core;

public class IdMapper<T> implements Iterable<T> {
    /**
     * Nothing adds entries here, unlike Minecraft's, so it stays empty.
     */
    private final java.util.List<T> byId = new java.util.ArrayList<>();
    private final java.util.Map<T, Integer> ids = new java.util.IdentityHashMap<>();

    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        return ids.size();
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return byId.iterator();
    }
}
