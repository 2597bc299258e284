package fr.ixrerix.sanctuary.worldgen;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.data.worldgen.features.VegetationFeatures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Dark oaks, jungle trees and bamboo in an island's dark and bamboo groves, with a moss, mycelium
 * or podzol floor, kept clear of the island's planned water and lava: the cavern and rift islands
 * grow the same groves, each from its own hydrology, biomes and seeds.
 */
abstract class IslandGrovesFeature implements Feature {
    /**
     * width is the side of the square trunk footprint and radius the half-width of the canopy
     * square from the fourth layer up. height is the top layer above the base that must be free.
     */
    private record Species(ResourceKey<Feature> key, int width, int radius, int height) { }

    /**
     * Dark oaks have a 2 by 2 trunk, so their footprint runs from base to base + (1, 0, 1).
     */
    private static final Species DARK_OAK = new Species(TreeFeatures.DARK_OAK, 2, 6, 12);
    private static final Species JUNGLE = new Species(TreeFeatures.JUNGLE_TREE_NO_VINE, 1, 5, 14);

    private final ResourceKey<Biome> darkGroveBiome;
    private final ResourceKey<Biome> bambooGroveBiome;
    /**
     * Added to every seed salt, so the cavern and rift islands draw different placements from the
     * same world seed.
     */
    private final int saltOffset;

    IslandGrovesFeature(ResourceKey<Biome> darkGroveBiome, ResourceKey<Biome> bambooGroveBiome, int saltOffset) {
        this.darkGroveBiome = darkGroveBiome;
        this.bambooGroveBiome = bambooGroveBiome;
        this.saltOffset = saltOffset;
    }

    abstract boolean enabled(NoiseBasedChunkGenerator generator);

    abstract PopulationHydrology.Plan water(NoiseBasedChunkGenerator generator, RandomState random);

