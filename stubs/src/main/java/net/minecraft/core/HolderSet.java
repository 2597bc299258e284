// Stand-in for Minecraft's HolderSet: only what Sanctuary calls.
package net.minecraft.core;

public class HolderSet<T> implements Iterable<Holder<T>> {
    /**
     * Always empty in this stub, so contains gives false and size zero, unlike Minecraft's sets.
     */
    private final java.util.List<Holder<T>> contents = java.util.List.of();

    public boolean contains(net.minecraft.core.Holder<T> holder) {
        return contents.contains(holder);
    }

    public int size() {
        return contents.size();
    }

    public Holder<T> get(int index) {
        return contents.get(index);
    }

    public java.util.stream.Stream<Holder<T>> stream() {
        return contents.stream();
    }

    @Override
    public java.util.Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}
