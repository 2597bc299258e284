/*
 * Builds, caches and writes the rift's planned water and starter lava into generated chunks, and
 * tells whether a region comes near them. Plans are computed once per RandomState from the
 * generator's final density and kept in weak maps, and the lava plan is built from the cached
 * water plan. During chunk generation, apply first checks that every planned position is still
 * solid terrain and throws on any mismatch. Only after that does it carve, fill and mark fluids
 * for later updates. protects tests a box against the same plans using fixed margins.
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
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * Applies and protects the deterministic rift hydrology and starter lava.
 */
public final class RiftHydrologyRuntime {
    /**
     * Water plans are keyed by RandomState. The weak keys let an entry go once its RandomState is
     * no longer referenced. The synchronized wrapper makes computeIfAbsent hold the map's lock, so
     * a plan is built at most once per state while other callers wait.
     */
    private static final Map<RandomState, PopulationHydrology.Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lava plans use the same key and lifetime but have their own lock.
     */
    private static final Map<RandomState, PopulationLavaDeposit.Plan> LAVA_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RiftHydrologyRuntime() {
    }

    /**
     * True only when the generator's settings holder is the rift settings key. For any other
     * generator, plan and lavaPlan throw and apply does nothing.
     */
    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().is(SanctuarySpawn.RIFT_SETTINGS);
    }

    /**
     * This casts the level's generator, so it throws ClassCastException for a level whose
     * generator is not noise-based.
     */
    public static PopulationHydrology.Plan riftPlan(ServerLevel level) {
        return plan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    public static PopulationHydrology.Plan plan(
            NoiseBasedChunkGenerator generator,
            RandomState randomState
    ) {
        if (!enabled(generator)) {
            throw new IllegalArgumentException("Rift hydrology is not enabled for this generator");
        }
        // The builder samples the final density one block at a time with sampleBlockValueUncached,
        // so planning needs no generated chunk.
        return PLANS.computeIfAbsent(randomState, state -> {
            long started = System.nanoTime();
            DensityFunction finalDensity = generator.generatorSettings()
                    .value().noiseRouter().finalDensity();
            PopulationHydrology.Plan plan = PopulationHydrology.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(finalDensity, x, y, z)
            );
            SanctuaryMod.LOGGER.info(
                    "Sanctuary rift hydrology: seed {}, {} features, {} columns, {} springs, {} ms",
                    state.seed(),
                    plan.features().size(),
                    plan.cells().size(),
                    plan.springs().size(),
                    (System.nanoTime() - started) / 1_000_000L
            );
            // Logs one entry per catchment with its kind, water level, water cell count, path
            // length and bounds.
            SanctuaryMod.LOGGER.info(
                    "Sanctuary rift catchments: {}",
                    plan.features().stream()
                            .map(feature -> feature.kind() + " Y" + feature.waterY()
                                    + " water=" + feature.waterCells()
                                    + " path=" + feature.path().size()
                                    + " " + feature.bounds())
                            .toList()
            );
            return plan;
        });
    }

    public static PopulationLavaDeposit.Plan lavaPlan(ServerLevel level) {
        return lavaPlan(
                (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState()
        );
    }

    public static PopulationLavaDeposit.Plan lavaPlan(
            NoiseBasedChunkGenerator generator,
            RandomState randomState
    ) {
        // The water plan is fetched before the lava map's lock is taken. The lava plan is
        // therefore built from the cached water plan, and the water build never runs under that
        // lock.
        PopulationHydrology.Plan water = plan(generator, randomState);
        return LAVA_PLANS.computeIfAbsent(randomState, state -> {
            long started = System.nanoTime();
            DensityFunction finalDensity = generator.generatorSettings()
                    .value().noiseRouter().finalDensity();
            PopulationLavaDeposit.Plan lava = PopulationLavaDeposit.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(finalDensity, x, y, z),
                    water,
                    // The falls come from this world's own search, in the shape the pocket plan keeps.
                    (seed, sampler, hydrology, pocket) -> RiftLavaFlows.create(seed, sampler, hydrology, pocket).stream()
                            .map(fall -> new PopulationLavaFlows.Fall(fall.id(), fall.source(), fall.outlet(), fall.flowPath(),
                                    fall.flowBounds(), fall.supports()))
                            .toList()
            );
            SanctuaryMod.LOGGER.info(
                    "Sanctuary starter lava: seed {}, {} sources, access {}, {} ms",
                    state.seed(),
                    lava.lavaCells().size(),
                    lava.access(),
                    (System.nanoTime() - started) / 1_000_000L
            );
            return lava;
        });
    }

    public static void apply(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        if (!enabled(generator)) {
            return;
        }

        ChunkPos chunkPos = chunk.getPos();
        // Only chunks whose west and north block edges lie within 304 blocks of the origin are
        // touched. Chunk 19 gives 304 and is kept, chunk 20 gives 320 and is skipped, and chunk
        // -19 also gives 304, so chunks -19 to 19 are processed. The multiply is done in long so
        // large chunk coordinates cannot overflow.
        if (Math.abs(chunkPos.x() * 16L) > 304L
                || Math.abs(chunkPos.z() * 16L) > 304L) {
            return;
        }

        PopulationHydrology.Plan plan = plan(generator, randomState);
        List<PopulationHydrology.Cell> cells = plan.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<PopulationHydrology.Spring> springs = plan.springsInChunk(chunkPos.x(), chunkPos.z());
        // Spring outlets are only marked for post-processing, never written. Shifting right by 4
        // floors, so block x -1 falls in chunk -1, not 0.
        ArrayList<PopulationHydrology.Position> postProcessed = new ArrayList<>(plan.springs().stream()
                .map(PopulationHydrology.Spring::outlet)
                .filter(outlet -> outlet.x() >> 4 == chunkPos.x()
                        && outlet.z() >> 4 == chunkPos.z())
                .toList());
        // Lava fall outlets in this chunk are converted to the water position type so that one
        // loop can mark both kinds.
        PopulationLavaDeposit.Plan lava = lavaPlan(generator, randomState);
        for (PopulationLavaFlows.Fall fall : lava.falls()) {
            PopulationLavaDeposit.Position outlet = fall.outlet();
            if (outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z()) {
                postProcessed.add(new PopulationHydrology.Position(
                        outlet.x(), outlet.y(), outlet.z()));
            }
        }
        List<PopulationLavaDeposit.Cell> lavaCells = lava.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<PopulationLavaDeposit.Position> lavaSupports = lava.supportsInChunk(
                chunkPos.x(), chunkPos.z());
        // Chunks the plans do not touch are skipped before any block is read.
        if (cells.isEmpty() && springs.isEmpty() && postProcessed.isEmpty()
                && lavaCells.isEmpty() && lavaSupports.isEmpty()) {
            return;
        }

        // Every check runs before any write, so a mismatch between plan and terrain throws while
        // the chunk is still unchanged. For a water cell with bedY 60 and sedimentDepth 2, y 57 to
        // 60 must be full solid blocks: 59 and 60 become sediment, and 57 and 58 stay as natural
        // floor beneath it.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (PopulationHydrology.Cell cell : cells) {
            for (int y = cell.bedY() - cell.sedimentDepth() - 1; y <= cell.bedY(); y++) {
                requireSolid(chunk, pos.set(cell.x(), y, cell.z()), randomState.seed());
            }
        }
        for (PopulationHydrology.Spring spring : springs) {
            PopulationHydrology.Position source = spring.source();
            requireSolid(chunk, pos.set(source.x(), source.y(), source.z()),
                    randomState.seed());
        }
        for (PopulationLavaDeposit.Position support : lavaSupports) {
            requireSolid(chunk, pos.set(support.x(), support.y(), support.z()), randomState.seed());
            // Supports must also be blocks that lava cannot ignite, so a flammable block throws
            // here even when it is solid.
            if (chunk.getBlockState(pos).ignitedByLava()) {
                throw new IllegalStateException(
                        "Lava pocket requires nonflammable natural support at " + pos);
            }
        }
        for (PopulationLavaDeposit.Cell cell : lavaCells) {
            requireSolid(chunk, pos.set(cell.x(), cell.y(), cell.z()), randomState.seed());
        }

        // Sediment replaces the top sedimentDepth blocks of the bed, working down from bedY. The
        // block used can vary with the cell, the seed and the depth.
        for (PopulationHydrology.Cell cell : cells) {
            for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
                pos.set(cell.x(), cell.bedY() - depth, cell.z());
                BlockState sediment = RiftMaterials.sedimentBlock(
                        cell, randomState.seed(), depth);
                chunk.setBlockState(pos, sediment, 0);
            }
            // Above the bed, the column is filled up to the higher of waterY and carveTop. With
            // bedY 60, waterY 63 and carveTop 66, y 61 to 63 become water and y 64 to 66 become
            // air. A cell without water is carved to air all the way up.
            for (int y = cell.bedY() + 1; y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
                pos.set(cell.x(), y, cell.z());
                BlockState state = cell.hasWater() && y <= cell.waterY()
                        ? Blocks.WATER.defaultBlockState()
                        : Blocks.AIR.defaultBlockState();
                chunk.setBlockState(pos, state, 0);
                // Only water blocks are marked, so each one gets a fluid update when the chunk is
                // post-processed.
                if (cell.hasWater() && y <= cell.waterY()) {
                    chunk.markPosForPostProcessing(pos);
                }
            }
        }
        // Each spring source, already checked to be solid, is replaced with a water block.
        for (PopulationHydrology.Spring spring : springs) {
            PopulationHydrology.Position source = spring.source();
            pos.set(source.x(), source.y(), source.z());
            chunk.setBlockState(pos, Blocks.WATER.defaultBlockState(), 0);
            chunk.markPosForPostProcessing(pos);
        }
        // Each lava cell becomes lava or air, and only the lava cells are marked.
        for (PopulationLavaDeposit.Cell cell : lavaCells) {
            pos.set(cell.x(), cell.y(), cell.z());
            chunk.setBlockState(pos, (cell.lava() ? Blocks.LAVA : Blocks.AIR)
                    .defaultBlockState(), 0);
            if (cell.lava()) {
                chunk.markPosForPostProcessing(pos);
            }
        }
        for (PopulationHydrology.Position position : postProcessed) {
            pos.set(position.x(), position.y(), position.z());
            chunk.markPosForPostProcessing(pos);
        }
        // The generation heightmaps are recomputed because the carving and filling can change the
        // top block of the affected columns.
        Heightmap.primeHeightmaps(
                chunk,
                EnumSet.of(
                        Heightmap.Types.WORLD_SURFACE_WG,
                        Heightmap.Types.OCEAN_FLOOR_WG
                )
        );
    }

    /**
     * Returns true when a box comes near any planned water or lava. The box spans radius around
     * base horizontally and runs from rootDepth below base to height above it. Both plans are
     * built if needed, so this throws for a generator without rift settings. The margin depends on
     * the feature: 0 for water cells, 2 for spring flow bounds, 3 around spring sources, 8 for
     * lava flow bounds, and 2 for lava cells and supports.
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
        int minY = base.getY() - rootDepth;
        int maxY = base.getY() + height;
        for (int x = base.getX() - radius; x <= base.getX() + radius; x++) {
            for (int z = base.getZ() - radius; z <= base.getZ() + radius; z++) {
                // Each column in the square is looked up, which is (2·radius+1)² lookups. A cell
                // matches when the box's vertical range overlaps the span from one block below its
                // sediment up to carveTop.
                PopulationHydrology.Cell cell = water.cellAt(x, z);
                if (cell != null
                        && minY <= cell.carveTop()
                        && maxY >= cell.bedY() - cell.sedimentDepth() - 1) {
                    return true;
                }
            }
        }
        for (PopulationHydrology.Spring spring : water.springs()) {
            PopulationHydrology.FlowBounds flow = spring.flowBounds();
            // The box is tested against the flow bounds grown by 2 on every side. With radius 2,
            // base x 101 reaches 103, which meets minX 105 minus 2; base x 100 reaches only 102
            // and does not.
            if (base.getX() + radius >= flow.minX() - 2
                    && base.getX() - radius <= flow.maxX() + 2
                    && base.getZ() + radius >= flow.minZ() - 2
                    && base.getZ() - radius <= flow.maxZ() + 2
                    && minY <= flow.maxY() + 2
                    && maxY >= flow.minY() - 2) {
                return true;
            }
            PopulationHydrology.Position source = spring.source();
            if (Math.abs(base.getX() - source.x()) <= radius + 3
                    && Math.abs(base.getZ() - source.z()) <= radius + 3
                    && minY <= source.y() + 3
                    && maxY >= source.y() - 3) {
                return true;
            }
        }
        for (PopulationHydrology.FlowBounds flow : lava.flowBounds()) {
            if (base.getX() + radius >= flow.minX() - 8
                    && base.getX() - radius <= flow.maxX() + 8
                    && base.getZ() + radius >= flow.minZ() - 8
                    && base.getZ() - radius <= flow.maxZ() + 8
                    && minY <= flow.maxY() + 8
                    && maxY >= flow.minY() - 8) {
                return true;
            }
        }
        for (PopulationLavaDeposit.Cell cell : lava.cells()) {
            if (Math.abs(base.getX() - cell.x()) <= radius + 2
                    && Math.abs(base.getZ() - cell.z()) <= radius + 2
                    && minY <= cell.y() + 2
                    && maxY >= cell.y() - 2) {
                return true;
            }
        }
        for (PopulationLavaDeposit.Position support : lava.supports()) {
            if (Math.abs(base.getX() - support.x()) <= radius + 2
                    && Math.abs(base.getZ() - support.z()) <= radius + 2
                    && minY <= support.y() + 2
                    && maxY >= support.y() - 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * A position passes only when its block's collision shape is a full block, so air, fluids and
     * partial blocks fail. The error message includes the seed.
     */
    private static void requireSolid(ChunkAccess chunk, BlockPos pos, long seed) {
        if (!chunk.getBlockState(pos).isCollisionShapeFullBlock(chunk, pos)) {
            throw new IllegalStateException("Rift hydrology differs from terrain at " + pos
                    + " for seed " + seed);
        }
    }

}
