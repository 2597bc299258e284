// Stand-in for Minecraft's EntitySectionStorage: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class EntitySectionStorage<T> {

    public java.util.stream.Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) {
        // Always empty, where Minecraft streams the chunk's existing sections.
        return java.util.stream.Stream.empty();
    }
}
