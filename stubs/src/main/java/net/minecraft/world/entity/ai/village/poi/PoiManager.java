// Stand-in for Minecraft's PoiManager: only what Sanctuary calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY
    }

    public java.util.stream.Stream<?> getInChunk(java.util.function.Predicate<Object> type, net.minecraft.world.level.ChunkPos pos, Occupancy occupancy) {
        // Always empty here; the real one streams the chunk's matching point-of-interest records.
        return java.util.stream.Stream.empty();
    }
}
