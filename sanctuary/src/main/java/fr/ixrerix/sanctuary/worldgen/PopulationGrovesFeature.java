/*
 * Grows woodland features on noise-based worlds where PopulationHydrologyRuntime is enabled. One
 * world-wide remarkable tree is planned once per RandomState and cached; each chunk then places it
 * if it holds its base, grows dark oak, jungle trees and bamboo in the grove biomes, adds huge
 * mushrooms in dark groves, and finally recolours grove floors with moss, podzol or mycelium.
 * Every site passes the Protection volume test, density checks from WoodlandGroveGeometry sampled
 * straight from the final density function, and checks of the real blocks. A per-chunk array of
 * column surface heights is filled on demand and shared by all passes.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.data.worldgen.features.VegetationFeatures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Holds no instance state; the only shared state is the static REMARKABLE cache, which place reads
 * through remarkablePlan.
 */
public final class PopulationGrovesFeature implements Feature {

    /**
     * A unit codec: the feature takes no configuration, so decoding always yields a new empty
     * instance.
     */
    public static final MapCodec<PopulationGrovesFeature> CODEC = MapCodec.unit(PopulationGrovesFeature::new);
    // One remarkable tree plan per world noise state, computed lazily.
    private static final Map<RandomState, Optional<RemarkableTree>> REMARKABLE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * featureId is the identifier string of a Species key; place matches it back against SPECIES
     * to grow the tree.
     */
    public record RemarkableTree(BlockPos base, String featureId, int radius, int height) {
        public RemarkableTree {
            // Cached plans outlive the call, so a mutable position passed in is turned into an
            // immutable one.
            base = base.immutable();
        }
    }

    /**
     * width is the side of the square trunk footprint extending toward +x and +z from the base;
     * radius and height bound the crown clearance checked before placement.
     */
    private record Species(ResourceKey<Feature> key, int width, int radius, int height) {
    }

    /**
     * rank is a seeded value, so sorting by it gives a world-specific order of the sites.
     */
    private record Candidate(int x, int z, long rank) {
    }

    /**
     * Bound to PopulationHydrologyRuntime.protects for one generator and state; true means the
     * volume overlaps protected space and the site is refused.
     */
    @FunctionalInterface
    private interface Protection {
        boolean intersects(BlockPos base, int radius, int height, int rootDepth);
    }

    private static final Species CHERRY = new Species(TreeFeatures.CHERRY, 1, 9, 15);
    /**
     * CHERRY fills four of the nine slots, so four of the nine possible seed residues pick a
     * cherry as the remarkable tree.
     */
    private static final Species[] SPECIES = {
            CHERRY, CHERRY, CHERRY, CHERRY,
            new Species(TreeFeatures.SPRUCE, 1, 5, 15),
            new Species(TreeFeatures.JUNGLE_TREE_NO_VINE, 1, 5, 14),
            new Species(TreeFeatures.ACACIA, 1, 7, 14),
            new Species(TreeFeatures.MANGROVE, 1, 10, 20),
            new Species(TreeFeatures.PALE_OAK_BONEMEAL, 2, 6, 12)
    };

    public MapCodec<PopulationGrovesFeature> codec() {
        return CODEC;
    }

