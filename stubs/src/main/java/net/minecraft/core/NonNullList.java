// Stand-in for Minecraft's NonNullList: only what Sanctuary calls.
package net.minecraft.core;

public class NonNullList<E> extends java.util.AbstractList<E> {
    private final java.util.List<E> list;

    protected NonNullList(java.util.List<E> list) {
        this.list = list;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new java.util.ArrayList<>());
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        // This stub allows a null default, and clear() empties the list; Minecraft rejects null
        // here and clear() refills with the default.
        return new NonNullList<>(new java.util.ArrayList<>(java.util.Collections.nCopies(size, defaultValue)));
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E value) {
        return list.set(index, java.util.Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, E value) {
        list.add(index, java.util.Objects.requireNonNull(value));
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
