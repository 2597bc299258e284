/*
 * Builds water and lava plans once for each RandomState and carves them into chunks inside a fixed
 * square around the origin. plan and lavaPlan cache their results in weak maps keyed by the
 * RandomState, so chunks reuse one plan, and an entry can be dropped once its state is
 * unreachable. The lava plan is built from the water plan. apply first checks every planned
 * position against the generated terrain and throws on any mismatch. Only then does it write
 * sediment, water, air and lava, queue fluids for post-processing and re-prime the worldgen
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

public final class WoodlandHydrologyRuntime {

    /**
     * Water plans keyed by RandomState. The synchronized wrapper runs computeIfAbsent under one
     * lock, so two chunks generating at once build a plan only once.
     */
    private static final Map<RandomState, LayeredHydrology.Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lava plans, cached the same way as PLANS and keyed by the same RandomState.
     */
    private static final Map<RandomState, LayeredLavaDeposit.Plan> LAVA_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private WoodlandHydrologyRuntime() {}

    /**
     * True only when the generator's settings holder is the woodland settings key; plan throws and
     * apply returns early otherwise.
     */
    public static boolean enabled(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().is(SanctuarySpawn.WOODLAND_SETTINGS);
    }

    public static LayeredHydrology.Plan woodlandPlan(ServerLevel level) {
        // Casts without checking, so this only suits levels whose generator is a
        // NoiseBasedChunkGenerator.
        return plan((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(), level.getChunkSource().randomState());
    }

    public static LayeredHydrology.Plan plan(NoiseBasedChunkGenerator generator, RandomState random) {
        if (!enabled(generator)) {
            throw new IllegalArgumentException("Woodland hydrology is not enabled for this generator");
        }
        // Terrain is sampled uncached from the router's final density, so the plan sees the raw
        // noise terrain.
        return PLANS.computeIfAbsent(random, state -> {
            long start = System.nanoTime();
            DensityFunction density =
                    generator.generatorSettings().value().noiseRouter().finalDensity();
            LayeredHydrology.Plan result = LayeredHydrology.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(density, x, y, z));
            SanctuaryMod.LOGGER.info(
                    "Sanctuary woodland hydrology: seed {}, {} features, {} columns, {} springs, {} ms",
                    state.seed(),
                    result.features().size(),
                    result.cells().size(),
                    result.springs().size(),
                    (System.nanoTime() - start) / 1_000_000L);
            return result;
        });
    }

    public static LayeredLavaDeposit.Plan lavaPlan(ServerLevel level) {
        return lavaPlan(
                (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator(),
                level.getChunkSource().randomState());
    }

    public static LayeredLavaDeposit.Plan lavaPlan(
            NoiseBasedChunkGenerator generator,
            RandomState random) {
        // The water plan is fetched or built before LAVA_PLANS is touched, because
        // LayeredLavaDeposit.create takes it as input; this call also applies the enabled check.
        LayeredHydrology.Plan water = plan(generator, random);
        return LAVA_PLANS.computeIfAbsent(random, state -> {
            long start = System.nanoTime();
            DensityFunction density =
                    generator.generatorSettings().value().noiseRouter().finalDensity();
            LayeredLavaDeposit.Plan result = LayeredLavaDeposit.create(
                    state.seed(),
                    (x, y, z) -> state.sampleBlockValueUncached(density, x, y, z),
                    water);
            SanctuaryMod.LOGGER.info(
                    "Sanctuary starter lava: seed {}, {} sources, access {}, {} ms",
                    state.seed(),
                    result.lavaCells().size(),
                    result.access(),
                    (System.nanoTime() - start) / 1_000_000L);
            return result;
        });
    }

    public static void apply(NoiseBasedChunkGenerator generator, RandomState random, ChunkAccess chunk) {
        if (!enabled(generator)) {
            return;
        }
        ChunkPos chunkPos = chunk.getPos();
        long originX = chunkPos.x() * 16L;
        long originZ = chunkPos.z() * 16L;
        // Only chunks whose origin lies within 304 blocks of zero on both axes are edited. Chunk x
        // 19 has origin 304 and is processed; chunks 20 (320) and -20 (-320) are skipped.
        if (Math.abs(originX) > 304L || Math.abs(originZ) > 304L) {
            return;
        }

        LayeredHydrology.Plan plan = plan(generator, random);
        List<LayeredHydrology.Cell> cells = plan.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<LayeredHydrology.Spring> springs = plan.springsInChunk(chunkPos.x(), chunkPos.z());
        // Outlets are matched to this chunk independently of their spring's source. Because >> 4
        // floors, x -1 lands in chunk -1.
        List<LayeredHydrology.Position> outlets = plan.springs().stream()
                .map(LayeredHydrology.Spring::outlet)
                .filter(outlet -> outlet.x() >> 4 == chunkPos.x() && outlet.z() >> 4 == chunkPos.z())
                .toList();
        LayeredLavaDeposit.Plan lavaPlan = lavaPlan(generator, random);
        List<LayeredLavaDeposit.Cell> lavaCells = lavaPlan.cellsInChunk(chunkPos.x(), chunkPos.z());
        List<LayeredLavaDeposit.Position> lavaSupports = lavaPlan.supportsInChunk(chunkPos.x(), chunkPos.z());
        if (cells.isEmpty() && springs.isEmpty() && outlets.isEmpty()
                && lavaCells.isEmpty() && lavaSupports.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // Every check runs before any write, so a mismatch throws while the chunk is still
        // unchanged. The checked column runs from one block below the lowest sediment layer up to
        // the bed: bedY 62 with sedimentDepth 3 checks y 59 to 62.
        for (LayeredHydrology.Cell cell : cells) {
            for (int y = cell.bedY() - cell.sedimentDepth() - 1; y <= cell.bedY(); y++) {
                requireSolid(chunk, position.set(cell.x(), y, cell.z()), random.seed());
            }
        }
        for (LayeredHydrology.Spring spring : springs) {
            var source = spring.source();
            requireSolid(chunk, position.set(source.x(), source.y(), source.z()), random.seed());
        }
        // Lava supports must be solid and also not ignitable by lava.
        for (LayeredLavaDeposit.Position support : lavaSupports) {
            requireSolid(chunk, position.set(support.x(), support.y(), support.z()), random.seed());
            if (chunk.getBlockState(position).ignitedByLava()) {
                throw new IllegalStateException("Lava pocket requires nonflammable natural support at " + position);
            }
        }
        for (LayeredLavaDeposit.Cell cell : lavaCells) {
            requireSolid(chunk, position.set(cell.x(), cell.y(), cell.z()), random.seed());
        }

        for (LayeredHydrology.Cell cell : cells) {
            // Sediment fills sedimentDepth blocks downward, with depth 0 at the bed: bedY 62 and
            // depth 3 give y 62, 61 and 60.
            for (int depth = 0; depth < cell.sedimentDepth(); depth++) {
                position.set(cell.x(), cell.bedY() - depth, cell.z());
                var block = WoodlandMaterials.sedimentBlock(cell, random.seed(), depth);
                chunk.setBlockState(position, block, 0);
            }
            // The column is cleared up to the higher of waterY and carveTop. With bedY 62, waterY
            // 64 and carveTop 66, a wet cell gets water at 63 and 64 and air at 65 and 66, while a
            // dry cell gets air throughout.
            for (int y = cell.bedY() + 1; y <= Math.max(cell.waterY(), cell.carveTop()); y++) {
                position.set(cell.x(), y, cell.z());
                BlockState state = cell.hasWater() && y <= cell.waterY()
                        ? Blocks.WATER.defaultBlockState()
                        : Blocks.AIR.defaultBlockState();
                chunk.setBlockState(position, state, 0);
                // Placed water is queued for post-processing so the fluid is processed after
                // generation instead of staying static.
                if (cell.hasWater() && y <= cell.waterY()) {
                    chunk.markPosForPostProcessing(position);
                }
            }
        }
        for (LayeredHydrology.Spring spring : springs) {
            LayeredHydrology.Position source = spring.source();
            position.set(source.x(), source.y(), source.z());
            chunk.setBlockState(position, Blocks.WATER.defaultBlockState(), 0);
            chunk.markPosForPostProcessing(position);
        }
        for (LayeredLavaDeposit.Cell cell : lavaCells) {
            position.set(cell.x(), cell.y(), cell.z());
            // Each lava cell becomes lava or, when it holds none, air; only lava is queued.
            chunk.setBlockState(
                    position,
                    (cell.lava() ? Blocks.LAVA : Blocks.AIR).defaultBlockState(),
                    0);
            if (cell.lava()) {
                chunk.markPosForPostProcessing(position);
            }
        }
        // Outlets are only marked, not changed; WoodlandSpringOutlets later finds them through
        // these marks.
        for (LayeredHydrology.Position outlet : outlets) {
            position.set(outlet.x(), outlet.y(), outlet.z());
            chunk.markPosForPostProcessing(position);
        }
        // The edits change which blocks are topmost and which block fluids, so both worldgen
        // heightmaps are recomputed.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG,
                Heightmap.Types.OCEAN_FLOOR_WG));
    }

    /**
     * Requires a full-block collision shape, so air, fluids and partial blocks all fail; the seed
     * in the message identifies the world that diverged.
     */
    private static void requireSolid(ChunkAccess chunk, BlockPos position, long seed) {
        if (!chunk.getBlockState(position).isCollisionShapeFullBlock(chunk, position)) {
            throw new IllegalStateException(
                    "Woodland hydrology differs from terrain at " + position + " for seed " + seed);
        }
    }
}