    /**
     * Non-noise generators never get a remarkable tree.
     */
    public static Optional<RemarkableTree> remarkablePlan(ServerLevel level) {
        if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise)
            return remarkablePlan(noise, level.getChunkSource().randomState());
        return Optional.empty();
    }
    public static Optional<RemarkableTree> remarkablePlan(NoiseBasedChunkGenerator noise, RandomState state) {
        // Checked before the cache, so a disabled generator returns empty without storing
        // anything.
        if (!PopulationHydrologyRuntime.enabled(noise)) return Optional.empty();
        return REMARKABLE.computeIfAbsent(state, ignored -> {
            DensityFunction density = noise.generatorSettings().value()
                    .noiseRouter().finalDensity();
            // Samples the final density directly, so the plan can be computed before any chunk
            // around the origin is generated.
            WoodlandGroveGeometry.Sampler sampler = (blockX, y, blockZ) ->
                    state.sampleBlockValueUncached(density, blockX, y, blockZ);
            Protection protection = (base, radius, height, rootDepth) ->
                    PopulationHydrologyRuntime.protects(noise, state, base, radius, height, rootDepth);
            // The species depends only on the world seed (origin and salt 28_910 are fixed), so
            // one kind of remarkable tree is chosen per world.
            Species species = SPECIES[Math.floorMod(
                    WoodlandGroveGeometry.seed(state.seed(), 0, 0, 0, 28_910L),
                    SPECIES.length)];
            ArrayList<Candidate> candidates = new ArrayList<>();
            // Sites lie on a 16-block grid from -152 to 152 (20 values per axis) kept within 168
            // blocks of the origin; (152, 0) stays, while (152, 152) at about 215 is dropped.
            for (int x = -152; x <= 152; x += 16)
                for (int z = -152; z <= 152; z += 16)
                    if (Math.hypot(x, z) <= 168)
                        candidates.add(new Candidate(x, z,
                                WoodlandGroveGeometry.seed(state.seed(), x, 0, z, 29_103L)));
            // x and z break ties in rank, making the order total and the chosen site reproducible.
            candidates.sort(Comparator.comparingLong(Candidate::rank)
                    .thenComparingInt(Candidate::x)
                    .thenComparingInt(Candidate::z));
            for (Candidate candidate : candidates) {
                // The tree stands one block above the highest density surface of the column.
                int bed = WoodlandGroveGeometry.highestSurface(
                        sampler, candidate.x(), candidate.z());
                if (!WoodlandGroveGeometry.naturalFootprint(
                        sampler, candidate.x(), bed, candidate.z(), species.width()))
                    continue;
                BlockPos base = new BlockPos(candidate.x(), bed + 1, candidate.z());
                // The protection radius is one wider than the crown, and the root depth comes from
                // the species.
                if (blocked(protection, base, species.radius() + 1, species.height(), rootDepth(species))
                        || !WoodlandGroveGeometry.treeRoom(sampler, base.getX(), base.getY(), base.getZ(),
                        species.width(), species.radius(), species.height()))
                    continue;
                return Optional.of(new RemarkableTree(
                        base, species.key().identifier().toString(),
                        species.radius(), species.height()));
            }
            // Reached when every site fails; this empty result is cached as well.
            return Optional.empty();
        });
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generatorValue, RandomSource random, BlockPos origin) {
        // Returning false means nothing was changed in this chunk.
        if (!(generatorValue instanceof NoiseBasedChunkGenerator generator)
                || !PopulationHydrologyRuntime.enabled(generator)) return false;
        // Aligns to the chunk corner; the arithmetic shift rounds toward negative infinity, so
        // origin x = -5 gives -16, not 0.
        int minX = (origin.getX() >> 4) * 16;
        int minZ = (origin.getZ() >> 4) * 16;
        // The capacity check takes chunk coordinates, hence the second shift.
        if (!PopulationHydrologyRuntime.capacity(generator)
                .areaExists(minX >> 4, minZ >> 4)) return false;
        RandomState state = level.getLevel().getChunkSource().randomState();
        DensityFunction density = generator.generatorSettings().value()
                .noiseRouter().finalDensity();
        WoodlandGroveGeometry.Sampler sampler = (blockX, y, blockZ) ->
                state.sampleBlockValueUncached(density, blockX, y, blockZ);
        Protection protection = (base, radius, height, rootDepth) ->
                PopulationHydrologyRuntime.protects(generator, state, base, radius, height, rootDepth);
        boolean changed = false;
        // Column surface cache for localTop; Integer.MIN_VALUE marks a column not yet computed.
        int[] heights = new int[16 * 16];
        Arrays.fill(heights, Integer.MIN_VALUE);
        Optional<RemarkableTree> remarkable = remarkablePlan(generator, state);
        if (remarkable.isPresent()) {
            RemarkableTree tree = remarkable.get();
            BlockPos base = tree.base();
            // Only the chunk that contains the planned base grows the remarkable tree; tree()
            // repeats the room checks against real blocks, so it can still fail here.
            if (base.getX() >> 4 == minX >> 4 && base.getZ() >> 4 == minZ >> 4)
                for (Species species : SPECIES)
                    if (species.key().identifier().toString().equals(tree.featureId())) {
                        changed |= tree(level, generator, sampler, state.seed(),
                                base, species, protection, 29_243L);
                        break;
                    }
        }

        // In about one chunk in four the huge mushrooms go first and claim space before the grove
        // trees; otherwise they fill what the trees leave.
        boolean mushroomsFirst = Math.floorMod(
                WoodlandGroveGeometry.seed(state.seed(), minX, 0, minZ, 34_051L), 4) == 0;
        if (mushroomsFirst)
            changed |= mushroomTrees(
                    level, generator, sampler, state.seed(), protection, minX, minZ, heights);

        // Four sites per chunk, at local offsets 4 and 12 on each axis.
        for (int x = minX + 4; x < minX + 16; x += 8)
            for (int z = minZ + 4; z < minZ + 16; z += 8) {
                int placed = 0;
                // Scans downward from eight below the cached surface to y 40, so a column can hold
                // trees on lower floors too; placed caps it at two.
                for (int bed = localTop(
                        level, sampler, protection, minX, minZ, x, z, heights) - 8;
                     bed >= 40; bed--) {
                    BlockPos base = new BlockPos(x, bed + 1, z);
                    if (!ground(level, base.below()) || !level.getBlockState(base).isAir())
                        continue;
                    var biome = level.getBiome(base);
                    boolean dark = biome.is(PopulationIslandBiomeSource.DARK_GROVE);
                    boolean bamboo = biome.is(PopulationIslandBiomeSource.BAMBOO_GROVE);
                    if (!dark && !bamboo) continue;
                    long placementSeed = WoodlandGroveGeometry.seed(
                            state.seed(), x, bed, z, 29_453L);
                    // Dark groves always try a dark oak with a 2x2 trunk; the placement salt
                    // doubles as the feature's random salt.
                    if (dark) {
                        if (tree(level, generator, sampler, state.seed(),
                                base, new Species(TreeFeatures.DARK_OAK, 2, 6, 12),
                                protection, 29_453L)) {
                            changed = true;
                            placed++;
                        }
                    } else if (Math.floorMod(placementSeed, 8) == 0) {
                        if (tree(level, generator, sampler, state.seed(),
                                base, new Species(TreeFeatures.JUNGLE_TREE_NO_VINE, 1, 5, 14),
                                protection, 29_531L)) {
                            changed = true;
                            placed++;
                        }
                    } else if (Math.floorMod(placementSeed, 3) == 0
                            && WoodlandGroveGeometry.naturalFootprint(
                            sampler, x, bed, z, 1)
                            && WoodlandGroveGeometry.treeRoom(
                            sampler, x, bed + 1, z, 1, 3, 16)
                            && !blocked(protection, base, 4, 17)
                            && actualRoom(level, base, 1, 3, 16)) {
                        // Podzol is laid by hand because the bamboo feature used is the variant
                        // without podzol.
                        setBlock(level, base.below(), Blocks.PODZOL.defaultBlockState());
                        changed |= level.registryAccess()
                                .lookupOrThrow(Registries.FEATURE)
                                .getOrThrow(VegetationFeatures.BAMBOO_NO_PODZOL)
                                .value().place(level, generator,
                                        RandomSource.create(placementSeed), base);
                        placed++;
                    }
                    // Stops this column after two placements so lower floors are not all filled.
                    if (placed >= 2) break;
                }
            }

        if (!mushroomsFirst) changed |= mushroomTrees(
                level, generator, sampler, state.seed(), protection, minX, minZ, heights);
        // Floor pass over all 256 columns of the chunk, after every tree and mushroom.
        for (int x = minX; x < minX + 16; x++)
            for (int z = minZ; z < minZ + 16; z++) {
                int floors = 0;
                // Per-column value: mod 100 picks roughly one column in a hundred for a small
                // mushroom, and bit 8 onward picks its colour.
                long detail = WoodlandGroveGeometry.seed(state.seed(), x, 0, z, 33_854L);
                boolean smallMushroomPlaced = false;
                for (int bed = localTop(
                        level, sampler, protection, minX, minZ, x, z, heights) - 8;
                     bed >= 32; bed--) {
                    BlockPos floor = new BlockPos(x, bed, z);
                    BlockPos plant = floor.above();
                    if (!ground(level, floor) || !level.getBlockState(plant).isAir()) continue;
                    var biome = level.getBiome(plant);
                    if ((biome.is(PopulationIslandBiomeSource.DARK_GROVE)
                            || biome.is(PopulationIslandBiomeSource.BAMBOO_GROVE))
                            && WoodlandGroveGeometry.naturalFootprint(
                            sampler, x, bed, z, 1)
                            && !blocked(protection, plant, 1, 2)) {
                        // floorDiv groups columns into 7x7-block patches that share one soil; it
                        // also keeps negatives right, so x = -1 lands in patch -1, not 0.
                        long patch = WoodlandGroveGeometry.seed(
                                state.seed(), Math.floorDiv(x, 7), 0, Math.floorDiv(z, 7), 29_741L);
                        // Residues 0-1 give moss, 2-3 podzol and 4 mycelium, a 2:2:1 mix.
                        int soilKind = Math.floorMod(patch, 5);
                        BlockState soil = (soilKind < 2 ? Blocks.MOSS_BLOCK
                                : soilKind < 4 ? Blocks.PODZOL : Blocks.MYCELIUM)
                                .defaultBlockState();
                        setBlock(level, floor, soil);
                        // The mushroom condition depends only on the column, so lower floors keep
                        // trying until one floor lets it survive; the flag stops a second one.
                        if (!smallMushroomPlaced && Math.floorMod(detail, 100) == 0) {
                            BlockState mushroom = (Math.floorMod(detail >>> 8, 2) == 0
                                    ? Blocks.BROWN_MUSHROOM : Blocks.RED_MUSHROOM)
                                    .defaultBlockState();
                            if (mushroom.canSurvive(level, plant)) {
                                setBlock(level, plant, mushroom);
                                smallMushroomPlaced = true;
                            }
                        }
                        changed = true;
                        // At most three floors per column are recoloured.
                        if (++floors >= 3) break;
                    }
                }
            }
        return changed;
    }

    /**
     * Makes one to three attempts at chunk-seeded columns; each scans down from eight below the
     * surface to y 32 and stops at the first dark grove floor that passes mushroomRoom, whether or
     * not the mushroom then places.
     */
    private boolean mushroomTrees(WorldGenLevel level, ChunkGenerator generator,
                                  WoodlandGroveGeometry.Sampler sampler,
                                  long seed, Protection protection,
                                  int minX, int minZ, int[] heights) {
        boolean changed = false;
        RandomSource mushroomSites = RandomSource.create(
                WoodlandGroveGeometry.seed(seed, minX, 0, minZ, 34_049L));
        // nextInt(3) yields 0..2, giving one to three attempts.
        int mushroomAttempts = 1 + mushroomSites.nextInt(3);
        for (int attempt = 0; attempt < mushroomAttempts; attempt++) {
            // nextInt(10) keeps sites at local offsets 3 to 12, never on the chunk's outer three
            // rows.
            int x = minX + 3 + mushroomSites.nextInt(10);
            int z = minZ + 3 + mushroomSites.nextInt(10);
            int highest = localTop(level, sampler, protection, minX, minZ, x, z, heights);
            for (int bed = highest - 8; bed >= 32; bed--) {
                BlockPos base = new BlockPos(x, bed + 1, z);
                if (!ground(level, base.below()) || !level.getBlockState(base).isAir()
                        || !level.getBiome(base).is(
                        PopulationIslandBiomeSource.DARK_GROVE)) continue;
                // Adding the attempt index to the salt keeps two attempts at the same column from
                // drawing the same seed.
                long mushroomSeed = WoodlandGroveGeometry.seed(
                        seed, x, bed, z, 34_050L + attempt);
                ResourceKey<Feature> key = Math.floorMod(mushroomSeed, 2) == 0
                        ? TreeFeatures.HUGE_BROWN_MUSHROOM : TreeFeatures.HUGE_RED_MUSHROOM;
                Feature feature = level.registryAccess()
                        .lookupOrThrow(Registries.FEATURE).getOrThrow(key).value();
                // A registry entry that is not a huge mushroom abandons this attempt.
                if (!(feature instanceof AbstractHugeMushroomFeature mushroom)) break;
                // Height and radius come from the feature itself, so the room check uses its own
                // dimensions.
                int height = mushroom.getTreeHeight(RandomSource.create(mushroomSeed));
                int radius = mushroom.foliageRadius();
                if (mushroomRoom(level, sampler, protection, base, radius, height)) {
                    // Kept so a failed placement leaves the floor as it was.
                    BlockState originalFloor = level.getBlockState(base.below());
                    setBlock(level, base.below(), (Math.floorMod(mushroomSeed, 5) == 0
                            ? Blocks.MYCELIUM : Blocks.PODZOL).defaultBlockState());
                    boolean placed = mushroom.place(
                            level, generator, RandomSource.create(mushroomSeed), base);
                    if (!placed) setBlock(level, base.below(), originalFloor);
                    changed |= placed;
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Checks protection with one block of margin, the density footprint, real blocks, then density
     * room, then that every footprint floor block is ground; only then is the footprint turned to
     * podzol and the feature placed with a seed from the base and salt. Returns the feature's own
     * result.
     */
    private boolean tree(WorldGenLevel level, ChunkGenerator generator,
                         WoodlandGroveGeometry.Sampler sampler,
                         long seed, BlockPos base, Species species,
                         Protection protection, long salt) {
        if (blocked(protection, base, species.radius() + 1, species.height(), rootDepth(species))
                || !WoodlandGroveGeometry.naturalFootprint(sampler, base.getX(),
                base.getY() - 1, base.getZ(), species.width())
                || !actualRoom(level, base, species.width(), species.radius(), species.height())
                || !WoodlandGroveGeometry.treeRoom(sampler, base.getX(), base.getY(), base.getZ(),
                species.width(), species.radius(), species.height())) return false;
        // For width 2 this checks (0,0), (1,0), (0,1) and (1,1) one block below the base.
        for (int dx = 0; dx < species.width(); dx++)
            for (int dz = 0; dz < species.width(); dz++)
                if (!ground(level, base.offset(dx, -1, dz))) return false;
        for (int dx = 0; dx < species.width(); dx++)
            for (int dz = 0; dz < species.width(); dz++)
                setBlock(level, base.offset(dx, -1, dz), Blocks.PODZOL.defaultBlockState());
        return level.registryAccess().lookupOrThrow(Registries.FEATURE)
                .getOrThrow(species.key()).value()
                .place(level, generator,
                        RandomSource.create(WoodlandGroveGeometry.seed(
                                seed, base.getX(), base.getY(), base.getZ(), salt)), base);
    }

    /**
     * The lowest three layers check only the trunk footprint; higher layers check a square of side
     * 2·radius+1 centred on the base. For width 2, radius 6, height 12, layers 0-2 test 4 blocks
     * each and layers 3-12 test 169.
     */
    private static boolean actualRoom(WorldGenLevel level, BlockPos base,
                                      int width, int radius, int height) {
        for (int y = 0; y <= height; y++) {
            int from = y < 3 ? 0 : -radius;
            int to = y < 3 ? width - 1 : radius;
            for (int dx = from; dx <= to; dx++)
                for (int dz = from; dz <= to; dz++) {
                    BlockState current = level.getBlockState(base.offset(dx, y, dz));
                    // Any fluid fails, even in leaves; otherwise only air, leaves or vegetation
                    // may be in the way.
                    if (!current.getFluidState().isEmpty()
                            || !(current.isAir() || current.is(BlockTags.LEAVES)
                            || current.getBlock() instanceof VegetationBlock)) return false;
                }
        }
        return true;
    }

    private static boolean ground(WorldGenLevel level, BlockPos floor) {
        BlockState state = level.getBlockState(floor);
        // Deepslate counts as ground only where the biome above is a grove biome.
        if (state.is(Blocks.DEEPSLATE)) {
            Holder<Biome> biome =
                    level.getBiome(floor.above());
            return biome.is(PopulationIslandBiomeSource.DARK_GROVE)
                    || biome.is(PopulationIslandBiomeSource.BAMBOO_GROVE);
        }
        return state.is(Blocks.STONE) || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)
                || state.is(Blocks.MYCELIUM) || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE) || state.is(Blocks.ANDESITE)
                || state.is(Blocks.TUFF) || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.PACKED_MUD);
    }

    private static int localTop(WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
                                Protection protection, int minX, int minZ,
                                int x, int z, int[] heights) {
        // Requires x and z inside the chunk, giving 0..255; x = minX + 4, z = minZ + 12 maps to
        // 76.
        int index = (x - minX) * 16 + z - minZ;
        if (heights[index] != Integer.MIN_VALUE) return heights[index];
        int ceiling = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        // If the full column from the world bottom touches protected space, the heightmap is
        // ignored and the search starts from the world top.
        if (protection.intersects(new BlockPos(x, level.getMinY(), z),
                0, level.getHeight() - 1, 0))
            ceiling = level.getMaxY();
        // The assignment stores the surface in the cache and returns it.
        return heights[index] = WoodlandGroveGeometry.highestSurfaceBelow(
                sampler, x, z, ceiling);
    }

    private static boolean mushroomRoom(WorldGenLevel level,
                                        WoodlandGroveGeometry.Sampler sampler,
                                        Protection protection, BlockPos base,
                                        int radius, int height) {
        // Uses a fixed root depth of 4 and one extra block of width and height over the cap.
        if (blocked(protection, base, radius + 1, height + 1, 4)
                || !WoodlandGroveGeometry.naturalFootprint(
                sampler, base.getX(), base.getY() - 1, base.getZ(), 1)) return false;
        // The three blocks below the base must all have full collision shapes.
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos floor = base.below(depth);
            if (!level.getBlockState(floor).isCollisionShapeFullBlock(level, floor))
                return false;
        }
        for (int y = 0; y <= height + 1; y++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos p = base.offset(dx, y, dz);
                    BlockState current = level.getBlockState(p);
                    // A positive density is treated as solid terrain; unlike actualRoom,
                    // vegetation here blocks the site.
                    if (sampler.sample(p.getX(), p.getY(), p.getZ()) > 0.0D
                            || !current.getFluidState().isEmpty()
                            || !(current.isAir()
                            || current.is(BlockTags.LEAVES)))
                        return false;
                }
        // Requires solid density somewhere above the cap, so huge mushrooms only grow under a
        // roof; an open-sky column returns false.
        for (int y = base.getY() + height + 2; y <= level.getMaxY(); y++)
            if (sampler.sample(base.getX(), y, base.getZ()) > 0.0D) return true;
        return false;
    }

    private static int rootDepth(Species species) {
        // Mangrove gets a 16-block root depth in the protection check; every other species gets 4.
        return species.key().equals(TreeFeatures.MANGROVE) ? 16 : 4;
    }

    private static boolean blocked(Protection protection, BlockPos base,
                                   int radius, int height) {
        // Short form with the default root depth of 4.
        return blocked(protection, base, radius, height, 4);
    }

    private static boolean blocked(Protection protection, BlockPos base, int radius,
                                   int height, int rootDepth) {
        return protection.intersects(base, radius, height, rootDepth);
    }
}
