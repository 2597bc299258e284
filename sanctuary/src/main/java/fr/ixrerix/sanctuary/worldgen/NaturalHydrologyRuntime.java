/*
 * Builds, caches and applies the natural hydrology plan and the starter lava plan for generators
 * using the natural Sanctuary settings. Each plan is computed once per RandomState from the
 * generator's final density and the state's seed, then logged with its size and build time. The
 * lava plan is always built after the water plan, because it takes the water plan as input.
 * Applying to a chunk first checks every planned position against the generated terrain, and
 * throws before writing anything if one is not a full block. Only then does it lay sediment,
 * carve, fill water and lava, and re-prime the worldgen heightmaps.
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

public final class NaturalHydrologyRuntime {
    /**
     * Weak keys let a plan be dropped once its RandomState is no longer referenced elsewhere. The
     * synchronized wrapper runs computeIfAbsent under its lock, so concurrent callers wait while a
     * plan is built once.
     */
    private static final Map<RandomState, NaturalHydrology.Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RandomState, StarterLavaDeposit.Plan>
            LAVA_PLANS = Collections.synchronizedMap(new WeakHashMap<>());

    private NaturalHydrologyRuntime() {
    }

    /**
     * True only when the generator's settings holder is the natural Sanctuary settings entry.
     */
    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().is(
                SanctuarySpawn.NATURAL_SETTINGS);
    }

    /**
     * The cast throws ClassCastException if the level's generator is not noise-based.
     */
    public static NaturalHydrology.Plan naturalPlan(ServerLevel level) {
        return plan(
                (NoiseBasedChunkGenerator)
                        level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    /**
     * Throws IllegalArgumentException for generators without the natural settings, so callers such
     * as the sugar cane feature check enabled first. The plan is built from the uncached final
     * density at block positions and the RandomState's seed.
     */
    public static NaturalHydrology.Plan plan(
            NoiseBasedChunkGenerator generator,
            RandomState randomState) {
        if (!enabled(generator)) {
            throw new IllegalArgumentException(
                    "Natural hydrology is not enabled for this generator");
        }
        return PLANS.computeIfAbsent(randomState, state -> {
            long started = System.nanoTime();
            DensityFunction density = generator.generatorSettings().value()
                    .noiseRouter()
                    .finalDensity();
            NaturalHydrology.Plan plan = NaturalHydrology.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(
                            density,
                            x,
                            y,
                            z));
            SanctuaryMod.LOGGER.info(
                    "Sanctuary natural hydrology: seed {}, {} features, {} "
                            + "columns, {} springs, {} ms",
                    state.seed(),
                    plan.features().size(),
                    plan.cells().size(),
                    plan.springs().size(),
                    (System.nanoTime() - started) / 1_000_000L);
            return plan;
        });
    }

    public static StarterLavaDeposit.Plan lavaPlan(ServerLevel level) {
        return lavaPlan(
                (NoiseBasedChunkGenerator) level.getChunkSource()
                        .getGenerator(),
                level.getChunkSource().randomState());
    }

    /**
     * Calling plan first both enforces the enabled check and ensures the water plan exists,
     * because the lava plan is created from it. The two caches are separate maps keyed by the same
     * RandomState.
     */
    public static StarterLavaDeposit.Plan lavaPlan(
            NoiseBasedChunkGenerator generator,
            RandomState randomState) {
        NaturalHydrology.Plan water = plan(generator, randomState);
        return LAVA_PLANS.computeIfAbsent(randomState, state -> {
            long started = System.nanoTime();
            DensityFunction density = generator.generatorSettings().value()
                    .noiseRouter()
                    .finalDensity();
            StarterLavaDeposit.Plan plan = StarterLavaDeposit.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(
                            density,
                            x,
                            y,
                            z),
                    water);
            SanctuaryMod.LOGGER.info(
                    "Sanctuary starter lava: seed {}, {} sources, access "
                            + "{}, {} ms",
                    state.seed(),
                    plan.lavaCells().size(),
                    plan.access(),
                    (System.nanoTime() - started) / 1_000_000L);
            return plan;
        });
    }

    /**
     * Does nothing for other generators or for chunks more than 304 blocks from the origin.
     * Otherwise it edits the chunk in place from the cached plans.
     */
    public static void apply(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            ChunkAccess chunk) {
        if (!enabled(generator)) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        // The chunk coordinate is multiplied in long arithmetic. Chunk 19 starts at 304 and is
        // kept, while chunk 20 starts at 320 and is skipped; chunk -19 is kept and chunk -20 is
        // skipped.
        if (Math.abs(pos.x() * 16L)
                > 304L
                || Math.abs(pos.z() * 16L)
                > 304L) {
            return;
        }

        NaturalHydrology.Plan plan = plan(generator, randomState);
        List<NaturalHydrology.Cell> cells = plan.cellsInChunk(
                pos.x(),
                pos.z());
        List<NaturalHydrology.Spring> springs = plan.springsInChunk(
                pos.x(),
                pos.z());
        StarterLavaDeposit.Plan lavaPlan = lavaPlan(
                generator,
                randomState);
        List<StarterLavaDeposit.Cell> lavaCells =
                lavaPlan.cellsInChunk(pos.x(), pos.z());
        List<StarterLavaDeposit.Position> lavaSupports =
                lavaPlan.supportsInChunk(pos.x(), pos.z());
        // Chunks with nothing planned return before any verification or heightmap work.
        if (cells.isEmpty() && springs.isEmpty() && lavaCells.isEmpty()
                && lavaSupports.isEmpty()) {
            return;
        }

        // Verify the planned positions against the generated terrain first.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (NaturalHydrology.Cell cell : cells) {
            // A cell's whole column from one block below its sediment up to its bed must be solid:
            // bedY 60 with sediment depth 2 checks y = 57 to 60.
            for (int y = cell.bedY() - cell.sedimentDepth() - 1;
                    y <= cell.bedY(); y++) {
                requireSolid(
                        chunk,
                        cursor.set(cell.x(), y, cell.z()),
                        randomState.seed());
            }
        }
        for (NaturalHydrology.Spring spring : springs) {
            NaturalHydrology.Position source = spring.source();
            requireSolid(
                    chunk,
                    cursor.set(source.x(), source.y(), source.z()),
                    randomState.seed());
        }
        // Lava supports must be solid and also must not be ignitable by lava, otherwise the lava
        // pocket could set fire to its own walls.
        for (StarterLavaDeposit.Position support : lavaSupports) {
            requireSolid(
                    chunk,
                    cursor.set(support.x(), support.y(), support.z()),
                    randomState.seed());
            if (chunk.getBlockState(cursor).ignitedByLava()) {
                throw new IllegalStateException(
                        "Lava pocket requires nonflammable natural "
                                + "support at " + cursor);
            }
        }
        for (StarterLavaDeposit.Cell cell : lavaCells) {
            requireSolid(
                    chunk,
                    cursor.set(cell.x(), cell.y(), cell.z()),
                    randomState.seed());
        }
        // Writing starts only after every check above has passed, so a mismatch throws while the
        // chunk still holds only generated terrain.
        for (NaturalHydrology.Cell cell : cells) {
            // Sediment fills downward from the bed: depth 2 at bedY 60 writes y = 60 and 59. GRASS
            // puts a grass block on top and dirt below it.
            for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
                cursor.set(cell.x(), cell.bedY() - depth, cell.z());
                BlockState sediment = switch (cell.material()) {
                    case SAND -> Blocks.SAND.defaultBlockState();
                    case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
                    case CLAY -> Blocks.CLAY.defaultBlockState();
                    case STONE ->
                            Blocks.STONE.defaultBlockState();
                    case GRASS ->
                            (depth == 0 ? Blocks.GRASS_BLOCK
                                    : Blocks.DIRT)
                                    .defaultBlockState();
                };
                chunk.setBlockState(cursor, sediment, 0);
            }
            // Everything above the bed up to the higher of waterY and carveTop is replaced. It
            // becomes water up to waterY for wet cells and air otherwise, so dry cells are simply
            // carved open.
            for (int y = cell.bedY() + 1;
                    y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
                cursor.set(cell.x(), y, cell.z());
                chunk.setBlockState(
                        cursor,
                        cell.hasWater() && y <= cell.waterY()
                                ? Blocks.WATER.defaultBlockState()
                                : Blocks.AIR.defaultBlockState(),
                        0);
                // Only water blocks are flagged for post-processing; carved air is not.
                if (cell.hasWater() && y <= cell.waterY()) {
                    chunk.markPosForPostProcessing(cursor);
                }
            }
        }
        for (NaturalHydrology.Spring spring : springs) {
            NaturalHydrology.Position source = spring.source();
            cursor.set(source.x(), source.y(), source.z());
            // The spring source block, checked as solid above, is replaced by water and flagged
            // like the other placed fluids.
            chunk.setBlockState(
                    cursor,
                    Blocks.WATER.defaultBlockState(),
                    0);
            chunk.markPosForPostProcessing(cursor);
        }
        for (StarterLavaDeposit.Cell cell : lavaCells) {
            cursor.set(cell.x(), cell.y(), cell.z());
            // Lava cells become either lava or air, and only the lava ones are flagged for
            // post-processing.
            chunk.setBlockState(
                    cursor,
                    (cell.lava()
                            ? Blocks.LAVA
                            : Blocks.AIR).defaultBlockState(),
                    0);
            if (cell.lava()) {
                chunk.markPosForPostProcessing(cursor);
            }
        }
        // The worldgen surface and ocean-floor heightmaps are re-primed so they reflect the carved
        // and filled blocks.
        Heightmap.primeHeightmaps(
                chunk,
                EnumSet.of(
                        Heightmap.Types.WORLD_SURFACE_WG,
                        Heightmap.Types.OCEAN_FLOOR_WG));
    }

    /**
     * Treats anything that is not a full collision cube as a mismatch between the plan and the
     * terrain. The message includes the position and seed so the failing case can be reproduced.
     */
    private static void requireSolid(
            ChunkAccess chunk,
            BlockPos pos,
            long seed) {
        if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(
                chunk,
                pos)) {
            throw new IllegalStateException(
                    "Natural hydrology differs from terrain at " + pos
                            + " for seed " + seed);
        }
    }
}
