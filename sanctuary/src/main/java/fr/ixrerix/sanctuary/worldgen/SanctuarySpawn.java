/*
 * Tells whether the overworld uses one of this mod's noise settings and, if so, picks a shared
 * spawn on natural ground. initialize() scans outward in square rings on a 4-block grid and uses
 * the generator's base height to skip columns with no terrain before loading any chunk. It then
 * walks each column downward looking for a standable spot. The first spot whose 3x3 area is also
 * standable wins; otherwise it uses the first single standable spot, and if there is none it
 * throws rather than build a platform.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelData;

public final class SanctuarySpawn {
    /**
     * These twelve keys are the only settings usesSanctuaryGenerator accepts; a new settings key
     * has to be added there too.
     */
    public static final ResourceKey<NoiseGeneratorSettings> SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary"));
    public static final ResourceKey<NoiseGeneratorSettings> RAISED_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_384"));
    public static final ResourceKey<NoiseGeneratorSettings> HYDROLOGY_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_hydrology"));
    public static final ResourceKey<NoiseGeneratorSettings> NATURAL_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_natural"));
    public static final ResourceKey<NoiseGeneratorSettings> LAYERED_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_layered"));
    public static final ResourceKey<NoiseGeneratorSettings> WOODLAND_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_woodland"));
    public static final ResourceKey<NoiseGeneratorSettings> RIFT_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_rift"));
    public static final ResourceKey<NoiseGeneratorSettings> CAVERN_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("sanctuary_cavern"));
    public static final ResourceKey<NoiseGeneratorSettings> POPULATION_5_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("population_5"));
    public static final ResourceKey<NoiseGeneratorSettings> POPULATION_10_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("population_10"));
    public static final ResourceKey<NoiseGeneratorSettings> POPULATION_20_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("population_20"));
    public static final ResourceKey<NoiseGeneratorSettings> POPULATION_100_SETTINGS = ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("population_100"));

    private SanctuarySpawn() {}

    /**
     * True only for the overworld with a noise-based generator whose settings holder matches one
     * of the twelve keys.
     */
    public static boolean usesSanctuaryGenerator(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD &&
                level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator &&
                (generator.generatorSettings().is(SETTINGS) ||
                        generator.generatorSettings().is(RAISED_SETTINGS) ||
                        generator.generatorSettings().is(HYDROLOGY_SETTINGS) ||
                        generator.generatorSettings().is(NATURAL_SETTINGS) ||
                        generator.generatorSettings().is(LAYERED_SETTINGS) ||
                        generator.generatorSettings().is(WOODLAND_SETTINGS) ||
                        generator.generatorSettings().is(RIFT_SETTINGS) ||
                        generator.generatorSettings().is(CAVERN_SETTINGS) ||
                        generator.generatorSettings().is(POPULATION_5_SETTINGS) ||
                        generator.generatorSettings().is(POPULATION_10_SETTINGS) ||
                        generator.generatorSettings().is(POPULATION_20_SETTINGS) ||
                        generator.generatorSettings().is(POPULATION_100_SETTINGS));
    }

    public static void initialize(ServerLevel level) {
        if (!usesSanctuaryGenerator(level)) return;
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
        IslandCapacity capacity = IslandCapacity.forGenerator(generator);
        // Without an island capacity, the search radius defaults to 288 blocks.
        int terrainLimit = capacity == null ? 288 : capacity.terrainLimit();
        BlockPos fallback = null;
        // Each ring loops over its whole square, and the next line drops interior points, so only
        // the perimeter is tested. At radius 4 that leaves the 8 grid points where max(|x|, |z|)
        // is 4; radius 0 tests only the origin.
        for (int radius = 0; radius <= terrainLimit; radius += 4) for (int x = -radius; x <= radius; x += 4) for (int z = -radius; z <= radius; z += 4) {
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
            // Ring corners can lie past the circular limit: at limit 288 the corner (284, 284),
            // about 402 blocks out, is skipped.
            if (Math.hypot(x, z) >= terrainLimit) continue;
            // Base height comes from noise without loading the chunk, so columns whose surface is
            // at or below the generator's minimum are dropped cheaply.
            if (generator.getBaseHeight(x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, level.getChunkSource().randomState()) <= generator.getMinY()) continue;
            // Loads the chunk so the heightmap and block reads below see its terrain.
            level.getChunk(x >> 4, z >> 4);
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Walks down from the heightmap top to just above the level minimum, so a spot under
            // an overhang or in a cave can also qualify.
            for (int y = top; y > level.getMinY(); y--) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!isSafe(level, pos, 0)) continue;
                // The first single-column hit in the whole scan is kept as the fallback while the
                // search goes on for a 3x3 spot.
                if (fallback == null) fallback = pos;
                if (isSafe(level, pos, 1)) {
                    setSpawn(level, pos, "3x3 natural ground");
                    return;
                }
            }
        }
        if (fallback != null) {
            setSpawn(level, fallback, "single-column natural ground; no flat 3x3 area found");
            return;
        }
        // Reached only when no scanned column held a standable block; the spawn is left unchanged.
        throw new IllegalStateException("Sanctuary found no natural safe ground within " + terrainLimit
                + " blocks for seed " + level.getSeed() + "; no artificial platform was created");
    }

    private static void setSpawn(ServerLevel level, BlockPos pos, String area) {
        // Sets the overworld respawn point at pos with both angle values zero, then logs which
        // rule chose it.
        level.setRespawnData(LevelData.RespawnData.of(Level.OVERWORLD, pos, 0.0F, 0.0F));
        SanctuaryMod.LOGGER.info("Sanctuary shared spawn: {} ({}, seed {})", pos, area, level.getSeed());
    }

    /**
     * Tests every column in a square of side 2 * radius + 1 at the same y: the block below must be
     * grass, dirt-tagged or base overworld stone with a full collision cube, and the feet and head
     * blocks must hold no fluid and have an empty collision shape. Radius 0 checks one column and
     * radius 1 a 3x3 area; one failing column rejects the whole area.
     */
    private static boolean isSafe(ServerLevel level, BlockPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            BlockPos feet = pos.offset(dx, 0, dz);
            BlockState floor = level.getBlockState(feet.below());
            if (!(floor.is(Blocks.GRASS_BLOCK) || floor.is(BlockTags.DIRT) || floor.is(BlockTags.BASE_STONE_OVERWORLD)) ||
                    !floor.isCollisionShapeFullBlock(level, feet.below()) ||
                    !level.getFluidState(feet).isEmpty() ||
                    !level.getFluidState(feet.above()).isEmpty() ||
                    !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty() ||
                    !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) return false;
        }
        return true;
    }
}
