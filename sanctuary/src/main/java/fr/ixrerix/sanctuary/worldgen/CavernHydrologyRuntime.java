/*
 * Builds, once per world random state, a plan of underground water and a plan of lava pockets,
 * then carves them into chunks and answers overlap queries against them. Plans are built lazily by
 * sampling the generator's final density function and cached in weak maps keyed by the
 * RandomState. The lava plan takes the finished water plan as input, so it always builds or
 * fetches the water plan first. apply checks that every planned block is a full solid block in the
 * generated terrain before writing anything. It then writes sediment, water, air and lava, marks
 * fluids and outlets for post-processing and re-primes the worldgen heightmaps. protects tests a
 * box against the same plans with fixed margins.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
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
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public final class CavernHydrologyRuntime {
    /**
     * Weak keys let a plan be collected along with its RandomState. The synchronized wrapper runs
     * computeIfAbsent under the map lock, so concurrent chunk workers build each plan once and the
     * others wait for it.
     */
    private static final Map<RandomState, PopulationHydrology.Plan> PLANS = Collections.synchronizedMap(
            new WeakHashMap<>());
    /**
     * Kept apart from PLANS with its own lock, because building a lava plan needs a finished water
     * plan.
     */
    private static final Map<RandomState, PopulationLavaDeposit.Plan> LAVA_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CavernHydrologyRuntime() {
    }

    /**
     * True only when the generator's settings holder is the cavern settings key; every other
     * method gates on this.
     */
    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().is(SanctuarySpawn.CAVERN_SETTINGS);
    }

    /**
     * Casts the level's generator, so a level whose generator is not noise-based fails with
     * ClassCastException.
     */
    public static PopulationHydrology.Plan cavernPlan(ServerLevel level) {
        return plan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    /**
     * Throws for non-cavern generators instead of returning an empty plan. The first call for a
     * RandomState pays for the full density search and logs its duration and per-feature summary;
     * later calls return the cached plan.
     */
    public static PopulationHydrology.Plan plan(
            NoiseBasedChunkGenerator generator,
            RandomState randomState
    ) {
        if (!enabled(generator)) {
            throw new IllegalArgumentException("Cavern hydrology is not enabled for this generator");
        }
        return PLANS.computeIfAbsent(randomState, state -> {
            long start = System.nanoTime();
            DensityFunction density = generator.generatorSettings()
                    .value()
                    .noiseRouter()
                    .finalDensity();
            // The sampler reads final density uncached at block coordinates, so the plan sees the
            // same terrain shape the generator fills.
            PopulationHydrology.Plan plan = PopulationHydrology.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(density, x, y, z));
            SanctuaryMod.LOGGER.info(
                    "Sanctuary cavern hydrology: seed {}, {} features, "
                            + "{} columns, {} springs, {} ms",
                    state.seed(),
                    plan.features().size(),
                    plan.cells().size(),
                    plan.springs().size(),
                    (System.nanoTime() - start) / 1_000_000L);
            SanctuaryMod.LOGGER.info(
                    "Sanctuary cavern catchments: {}",
                    plan.features().stream()
                            .map(feature -> feature.kind()
                                    + " Y" + feature.waterY()
                                    + " water=" + feature.waterCells()
                                    + " path=" + feature.path().size()
                                    + " " + feature.bounds())
                            .toList());
            return plan;
        });
    }

    public static PopulationLavaDeposit.Plan lavaPlan(ServerLevel level) {
        return lavaPlan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    /**
     * Inherits the cavern check from plan, which throws before any lava work starts.
     */
    public static PopulationLavaDeposit.Plan lavaPlan(
            NoiseBasedChunkGenerator generator,
            RandomState randomState
    ) {
        // Fetched outside the LAVA_PLANS lock, so the water plan's own lock is never held while
        // the lava map is locked.
        PopulationHydrology.Plan water = plan(generator, randomState);
        return LAVA_PLANS.computeIfAbsent(randomState, state -> {
            long start = System.nanoTime();
            DensityFunction density = generator.generatorSettings()
                    .value()
                    .noiseRouter()
                    .finalDensity();
            PopulationLavaDeposit.Plan lava = PopulationLavaDeposit.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(density, x, y, z),
                    water,
                    // The falls come from this world's own search, in the shape the pocket plan keeps.
                    (seed, sampler, hydrology, pocket) -> CavernLavaFlows.create(seed, sampler, hydrology, pocket).stream()
                            .map(fall -> new PopulationLavaFlows.Fall(fall.id(), fall.source(), fall.outlet(), fall.flowPath(),
                                    fall.flowBounds(), fall.supports()))
                            .toList()
            );
            SanctuaryMod.LOGGER.info(
                    "Sanctuary starter lava: seed {}, {} sources, access {}, {} ms",
                    state.seed(),
                    lava.lavaCells().size(),
                    lava.access(),
                    (System.nanoTime() - start) / 1_000_000L);
            return lava;
        });
    }

    /**
     * Does nothing for non-cavern generators, unlike plan, so it can run for every chunk.
     */
    public static void apply(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        if (!enabled(generator)) {
            return;
        }
        ChunkPos chunkPos = chunk.getPos();
        // Only chunks within 19 chunks of the origin on both axes are touched. Chunk 19 gives 304,
        // which is not above 304, so it is kept; chunk 20 gives 320 and is skipped; chunk -19
        // gives |-304| and is kept. The long product avoids int overflow for huge chunk
        // coordinates.
        if (Math.abs(chunkPos.x() * 16L) > 19 * 16
                || Math.abs(chunkPos.z() * 16L) > 19 * 16) {
            return;
        }
        PopulationHydrology.Plan plan = plan(generator, randomState);
        List<PopulationHydrology.Cell> cells = plan.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<PopulationHydrology.Spring> springs = plan.springsInChunk(chunkPos.x(), chunkPos.z());
        // Outlets are picked from the full spring list rather than by the chunk lookup, because an
        // outlet can lie in a different chunk from its spring's source. The >> 4 shift floors, so
        // block x = -1 maps to chunk -1.
        ArrayList<PopulationHydrology.Position> outlets = new ArrayList<>(plan.springs()
                .stream()
                .map(PopulationHydrology.Spring::outlet)
                .filter(outlet -> outlet.x() >> 4 == chunkPos.x()
                        && outlet.z() >> 4 == chunkPos.z())
                .toList());
        for (PopulationHydrology.Spill spill : plan.spills()) {
            PopulationHydrology.Position outlet = spill.outlet();
            if (outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z()) {
                outlets.add(outlet);
            }
        }
        // Lava fall outlets are turned into hydrology positions so one loop below can mark every
        // outlet.
        PopulationLavaDeposit.Plan lava = lavaPlan(generator, randomState);
        for (PopulationLavaFlows.Fall fall : lava.falls()) {
            PopulationLavaDeposit.Position outlet = fall.outlet();
            if (outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z()) {
                outlets.add(new PopulationHydrology.Position(outlet.x(),
                        outlet.y(),
                        outlet.z()));
            }
        }
        List<PopulationLavaDeposit.Cell> lavaCells = lava.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<PopulationLavaDeposit.Position> lavaSupports = lava.supportsInChunk(
                chunkPos.x(),
                chunkPos.z()
        );
        // Returns before any block reads when this chunk holds nothing from either plan.
        if (cells.isEmpty() && springs.isEmpty() && outlets.isEmpty()
                && lavaCells.isEmpty() && lavaSupports.isEmpty()) {
            return;
        }

        // Every check runs before any write, so a terrain mismatch throws while the chunk is still
        // unchanged.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (PopulationHydrology.Cell cell : cells) {
            // Checks the sediment rows plus two rows beneath them. For example, bedY 40 with
            // sedimentDepth 2 checks y 37 to 40, while sediment is written only at 39 and 40.
            for (int y = cell.bedY() - cell.sedimentDepth() - 1;
                    y <= cell.bedY();
                    y++) {
                requireSolid(chunk, pos.set(cell.x(), y, cell.z()), randomState.seed());
            }
        }
        for (PopulationHydrology.Spring spring : springs) {
            PopulationHydrology.Position source = spring.source();
            requireSolid(chunk, pos.set(source.x(), source.y(), source.z()), randomState.seed());
        }
        for (PopulationLavaDeposit.Position support : lavaSupports) {
            requireSolid(chunk, pos.set(support.x(), support.y(), support.z()), randomState.seed());
            // Supports must be solid and must also not be ignitable by lava.
            if (chunk.getBlockState(pos).ignitedByLava()) {
                throw new IllegalStateException(
                        "Lava pocket requires nonflammable natural support at " + pos);
            }
        }
        for (PopulationLavaDeposit.Cell cell : lavaCells) {
            requireSolid(chunk, pos.set(cell.x(), cell.y(), cell.z()), randomState.seed());
        }

        for (PopulationHydrology.Cell cell : cells) {
            // Depth 0 is the bed block itself, and deeper layers go downward. The material depends
            // on the cell, the seed and the depth.
            for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
                pos.set(cell.x(), cell.bedY() - depth, cell.z());
                BlockState material = CavernMaterials.sedimentBlock(
                        cell,
                        randomState.seed(),
                        depth);
                chunk.setBlockState(pos, material, 0);
            }
            // Everything above the bed, up to the higher of waterY and carveTop, is replaced. For
            // example, bedY 40, waterY 43 and carveTop 45 give water at 41 to 43 and air at 44 to
            // 45. A cell without water becomes all air.
            for (int y = cell.bedY() + 1;
                    y <= Math.max(cell.waterY(), cell.carveTop());
                    y++) {
                pos.set(cell.x(), y, cell.z());
                chunk.setBlockState(
                        pos,
                        cell.hasWater() && y <= cell.waterY()
                                ? Blocks.WATER.defaultBlockState()
                                : Blocks.AIR.defaultBlockState(),
                        0);
                // Only placed water is queued for the chunk's post-processing step; the carved air
                // is not.
                if (cell.hasWater() && y <= cell.waterY()) {
                    chunk.markPosForPostProcessing(pos);
                }
            }
        }
        for (PopulationHydrology.Spring spring : springs) {
            PopulationHydrology.Position source = spring.source();
            pos.set(source.x(), source.y(), source.z());
            chunk.setBlockState(pos, Blocks.WATER.defaultBlockState(), 0);
            chunk.markPosForPostProcessing(pos);
        }
        // A lava cell is filled with lava or carved to air, and only the lava is queued for
        // post-processing.
        for (PopulationLavaDeposit.Cell cell : lavaCells) {
            pos.set(cell.x(), cell.y(), cell.z());
            chunk.setBlockState(
                    pos,
                    (cell.lava() ? Blocks.LAVA : Blocks.AIR).defaultBlockState(),
                    0);
            if (cell.lava()) {
                chunk.markPosForPostProcessing(pos);
            }
        }
        // Outlets are only queued for post-processing; their blocks are left as the terrain made
        // them.
        for (PopulationHydrology.Position outlet : outlets) {
            pos.set(outlet.x(), outlet.y(), outlet.z());
            chunk.markPosForPostProcessing(pos);
        }
        // The carving changed surface and floor blocks, so the worldgen heightmaps are rebuilt for
        // this chunk.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG,
                Heightmap.Types.OCEAN_FLOOR_WG));
    }

    /**
     * Returns true if the box that spans radius around base horizontally, and from base.y -
     * rootDepth to base.y + height vertically, overlaps or comes near any planned feature. For
     * example, radius 2, height 6 and rootDepth 3 at y 64 test x and z within ±2 and y 61 to 70.
     * The margins differ by feature: 2 around spring flows, 3 around spring sources, 8 around lava
     * flows, 3 around spills, and 2 around lava cells and supports. Water cells are tested
     * exactly.
     */
    public static boolean protects(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            BlockPos base,
            int radius,
            int height,
            int rootDepth
    ) {
        PopulationHydrology.Plan water = plan(generator, randomState);
        PopulationLavaDeposit.Plan lava = lavaPlan(generator, randomState);
        int low = base.getY() - rootDepth;
        int high = base.getY() + height;
        for (int x = base.getX() - radius; x <= base.getX() + radius; x++) {
            for (int z = base.getZ() - radius; z <= base.getZ() + radius; z++) {
                // Uses the same vertical span as the solidity check in apply, from two below the
                // sediment up to carveTop.
                for (PopulationHydrology.Cell cell : water.cellsAt(x, z)) {
                    if (low <= cell.carveTop()
                            && high >= cell.bedY() - cell.sedimentDepth() - 1) {
                        return true;
                    }
                }
            }
        }
        for (PopulationHydrology.Spring spring : water.springs()) {
            PopulationHydrology.FlowBounds bounds = spring.flowBounds();
            if (base.getX() + radius >= bounds.minX() - 2
                    && base.getX() - radius <= bounds.maxX() + 2
                    && base.getZ() + radius >= bounds.minZ() - 2
                    && base.getZ() - radius <= bounds.maxZ() + 2
                    && low <= bounds.maxY() + 2
                    && high >= bounds.minY() - 2) {
                return true;
            }
            PopulationHydrology.Position source = spring.source();
            if (Math.abs(base.getX() - source.x()) <= radius + 3
                    && Math.abs(base.getZ() - source.z()) <= radius + 3
                    && low <= source.y() + 3
                    && high >= source.y() - 3) {
                return true;
            }
        }
        for (PopulationHydrology.FlowBounds bounds : lava.flowBounds()) {
            if (base.getX() + radius >= bounds.minX() - 8
                    && base.getX() - radius <= bounds.maxX() + 8
                    && base.getZ() + radius >= bounds.minZ() - 8
                    && base.getZ() - radius <= bounds.maxZ() + 8
                    && low <= bounds.maxY() + 8
                    && high >= bounds.minY() - 8) {
                return true;
            }
        }
        for (PopulationHydrology.Spill spill : water.spills()) {
            PopulationHydrology.FlowBounds bounds = spill.flowBounds();
            if (base.getX() + radius >= bounds.minX() - 3
                    && base.getX() - radius <= bounds.maxX() + 3
                    && base.getZ() + radius >= bounds.minZ() - 3
                    && base.getZ() - radius <= bounds.maxZ() + 3
                    && low <= bounds.maxY() + 3
                    && high >= bounds.minY() - 3) {
                return true;
            }
        }
        for (PopulationLavaDeposit.Cell cell : lava.cells()) {
            if (Math.abs(base.getX() - cell.x()) <= radius + 2
                    && Math.abs(base.getZ() - cell.z()) <= radius + 2
                    && low <= cell.y() + 2
                    && high >= cell.y() - 2) {
                return true;
            }
        }
        for (PopulationLavaDeposit.Position support : lava.supports()) {
            if (Math.abs(base.getX() - support.x()) <= radius + 2
                    && Math.abs(base.getZ() - support.z()) <= radius + 2
                    && low <= support.y() + 2
                    && high >= support.y() - 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * A block counts as solid only if its collision shape is a full cube. The exception carries
     * the position and seed, so the mismatch can be reproduced.
     */
    private static void requireSolid(ChunkAccess chunk, BlockPos pos, long seed) {
        if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(chunk, pos)) {
            throw new IllegalStateException(
                    "Cavern hydrology differs from terrain at " + pos + " for seed " + seed);
        }
    }
}
