/*
 * Carves the precomputed water and starter-lava layout into chunks of the layered generator. plan
 * and lavaPlan build one LayeredHydrology plan and one LayeredLavaDeposit plan per RandomState by
 * sampling the generator's final density directly, and cache both in weak maps. The lava plan
 * takes the hydrology plan as input, so requesting it always builds that one first. apply first
 * checks every planned position near the origin against the generated terrain, then lays sediment,
 * carves water and air, places springs and lava, and re-primes the worldgen heightmaps.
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

public final class LayeredHydrologyRuntime {
    /**
     * Keys are weak, so an entry can go once its RandomState is otherwise unreferenced.
     * synchronizedMap runs computeIfAbsent under the map's lock, so each plan is built once even
     * during concurrent chunk generation, and other callers wait meanwhile.
     */
    private static final Map<RandomState, LayeredHydrology.Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RandomState, LayeredLavaDeposit.Plan> LAVA_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LayeredHydrologyRuntime() {
    }

    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().is(SanctuarySpawn.LAYERED_SETTINGS);
    }

    /**
     * The level's generator must be a NoiseBasedChunkGenerator, or the cast throws.
     */
    public static LayeredHydrology.Plan layeredPlan(ServerLevel level) {
        return plan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    public static LayeredHydrology.Plan plan(NoiseBasedChunkGenerator generator,
                                             RandomState randomState) {
        // Throws instead of returning a value, so every caller, lavaPlan included, requires the
        // layered settings.
        if (!enabled(generator)) {
            throw new IllegalArgumentException("Layered hydrology is not enabled for this generator");
        }
        return PLANS.computeIfAbsent(randomState, state -> {
            long started = System.nanoTime();
            DensityFunction finalDensity = generator.generatorSettings()
                    .value()
                    .noiseRouter()
                    .finalDensity();
            LayeredHydrology.Plan plan = LayeredHydrology.create(state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(finalDensity, x, y, z));
            SanctuaryMod.LOGGER.info(
                    "Sanctuary layered hydrology: seed {}, {} features, {} columns, {} springs, {} ms",
                    state.seed(), plan.features().size(), plan.cells().size(),
                    plan.springs().size(), (System.nanoTime() - started) / 1_000_000L);
            return plan;
        });
    }

    public static LayeredLavaDeposit.Plan lavaPlan(ServerLevel level) {
        return lavaPlan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    public static LayeredLavaDeposit.Plan lavaPlan(NoiseBasedChunkGenerator generator,
                                                   RandomState randomState) {
        // Resolved before entering LAVA_PLANS, so building the hydrology plan does not run under
        // the lava map's lock.
        LayeredHydrology.Plan hydrology = plan(generator, randomState);
        return LAVA_PLANS.computeIfAbsent(randomState, state -> {
            long started = System.nanoTime();
            DensityFunction density = generator.generatorSettings()
                    .value()
                    .noiseRouter()
                    .finalDensity();
            LayeredLavaDeposit.Plan plan = LayeredLavaDeposit.create(state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(density, x, y, z), hydrology);
            SanctuaryMod.LOGGER.info("Sanctuary starter lava: seed {}, {} sources, access {}, {} ms",
                    state.seed(), plan.lavaCells().size(), plan.access(),
                    (System.nanoTime() - started) / 1_000_000L);
            return plan;
        });
    }

    public static void apply(NoiseBasedChunkGenerator generator, RandomState randomState,
                             ChunkAccess chunk) {
        if (!enabled(generator)) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        // Skips chunks whose minimum block coordinate exceeds 304 in absolute value on either
        // axis. Example: chunk x 19 (origin 304) is processed, while chunk x 20 (320) and x -20
        // (-320) are not.
        if (Math.abs(pos.x() * 16L) > 304L || Math.abs(pos.z() * 16L) > 304L) {
            return;
        }

        LayeredHydrology.Plan plan = plan(generator, randomState);
        List<LayeredHydrology.Cell> cells = plan.cellsInChunk(pos.x(), pos.z());
        List<LayeredHydrology.Spring> springs = plan.springsInChunk(pos.x(), pos.z());
        // Outlets are drawn from all springs, not just this chunk's, and filtered with >> 4, which
        // floors negative coordinates to the right chunk.
        List<LayeredHydrology.Position> outlets = plan.springs().stream()
                .map(LayeredHydrology.Spring::outlet)
                .filter(position -> position.x() >> 4 == pos.x()
                        && position.z() >> 4 == pos.z())
                .toList();
        LayeredLavaDeposit.Plan lavaPlan = lavaPlan(generator, randomState);
        List<LayeredLavaDeposit.Cell> lavaCells = lavaPlan.cellsInChunk(pos.x(), pos.z());
        List<LayeredLavaDeposit.Position> lavaSupports = lavaPlan.supportsInChunk(pos.x(), pos.z());
        if (cells.isEmpty() && springs.isEmpty() && outlets.isEmpty()
                && lavaCells.isEmpty() && lavaSupports.isEmpty()) {
            return;
        }

        // Every check runs before any write, so a plan that disagrees with the terrain throws
        // without leaving the chunk half carved.
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (LayeredHydrology.Cell cell : cells) {
            // Checks the sediment layers from bedY downward plus one block beneath them.
            for (int y = cell.bedY() - cell.sedimentDepth() - 1; y <= cell.bedY(); y++) {
                requireSolid(chunk, mutable.set(cell.x(), y, cell.z()), randomState.seed());
            }
        }
        for (LayeredHydrology.Spring spring : springs) {
            LayeredHydrology.Position source = spring.source();
            requireSolid(chunk, mutable.set(source.x(), source.y(), source.z()), randomState.seed());
        }
        for (LayeredLavaDeposit.Position support : lavaSupports) {
            requireSolid(chunk, mutable.set(support.x(), support.y(), support.z()), randomState.seed());
            // Lava supports must also be blocks that lava cannot ignite.
            if (chunk.getBlockState(mutable).ignitedByLava()) {
                throw new IllegalStateException(
                        "Lava pocket requires nonflammable natural support at " + mutable);
            }
        }
        for (LayeredLavaDeposit.Cell cell : lavaCells) {
            requireSolid(chunk, mutable.set(cell.x(), cell.y(), cell.z()), randomState.seed());
        }

        for (LayeredHydrology.Cell cell : cells) {
            // Sediment is written downward from bedY for sedimentDepth blocks. GRASS puts a grass
            // block on top and dirt beneath it.
            for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
                mutable.set(cell.x(), cell.bedY() - depth, cell.z());
                BlockState material = switch (cell.material()) {
                    case SAND -> Blocks.SAND.defaultBlockState();
                    case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
                    case CLAY -> Blocks.CLAY.defaultBlockState();
                    case STONE -> Blocks.STONE.defaultBlockState();
                    case GRASS -> (depth == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
                };
                chunk.setBlockState(mutable, material, 0);
            }
            // Every block from just above the bed up to the higher of waterY and carveTop is
            // replaced: water up to waterY if the cell has water, air otherwise.
            for (int y = cell.bedY() + 1; y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
                mutable.set(cell.x(), y, cell.z());
                chunk.setBlockState(mutable, cell.hasWater() && y <= cell.waterY()
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 0);
                if (cell.hasWater() && y <= cell.waterY()) {
                    // Placed fluid positions are marked for post-processing so the game revisits
                    // them when the chunk is finalised.
                    chunk.markPosForPostProcessing(mutable);
                }
            }
        }
        // Springs are written after the cells, so a spring source inside a carved column overrides
        // the water or air placed there.
        for (LayeredHydrology.Spring spring : springs) {
            LayeredHydrology.Position source = spring.source();
            mutable.set(source.x(), source.y(), source.z());
            chunk.setBlockState(mutable, Blocks.WATER.defaultBlockState(), 0);
            chunk.markPosForPostProcessing(mutable);
        }
        for (LayeredLavaDeposit.Cell cell : lavaCells) {
            mutable.set(cell.x(), cell.y(), cell.z());
            chunk.setBlockState(mutable,
                    (cell.lava() ? Blocks.LAVA : Blocks.AIR).defaultBlockState(), 0);
            if (cell.lava()) {
                chunk.markPosForPostProcessing(mutable);
            }
        }
        // Outlets are only marked; no block is written at them.
        for (LayeredHydrology.Position outlet : outlets) {
            mutable.set(outlet.x(), outlet.y(), outlet.z());
            chunk.markPosForPostProcessing(mutable);
        }

        // Carving changed the column tops, so the worldgen surface and ocean-floor heightmaps are
        // recomputed.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG,
                Heightmap.Types.OCEAN_FLOOR_WG));
    }

    private static void requireSolid(ChunkAccess chunk, BlockPos position, long seed) {
        // Solid here means a full-block collision shape. The message includes the seed so the
        // mismatch can be reproduced.
        if (!chunk.getBlockState(position).isCollisionShapeFullBlock(chunk, position)) {
            throw new IllegalStateException(
                    "Layered hydrology differs from terrain at " + position
                            + " for seed " + seed);
        }
    }
}
