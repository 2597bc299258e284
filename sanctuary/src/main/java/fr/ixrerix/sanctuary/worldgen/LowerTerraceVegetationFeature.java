/*
 * Scatters moss and small plants on lower terrace ledges in chunks near the world origin when the
 * layered hydrology settings are active. The layered water and lava plans, the final terrain
 * density and a climate sampler are built once per call and shared by every column of the chunk.
 * Columns near lava or planned water are ruled out first. Each remaining column is then scanned
 * from the top down, first to find its surface and then to find up to four qualifying ledges
 * beneath it.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class LowerTerraceVegetationFeature implements Feature {
    /**
     * The unit codec carries no configuration, so every placement of this feature behaves the same
     * way.
     */
    public static final MapCodec<LowerTerraceVegetationFeature> CODEC =
            MapCodec.unit(LowerTerraceVegetationFeature::new);

    public MapCodec<LowerTerraceVegetationFeature> codec() {
        return CODEC;
    }

    /**
     * Returns false without touching the world unless the generator is noise-based with layered
     * hydrology enabled and the chunk's minimum corner lies within 288 blocks of the origin on
     * both axes. Otherwise it returns true only if at least one moss block or plant was set.
     */
    @Override
    public boolean place(
            WorldGenLevel level,
            ChunkGenerator generator,
            RandomSource random,
            BlockPos origin) {
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)
                || !LayeredHydrologyRuntime.enabled(noiseGenerator)) {
            return false;
        }
        // Clearing the low four bits floors to the chunk's minimum corner, including for
        // negatives: x = -5 gives -5 >> 4 = -1, then -16.
        int chunkMinX = origin.getX() >> 4 << 4;
        int chunkMinZ = origin.getZ() >> 4 << 4;
        // The check uses the chunk's minimum corner, so a chunk starting at 288 is still decorated
        // while one starting at 304 is not. The long cast keeps Math.abs from overflowing on
        // Integer.MIN_VALUE.
        if (Math.abs((long) chunkMinX) > 288 || Math.abs((long) chunkMinZ) > 288) {
            return false;
        }

        RandomState randomState = level.getLevel().getChunkSource().randomState();
        LayeredHydrology.Plan water = LayeredHydrologyRuntime.plan(
                noiseGenerator, randomState);
        LayeredLavaDeposit.Plan lava = LayeredHydrologyRuntime.lavaPlan(
                noiseGenerator, randomState);
        DensityFunction density = noiseGenerator.generatorSettings().value()
                .noiseRouter()
                .finalDensity();
        // Samples the final density uncached at exact block positions; this sampler drives both
        // the surface test and the terrace test.
        LowerTerraceEcology.Sampler terrain = (x, y, z) ->
                randomState.sampleBlockValueUncached(density, x, y, z);
        Climate.Sampler climate = randomState.createClimateSampler(
                SamplerContext.EMPTY_UNCACHED);
        // Columns around lava cells and their supports stay untouched.
        Set<Long> reserved = new HashSet<>();
        for (LayeredLavaDeposit.Cell source : lava.cells()) {
            protectColumn(reserved, source.x(), source.z());
        }
        for (LayeredLavaDeposit.Position support : lava.supports()) {
            protectColumn(reserved, support.x(), support.z());
        }

        boolean placed = false;
        BlockPos.MutableBlockPos ground = new BlockPos.MutableBlockPos();
        for (int x = chunkMinX; x < chunkMinX + 16; x++) {
            for (int z = chunkMinZ; z < chunkMinZ + 16; z++) {
                // Reserved lava areas, any water cell in the 3x3 neighbourhood, and the widened
                // flow bounds of every spring all disqualify the whole column.
                if (blockedColumn(water, reserved, x, z)) {
                    continue;
                }
                // Humidity is read at an offset position with y fixed at 0, so one value applies
                // to the whole column; columns drier than -0.3 get nothing.
                float humidity = climate.humidity().sampleValue(
                        x + 317,
                        0,
                        z - 191);
                if (humidity < -0.3F) {
                    continue;
                }

                // A surfaceY of -1 means the surface has not been found yet. The candidates
                // counter caps the number of ledges handled in this column.
                int surfaceY = -1;
                int candidates = 0;
                // The scan covers y from 319 down to 32 inclusive; anything below 32 is never
                // decorated.
                for (int y = 319; y >= 32;
                        y--) {
                    ground.set(x, y, z);
                    BlockState state = level.getBlockState(ground);
                    if (!replaceableGround(state)) {
                        continue;
                    }
                    // The first replaceable block from the top whose terrain density is positive
                    // becomes the surface. It is only recorded and is never decorated itself.
                    if (surfaceY < 0) {
                        if (terrain.sample(x, y, z) > 0.0F) {
                            surfaceY = y;
                        }
                        continue;
                    }
                    // Only ledges at least 8 blocks below the surface qualify: with surfaceY 120,
                    // candidates start at y = 112.
                    if (y > surfaceY - 8) {
                        continue;
                    }

                    BlockPos plant = ground.above();
                    // A ledge needs two air blocks above it for the plant and must pass the lower
                    // terrace test relative to the surface.
                    if (!level.getBlockState(plant).isAir()
                            || !level.getBlockState(plant.above()).isAir()
                            || !LowerTerraceEcology.isLowerTerrace(
                            terrain, x, y, z, surfaceY)) {
                        continue;
                    }
                    // The ground block and the two blocks beneath it must all be full collision
                    // cubes, so thin or undercut ledges are skipped.
                    if (!state.isCollisionShapeFullBlock(level, ground)
                            || !level.getBlockState(ground.below())
                            .isCollisionShapeFullBlock(
                                    level, ground.below())
                            || !level.getBlockState(ground.below(2))
                            .isCollisionShapeFullBlock(
                                    level, ground.below(2))) {
                        continue;
                    }

                    Holder<Biome> biome = level.getBiome(plant);
                    // Rocky terraces are skipped entirely and do not count toward the four-ledge
                    // cap.
                    if (biome.is(LayeredIslandBiomeSource.ROCKY_TERRACES)) {
                        continue;
                    }

                    boolean mossy = biome.is(LayeredIslandBiomeSource.MOSSY_TERRACES);
                    // Mossy terraces always turn to moss, and elsewhere any ground except grass
                    // becomes moss, so grass blocks outside mossy terraces are kept as they are.
                    if (mossy || !state.is(Blocks.GRASS_BLOCK)) {
                        setBlock(level, ground, Blocks.MOSS_BLOCK.defaultBlockState());
                        placed = true;
                    }
                    // Two values out of five (0 and 1) pick a plant, giving a 40% chance per
                    // ledge; a plant that cannot survive on the ledge is simply not placed.
                    if (random.nextInt(5) < 2) {
                        BlockState plantState = plant(mossy, random.nextInt(10));
                        if (plantState.canSurvive(level, plant)) {
                            setBlock(level, plant, plantState);
                            placed = true;
                        }
                    }
                    // Every ledge that reaches this point counts, even if nothing was placed on
                    // it, so the scan stops after the fourth.
                    candidates++;
                    if (candidates >= 4) {
                        break;
                    }
                }
            }
        }
        // Ledges that only counted toward the cap but changed nothing leave this false.
        return placed;
    }

    /**
     * Maps a value in 0..9 to a plant. Mossy ground gives flowering azalea for 0, azalea for 1,
     * fern for 2 or 3 and moss carpet for 4 to 9. Other ground gives one of five flowers or a bush
     * for 0 to 4 and short grass for 5 to 9.
     */
    private static BlockState plant(boolean mossy, int value) {
        if (mossy) {
            if (value == 0) {
                return Blocks.FLOWERING_AZALEA.defaultBlockState();
            }
            if (value == 1) {
                return Blocks.AZALEA.defaultBlockState();
            }
            if (value == 2 || value == 3) {
                return Blocks.FERN.defaultBlockState();
            }
            return Blocks.MOSS_CARPET.defaultBlockState();
        }
        if (value == 0) {
            return Blocks.OXEYE_DAISY.defaultBlockState();
        }
        if (value == 1) {
            return Blocks.CORNFLOWER.defaultBlockState();
        }
        if (value == 2) {
            return Blocks.AZURE_BLUET.defaultBlockState();
        }
        if (value == 3) {
            return Blocks.DANDELION.defaultBlockState();
        }
        if (value == 4) {
            return Blocks.BUSH.defaultBlockState();
        }
        return Blocks.SHORT_GRASS.defaultBlockState();
    }

    /**
     * Only natural stone varieties, dirt variants, grass and moss count as ground; any other block
     * is skipped during the column scan.
     */
    private static boolean replaceableGround(BlockState state) {
        return state.is(Blocks.STONE)
                || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.MOSS_BLOCK);
    }

    /**
     * Checks from cheapest to most expensive: a set lookup first, then nine water-cell lookups,
     * then a linear pass over all springs.
     */
    private static boolean blockedColumn(
            LayeredHydrology.Plan water,
            Set<Long> reserved,
            int x,
            int z) {
        if (reserved.contains(key(x, z))) {
            return true;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (water.cellAt(x + dx, z + dz) != null) {
                    return true;
                }
            }
        }
        for (LayeredHydrology.Spring spring : water.springs()) {
            if (inside(spring.flowBounds(), x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The spring's flow bounds are widened by 2 on each side, and the test is inclusive, so a
     * bounds minX of 10 blocks x = 8.
     */
    private static boolean inside(
            LayeredHydrology.FlowBounds bounds,
            int x,
            int z) {
        return x >= bounds.minX() - 2
                && x <= bounds.maxX() + 2
                && z >= bounds.minZ() - 2
                && z <= bounds.maxZ() + 2;
    }

    /**
     * Adds a 5x5 block of column keys centred on the given column, giving 25 keys per call.
     * Overlapping areas simply collapse in the set.
     */
    private static void protectColumn(Set<Long> reserved, int x, int z) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                reserved.add(key(x + dx, z + dz));
            }
        }
    }

    // Packs a column's x and z into a single long.
    private static long key(int x, int z) {
        // Masking z to 32 bits stops a negative z from sign-extending over the x half: (1, -1)
        // packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
