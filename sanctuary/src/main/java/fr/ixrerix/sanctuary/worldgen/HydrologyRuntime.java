/*
 * Writes a surface hydrology plan into chunks made by generators that use the hydrology settings.
 * plan builds one SurfaceHydrology.Plan per RandomState by sampling the final density uncached,
 * and caches it in a synchronized weak map. apply skips chunks outside a fixed square and checks
 * that each planned bed and the two blocks under it are full blocks before writing anything. It
 * then places the bed material, fills water and air above it, and refreshes two worldgen
 * heightmaps.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** Plans hydrology once per RandomState, then writes its columns into each chunk. */
public final class HydrologyRuntime {
    /**
     * The synchronized wrapper holds its lock while computeIfAbsent runs, so concurrent callers
     * wait and each plan is built once. Weak keys let a plan be collected along with its
     * RandomState.
     */
    private static final Map<RandomState, SurfaceHydrology.Plan> PLANS = Collections.synchronizedMap(new WeakHashMap<>());

    private HydrologyRuntime() {}

    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().is(SanctuarySpawn.HYDROLOGY_SETTINGS);
    }

    /**
     * Casts the level's generator, so a generator that is not noise-based throws
     * ClassCastException.
     */
    public static SurfaceHydrology.Plan plan(ServerLevel level) {
        return plan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(), level.getChunkSource().randomState());
    }

    public static SurfaceHydrology.Plan plan(NoiseBasedChunkGenerator generator, RandomState randomState) {
        // Callers must check enabled first; apply does.
        if (!enabled(generator)) throw new IllegalArgumentException("Hydrology is not enabled for this generator");
        return PLANS.computeIfAbsent(randomState, state -> {
            long start = System.nanoTime();
            DensityFunction density = generator.generatorSettings().value().noiseRouter().finalDensity();
            SurfaceHydrology.Plan plan = SurfaceHydrology.create(state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(density, x, y, z));
            SanctuaryMod.LOGGER.info("Sanctuary surface hydrology: seed {}, {} features, {} columns, {} ms",
                    state.seed(), plan.features().size(), plan.cells().size(), (System.nanoTime() - start) / 1_000_000L);
            return plan;
        });
    }

    public static void apply(NoiseBasedChunkGenerator generator, RandomState randomState, ChunkAccess chunk) {
        if (!enabled(generator)) return;
        ChunkPos chunkPos = chunk.getPos();
        // Tests the chunk's minimum corner in long arithmetic. Chunk 19 (block 304) is kept and
        // chunk 20 (block 320) is skipped; the same applies to -19 and -20.
        if (Math.abs(chunkPos.x() * 16L) > 304L
                || Math.abs(chunkPos.z() * 16L) > 304L) {
            return;
        }
        List<SurfaceHydrology.Cell> cells = plan(generator, randomState).cellsInChunk(chunkPos.x(), chunkPos.z());
        if (cells.isEmpty()) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (SurfaceHydrology.Cell cell : cells) {
            // Every cell is checked before any block is written, so a mismatch throws before the
            // chunk is partly changed.
            for (int y = cell.bedY() - 2; y <= cell.bedY(); y++) {
                pos.set(cell.x(), y, cell.z());
                if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(chunk, pos)) {
                    throw new IllegalStateException("Hydrology bed differs from natural terrain at " + pos + " for seed " + randomState.seed());
                }
            }
        }
        for (SurfaceHydrology.Cell cell : cells) {
            pos.set(cell.x(), cell.bedY(), cell.z());
            BlockState material = switch (cell.material()) {
                case SAND -> Blocks.SAND.defaultBlockState();
                case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
                case CLAY -> Blocks.CLAY.defaultBlockState();
            };
            chunk.setBlockState(pos, material, 0);
            if (!cell.hasWater()) continue;
            // Water fills up to waterY and air above it up to carveTop. For example, with bed 60,
            // waterY 62 and carveTop 64, y 61 and 62 become water and y 63 and 64 become air.
            for (int y = cell.bedY() + 1; y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
                pos.set(cell.x(), y, cell.z());
                chunk.setBlockState(pos, y <= cell.waterY() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 0);
                // Only water positions are queued for post-processing.
                if (y <= cell.waterY()) chunk.markPosForPostProcessing(pos);
            }
        }
        // Re-primed because the columns changed after the heightmaps were computed.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
    }
}
