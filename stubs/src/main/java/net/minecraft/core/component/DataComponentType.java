// Stand-in for Minecraft's DataComponentType: only what Sanctuary calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }
    public static <T> DataComponentType<T> named(String name) { return new DataComponentType<>(name); }
    @Override public String toString() { return "minecraft:" + name; }
}
