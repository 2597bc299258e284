// Stand-in for Minecraft's CloseableResourceManager: the data-pack resources after a reload.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends AutoCloseable {
    @Override
    default void close() {
    }
}
