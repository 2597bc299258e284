/*
 * Turns one loaded chunk into 16×16 map-colour tiles, one per requested altitude, scanning each
 * column once from the top down. Layers are walked from the last list entry to the first, and each
 * walk starts no higher than where the previous layer stopped. Shading follows the map convention:
 * a pixel is brighter or darker than the one to its north, and water uses depth instead. Unloaded
 * chunks yield null or an empty map, so callers must handle the missing case.
 */
package fr.ixrerix.sanctuary.atlas;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Map-colored strata in one chunk read: 640 uses the world surface, lower strata use their
 * altitude as ceiling. Cells without a map color get color 1.
 */
public final class AtlasSampler {
    private AtlasSampler() {
    }

    public static AtlasStore.Tile sample(ServerLevel level, int chunkX, int chunkZ) {
        return sample(level, chunkX, chunkZ, AtlasAltitude.SURFACE);
    }

    public static AtlasStore.Tile sample(ServerLevel level, int chunkX, int chunkZ, int altitude) {
        AtlasAltitude.validate(altitude);
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        // Samples just the one layer with the shared routine and picks its tile out of the result
        // map.
        return chunk == null ? null : sample(chunk, List.of(altitude)).get(altitude);
    }

    /** All altitude layers in one pass. */
    public static Map<Integer, AtlasStore.Tile> sampleLayers(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        // Uses the full AtlasAltitude.LEVELS list, so the result holds one tile per level in list
        // order.
        return chunk == null ? Map.of() : sample(chunk, AtlasAltitude.LEVELS);
    }

    private static Map<Integer, AtlasStore.Tile> sample(LevelChunk chunk, List<Integer> levels) {
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        int layerCount = levels.size();
        byte[][] colors = new byte[layerCount][256];
        int[][] layerHeights = new int[layerCount][256];
        var cursor = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // The scan starts at the surface heightmap clamped to the chunk's top, then is
                // lowered to each layer's ceiling in turn.
                int y = Math.min(surface, chunk.getMaxY());
                int pixelIndex = z * 16 + x;
                for (int layer = layerCount - 1; layer >= 0; layer--) {
                    int ceiling = levels.get(layer);
                    // y carries over between layers, so a layer whose ceiling is above where the
                    // last search stopped resumes from that spot without rescanning.
                    y = Math.min(y, ceiling);
                    MapColor top = MapColor.NONE;
                    while (y >= chunk.getMinY()) {
                        var section = chunk.getSection(chunk.getSectionIndex(y));
                        if (section.hasOnlyAir()) {
                            // Skip a whole all-air section at once.
                            y = Math.floorDiv(y, 16) * 16 - 1;
                            continue;
                        }
                        cursor.set(chunkX * 16 + x, y, chunkZ * 16 + z);
                        var state = chunk.getBlockState(cursor);
                        top = state.getMapColor(chunk, cursor);
                        if (top != MapColor.NONE) {
                            break;
                        }
                        y--;
                    }
                    // The stop height is recorded even when no colour was found, so the next row's
                    // north comparison still has a value.
                    layerHeights[layer][pixelIndex] = y;
                    if (top == MapColor.NONE) {
                        colors[layer][pixelIndex] = 1;
                        continue;
                    }
                    // The 640 layer compares with the surface to the north; lower layers use
                    // the height sampled in their own layer.
                    int north;
                    // The first row has no northern neighbour in this chunk and compares with
                    // itself, which gives normal shade.
                    if (z == 0) {
                        north = y;
                    } else if (ceiling == AtlasAltitude.SURFACE) {
                        north = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z - 1);
                    } else {
                        north = layerHeights[layer][pixelIndex - 16];
                    }
                    MapColor.Brightness shade = y > north ? MapColor.Brightness.HIGH
                            : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                    if (top == MapColor.WATER) {
                        // Water is shaded by its depth.
                        int depth = 0;
                        // Counts fluid blocks downward from the found block, up to 12. A depth
                        // over 7 gives low shade, 4 to 7 normal, and 0 to 3 high; this replaces
                        // the north-based shade.
                        while (depth < 12 && y - depth > chunk.getMinY()
                                && !chunk.getFluidState(cursor.set(chunkX * 16 + x, y - depth, chunkZ * 16 + z)).isEmpty()) {
                            depth++;
                        }
                        shade = depth > 7 ? MapColor.Brightness.LOW
                                : depth > 3 ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH;
                    }
                    colors[layer][pixelIndex] = top.getPackedId(shade);
                }
            }
        }
        var result = new LinkedHashMap<Integer, AtlasStore.Tile>();
        for (int layer = 0; layer < layerCount; layer++) {
            // Tiles are keyed by altitude in input-list order, not in the reverse order used for
            // scanning.
            result.put(levels.get(layer), new AtlasStore.Tile(chunkX, chunkZ, colors[layer]));
        }
        return result;
    }
}
