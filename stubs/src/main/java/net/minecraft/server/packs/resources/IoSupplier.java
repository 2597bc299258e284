// Stand-in for Minecraft's IoSupplier: a supplier that may throw an IOException.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws java.io.IOException;
}
