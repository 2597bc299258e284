// Stand-in for Minecraft's Heightmap: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /**
         * This is a non-air test for every type, while Minecraft's predicates differ by type.
         */
        public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> isOpaque() {
            return state -> !state.isAir();
        }
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
    }
}