    /**
     * A true result vetoes the spot. Every tree, bamboo and floor spot is tested with it before
     * anything is written.
     */
    abstract boolean protects(NoiseBasedChunkGenerator generator, RandomState random, BlockPos base, int radius, int height, int rootDepth);

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource ignored, BlockPos origin) {
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
                || !enabled(noise)) return false;
        // The arithmetic shift floors negative coordinates too, so x = -5 gives -16.
        int chunkX = (origin.getX() >> 4) << 4;
        // The widening to long below keeps Math.abs from overflowing on Integer.MIN_VALUE.
        int chunkZ = (origin.getZ() >> 4) << 4;
        // Chunks farther than 272 blocks from the origin on either axis get nothing.
        if (Math.abs((long) chunkX) > 272L || Math.abs((long) chunkZ) > 272L) return false;
        RandomState random = level.getLevel().getChunkSource().randomState();
        DensityFunction density = noise.generatorSettings().value().noiseRouter().finalDensity();
        // Reads the final density from the noise router rather than from the level, so these
        // checks follow the generated terrain shape.
        WoodlandGroveGeometry.Sampler sampler = (x, y, z) -> random.sampleBlockValueUncached(density, x, y, z);
        PopulationHydrology.Plan water = water(noise, random);
        boolean placed = false;
        // One cached surface per column of this chunk, indexed (x - chunkX) * 16 + (z - chunkZ).
        // MIN_VALUE means not yet computed, and both passes share the array.
        int[] surfaces = new int[16 * 16];
        Arrays.fill(surfaces, Integer.MIN_VALUE);
        // Two by two columns at local offsets 4 and 12, at most two groves per column.
        for (int ox = 4; ox < 16; ox += 8) {
            for (int oz = 4; oz < 16; oz += 8) {
                int x = chunkX + ox, z = chunkZ + oz;
                int top = localTop(level, sampler, water, chunkX, chunkZ, x, z, surfaces);
                int groves = 0;
                // The scan starts eight blocks under the local top and stops at y 40. base is the
                // block above the tested floor.
                for (int y = top - 8; y >= 40; y--) {
                    BlockPos base = new BlockPos(x, y + 1, z);
                    if (!ground(level.getBlockState(base.below())) || !level.getBlockState(base).isAir()) continue;
                    Holder<Biome> biome = level.getBiome(base);
                    boolean darkGrove = biome.is(darkGroveBiome);
                    boolean bambooGrove = biome.is(bambooGroveBiome);
                    if (!darkGrove && !bambooGrove) continue;
                    // Seeded from the world seed and position alone, so the same spot always makes
                    // the same choice.
                    long placementSeed = WoodlandGroveGeometry.seed(random.seed(), x, y, z, 31453 + saltOffset);
                    // A dark grove always attempts a dark oak; a bamboo grove tries a jungle tree 1
                    // time in 8, otherwise bamboo on 1 in 3 of the remaining seeds.
                    if (darkGrove) {
                        if (tree(level, noise, random, sampler, base, DARK_OAK, 31453 + saltOffset)) {
                            placed = true;
                            groves++;
                        }
                    } else if (Math.floorMod(placementSeed, 8) == 0) {
                        if (tree(level, noise, random, sampler, base, JUNGLE, 31531 + saltOffset)) {
                            placed = true;
                            groves++;
                        }
                    } else if (Math.floorMod(placementSeed, 3) == 0
                            && WoodlandGroveGeometry.naturalFootprint(sampler, x, y, z, 1)
                            && WoodlandGroveGeometry.treeRoom(sampler, x, y + 1, z, 1, 3, 16)
                            && !protects(noise, random, base, 4, 17, 4)
                            && actualRoom(level, base, 1, 3, 16)) {
                        // BAMBOO_NO_PODZOL does not lay its own podzol.
                        setBlock(level, base.below(), Blocks.PODZOL.defaultBlockState());
                        placed |= level.registryAccess().lookupOrThrow(Registries.FEATURE)
                                .getOrThrow(VegetationFeatures.BAMBOO_NO_PODZOL).value()
                                .place(level, generator, RandomSource.create(placementSeed), base);
                        groves++;
                    }
                    // This counts successful trees and every bamboo attempt, so failed tree checks
                    // do not use up the site.
                    if (groves >= 2) break;
                }
            }
        }
        for (int x = chunkX; x < chunkX + 16; x++) {
            for (int z = chunkZ; z < chunkZ + 16; z++) {
                int top = localTop(level, sampler, water, chunkX, chunkZ, x, z, surfaces);
                int floors = 0;
                // Floor dressing scans down to y 32 and stops after three soil blocks per column.
                for (int y = top - 8; y >= 32; y--) {
                    BlockPos soil = new BlockPos(x, y, z);
                    BlockPos base = soil.above();
                    // soil must be ground with air above it. The floor block itself is replaced,
                    // never the air above.
                    if (!ground(level.getBlockState(soil)) || !level.getBlockState(base).isAir()) continue;
                    Holder<Biome> biome = level.getBiome(base);
                    if ((!biome.is(darkGroveBiome) && !biome.is(bambooGroveBiome))
                            || !WoodlandGroveGeometry.naturalFootprint(sampler, x, y, z, 1)
                            || protects(noise, random, base, 1, 2, 4)) continue;
                    // 7 by 7 patches share one floor block: moss 1 in 20, else mycelium 1 in 3,
                    // else podzol.
                    long patch = WoodlandGroveGeometry.seed(random.seed(), Math.floorDiv(x, 7), 0, Math.floorDiv(z, 7), 31741 + saltOffset);
                    BlockState floor = Math.floorMod(patch, 20) == 0 ? Blocks.MOSS_BLOCK.defaultBlockState()
                            : Math.floorMod(patch, 3) == 0 ? Blocks.MYCELIUM.defaultBlockState()
                            : Blocks.PODZOL.defaultBlockState();
                    // The floor is set before the mushroom test, so canSurvive judges against the
                    // new soil.
                    setBlock(level, soil, floor);
                    long detail = WoodlandGroveGeometry.seed(random.seed(), x, y, z, 31758 + saltOffset);
                    // One spot in five gets a mushroom attempt; among those, an even seed picks
                    // brown and an odd one red.
                    if (Math.floorMod(detail, 5) == 0) {
                        BlockState mushroom = (Math.floorMod(detail, 2) == 0 ? Blocks.BROWN_MUSHROOM : Blocks.RED_MUSHROOM)
                                .defaultBlockState();
                        if (mushroom.canSurvive(level, base)) setBlock(level, base, mushroom);
                    }
                    placed = true;
                    // Only dressed floors count toward the limit of three; skipped positions do
                    // not.
                    if (++floors >= 3) break;
                }
            }
        }
        return placed;
    }

    /**
     * Returns false with the level untouched when any check fails.
     */
    private boolean tree(WorldGenLevel level, NoiseBasedChunkGenerator generator, RandomState random,
                         WoodlandGroveGeometry.Sampler sampler, BlockPos base, Species species, long salt) {
        // The plan check comes first; nothing is written until every check passes.
        if (protects(generator, random, base, species.radius() + 1, species.height(), 4)
                || !WoodlandGroveGeometry.naturalFootprint(sampler, base.getX(), base.getY() - 1, base.getZ(), species.width())
                || !actualRoom(level, base, species.width(), species.radius(), species.height())
                || !WoodlandGroveGeometry.treeRoom(sampler, base.getX(), base.getY(), base.getZ(),
                species.width(), species.radius(), species.height())) return false;
        // Every footprint block must be ground before any podzol is written, so a 2 by 2 trunk
        // never gets a partial floor.
        for (int ox = 0; ox < species.width(); ox++) {
            for (int oz = 0; oz < species.width(); oz++) {
                if (!ground(level.getBlockState(base.offset(ox, -1, oz)))) return false;
            }
        }
        for (int ox = 0; ox < species.width(); ox++) {
            for (int oz = 0; oz < species.width(); oz++) {
                setBlock(level, base.offset(ox, -1, oz), Blocks.PODZOL.defaultBlockState());
            }
        }
        // The tree seed mixes in the base and the species salt, so a given spot and world seed
        // always grow the same tree.
        return level.registryAccess().lookupOrThrow(Registries.FEATURE).getOrThrow(species.key()).value()
                .place(level, generator, RandomSource.create(
                        WoodlandGroveGeometry.seed(random.seed(), base.getX(), base.getY(), base.getZ(), salt)), base);
    }

    /** Any fluid, or any block other than air, leaves or vegetation, refuses the spot. */
    private static boolean actualRoom(WorldGenLevel level, BlockPos base, int width, int radius, int height) {
        for (int y = 0; y <= height; y++) {
            // The lowest three layers check only the trunk footprint and higher layers the full
            // canopy square. For a dark oak this is 0 to 1 below layer 3 and -6 to 6 from it up.
            int min = y < 3 ? 0 : -radius, max = y < 3 ? width - 1 : radius;
            for (int x = min; x <= max; x++) {
                for (int z = min; z <= max; z++) {
                    BlockState state = level.getBlockState(base.offset(x, y, z));
                    if (!state.getFluidState().isEmpty()) return false;
                    if (!state.isAir() && !state.is(BlockTags.LEAVES)
                            && !(state.getBlock() instanceof VegetationBlock)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Only these exact block types count as ground; a spot on any other floor is skipped.
     */
    private static boolean ground(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE) || state.is(Blocks.TUFF);
    }

    private static int localTop(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler, PopulationHydrology.Plan water,
                                int chunkX, int chunkZ, int x, int z, int[] surfaces) {
        // Same indexing as surfaces in place(); x and z must lie in this chunk.
        int index = (x - chunkX) * 16 + z - chunkZ;
        if (surfaces[index] != Integer.MIN_VALUE) return surfaces[index];
        // WORLD_SURFACE_WG gives the first free y, so one is subtracted to reach the top block.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        // Surfaces under carved water are still found from the carve top of the planned cell.
        PopulationHydrology.Cell cell = water.cellAt(x, z);
        if (cell != null) top = Math.max(top, cell.carveTop());
        // The sampler decides the stored surface; top only bounds where its search begins.
        surfaces[index] = WoodlandGroveGeometry.highestSurfaceBelow(sampler, x, z, top);
        return surfaces[index];
    }
}
