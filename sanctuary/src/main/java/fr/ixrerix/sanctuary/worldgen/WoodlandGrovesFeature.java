/*
 * Generates tree groves and forest floors on the woodland island near the world origin, and does
 * so only for noise-based generators where WoodlandHydrologyRuntime is enabled. Once per
 * RandomState it chooses a single remarkable tree site by ranking seeded candidate columns, and it
 * caches that choice so place and the public remarkablePlan overloads return the same answer. For
 * each chunk within 272 blocks of the origin, place then plants the remarkable tree if its base
 * lies in that chunk, scatters dark oak, jungle trees and bamboo in the two grove biomes, and
 * repaints grove ground with mushrooms. Each placement is tested against the water and lava plans,
 * the density sampler and the live blocks before any block is written, and each random choice uses
 * WoodlandGroveGeometry.seed with its own salt.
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
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class WoodlandGrovesFeature implements Feature {
    public static final MapCodec<WoodlandGrovesFeature> CODEC = MapCodec.unit(WoodlandGrovesFeature::new);
    /**
     * Holds one cached plan per RandomState, so the candidate search runs once per world state.
     * Weak keys let an entry go once its RandomState is no longer referenced, and the synchronized
     * wrapper serialises access when chunks generate on several threads.
     */
    private static final Map<RandomState, Optional<RemarkableTree>> REMARKABLE
            = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Describes the chosen tree: where its trunk stands, the feature id as a string, and the
     * clearance used to pick it. The compact constructor stores an immutable copy of base, so a
     * mutable position passed in cannot later move the plan.
     */
    public record RemarkableTree(BlockPos base, String featureId, int radius, int height) {
        public RemarkableTree {
            base = base.immutable();
        }
    }

    /**
     * width is the side of the square trunk footprint (2 for the pale oak's 2x2 trunk). radius and
     * height bound the canopy box used by room and blocking checks.
     */
    private record Species(ResourceKey<Feature> key, int width, int radius, int height) { }
    private record Candidate(int x, int z, long rank) { }

    private static final Species CHERRY
            = new Species(TreeFeatures.CHERRY, 1, 9, 15);
    /**
     * CHERRY is listed four times, which gives it 4 of the 9 slots in the floorMod pick, so cherry
     * is chosen about 44% of the time against about 11% for each other species.
     */
    private static final Species[] SPECIES = {
            CHERRY, CHERRY, CHERRY, CHERRY,
            new Species(TreeFeatures.SPRUCE, 1, 5, 15),
            new Species(TreeFeatures.JUNGLE_TREE_NO_VINE, 1, 5, 14),
            new Species(TreeFeatures.ACACIA, 1, 7, 14),
            new Species(TreeFeatures.MANGROVE, 1, 10, 20),
            new Species(TreeFeatures.PALE_OAK_BONEMEAL, 2, 6, 12)
    };

    public MapCodec<WoodlandGrovesFeature> codec() {
        return CODEC;
    }

    public static Optional<RemarkableTree> remarkablePlan(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator
                ? remarkablePlan(generator, level.getChunkSource().randomState())
                : Optional.empty();
    }

    public static Optional<RemarkableTree> remarkablePlan(
            NoiseBasedChunkGenerator generator, RandomState random
    ) {
        // Leaves the cache untouched when the island feature is disabled, so toggling never stores
        // a stale empty plan.
        if (!WoodlandHydrologyRuntime.enabled(generator)) return Optional.empty();
        return REMARKABLE.computeIfAbsent(random, ignored -> {
            DensityFunction density = generator.generatorSettings().value().noiseRouter().finalDensity();
            WoodlandGroveGeometry.Sampler sampler = (x,y,z)
                    -> random.sampleBlockValueUncached(density, x,y,z);
            LayeredHydrology.Plan water
                    = WoodlandHydrologyRuntime.plan(generator, random);
            LayeredLavaDeposit.Plan lava
                    = WoodlandHydrologyRuntime.lavaPlan(generator, random);
            // Chooses the species from the world seed alone (salt 28910), so every candidate is
            // tested with the same species.
            Species species = SPECIES[Math.floorMod(
                    WoodlandGroveGeometry.seed(random.seed(), 0, 0, 0, 28910), SPECIES.length)];
            ArrayList<Candidate> candidates = new ArrayList<>();
            // Lays a 16-block grid from -152 to 152 on each axis (20 by 20 points) and keeps only
            // the points within 168 blocks of the origin, which makes a rough disc of sites.
            for (int x = -152; x <= 152; x += 16) {
                for (int z = -152; z <= 152; z += 16) {
                    if (Math.hypot(x, z) <= 168.0) {
                        candidates.add(new Candidate(x, z,
                                WoodlandGroveGeometry.seed(random.seed(), x, 0, z, 29103)));
                    }
                }
            }
            // The seeded rank gives a shuffled but repeatable order. Ties on rank fall back to x
            // and then z, so the order never depends on how the list was built.
            candidates.sort(Comparator.comparingLong(Candidate::rank)
                    .thenComparingInt(Candidate::x).thenComparingInt(Candidate::z));
            for (Candidate candidate : candidates) {
                // The sampler reads final density directly, which means the site is judged on the
                // terrain shape before any chunk exists, not on placed blocks.
                int bed = WoodlandGroveGeometry.highestSurface(
                        sampler, candidate.x(), candidate.z());
                if (!WoodlandGroveGeometry.naturalFootprint(
                        sampler, candidate.x(), bed, candidate.z(), species.width())) continue;
                BlockPos base = new BlockPos(candidate.x(), bed + 1, candidate.z());
                // Uses radius + 1 and the species root depth (16 for mangrove), matching the
                // checks in tree, so a site accepted here is not refused later for water or lava.
                if (!blocked(water, lava, base, species.radius() + 1,
                        species.height(), rootDepth(species))
                        && WoodlandGroveGeometry.treeRoom(sampler, base.getX(), base.getY(),
                        base.getZ(), species.width(), species.radius(), species.height())) {
                    return Optional.of(new RemarkableTree(base,
                            species.key().identifier().toString(),
                            species.radius(), species.height()));
                }
            }
            // An empty result is cached as well, so a world with no suitable site never repeats
            // the search.
            return Optional.empty();
        });
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator,
                         RandomSource ignored, BlockPos origin) {
        if (!(generator instanceof NoiseBasedChunkGenerator noise)
                || !WoodlandHydrologyRuntime.enabled(noise)) return false;
        // Shifting right and then left by 4 floors to the chunk's minimum corner, negatives
        // included: x = -5 gives -16, not 0.
        int chunkX = (origin.getX() >> 4) << 4;
        int chunkZ = (origin.getZ() >> 4) << 4;
        // Widening to long before abs keeps the bound check correct even at Integer.MIN_VALUE,
        // where int abs would stay negative.
        if (Math.abs((long) chunkX) > 272L
                || Math.abs((long) chunkZ) > 272L) return false;
        RandomState random = level.getLevel().getChunkSource().randomState();
        DensityFunction density = noise.generatorSettings().value().noiseRouter().finalDensity();
        WoodlandGroveGeometry.Sampler sampler = (x,y,z)
                -> random.sampleBlockValueUncached(density, x,y,z);
        LayeredHydrology.Plan water = WoodlandHydrologyRuntime.plan(noise, random);
        LayeredLavaDeposit.Plan lava = WoodlandHydrologyRuntime.lavaPlan(noise, random);
        boolean placed = false;
        // Per-chunk cache of the scanned surface height for each of the 256 columns. MIN_VALUE
        // marks a column not yet computed, and localTop fills it on first use.
        int[] surfaces = new int[16 * 16];
        Arrays.fill(surfaces, Integer.MIN_VALUE);
        Optional<RemarkableTree> remarkable = remarkablePlan(noise, random);
        if (remarkable.isPresent()) {
            RemarkableTree tree = remarkable.get();
            BlockPos base = tree.base();
            // Compares chunk coordinates so the remarkable tree is attempted only from the one
            // chunk that contains its base and is never placed twice.
            if (base.getX() >> 4 == chunkX >> 4 && base.getZ() >> 4 == chunkZ >> 4) {
                // Finds the species again by matching the stored feature id string. If no entry
                // matches, nothing is placed.
                for (Species species : SPECIES) {
                    if (species.key().identifier().toString().equals(tree.featureId())) {
                        placed |= tree(level, generator, sampler, random.seed(),
                                base, species, water, lava, 29243);
                        break;
                    }
                }
            }
        }
        // Tests four columns per chunk, at local offsets 4 and 12 on each axis.
        for (int ox = 4; ox < 16; ox += 8) {
            for (int oz = 4; oz < 16; oz += 8) {
                int x = chunkX + ox, z = chunkZ + oz;
                int top = localTop(level, sampler, water,
                        chunkX, chunkZ, x, z, surfaces);
                int groves = 0;
                // Scans downward from 8 blocks below the local top to y 40, so trees can also land
                // on floors lower down, not just the top surface. The limit of two groves per
                // column keeps stacked floors from filling up.
                for (int y = top - 8; y >= 40; y--) {
                    BlockPos base = new BlockPos(x, y + 1, z);
                    if (!ground(level.getBlockState(base.below()))
                            || !level.getBlockState(base).isAir()) continue;
                    Holder<Biome> biome = level.getBiome(base);
                    boolean darkGrove = biome.is(WoodlandIslandBiomeSource.DARK_GROVE);
                    boolean bambooGrove = biome.is(WoodlandIslandBiomeSource.BAMBOO_GROVE);
                    if (!darkGrove && !bambooGrove) continue;
                    // One seed per block position drives both the jungle-tree and bamboo choices
                    // in the bamboo grove.
                    long placementSeed = WoodlandGroveGeometry.seed(
                            random.seed(), x, y, z, 29453);
                    // In the dark grove, a dark oak is attempted at every open ground block found.
                    // Whether it counts depends only on tree succeeding.
                    if (darkGrove) {
                        if (tree(level, generator, sampler, random.seed(), base,
                                new Species(TreeFeatures.DARK_OAK, 2, 6, 12), water, lava, 29453)) {
                            placed = true;
                            groves++;
                        }
                    } else if (Math.floorMod(placementSeed, 8) == 0) {
                        if (tree(level, generator, sampler, random.seed(), base,
                                new Species(TreeFeatures.JUNGLE_TREE_NO_VINE, 1, 5, 14),
                                water, lava, 29531)) {
                            placed = true;
                            groves++;
                        }
                    } else if (Math.floorMod(placementSeed, 3) == 0
                            && WoodlandGroveGeometry.naturalFootprint(sampler, x, y, z, 1)
                            && WoodlandGroveGeometry.treeRoom(
                            sampler, x, y + 1, z, 1, 3, 16)
                            && !blocked(water, lava, base, 4, 17)
                            && actualRoom(level, base, 1, 3, 16)) {
                        // Lays podzol before a feature variant that adds none of its own. Note
                        // that the grove count rises here even if that feature's place returns
                        // false.
                        setBlock(level, base.below(),
                                Blocks.PODZOL.defaultBlockState());
                        placed |= level.registryAccess()
                                .lookupOrThrow(Registries.FEATURE)
                                .getOrThrow(VegetationFeatures.BAMBOO_NO_PODZOL)
                                .value()
                                .place(level, generator,
                                        RandomSource.create(placementSeed), base);
                        groves++;
                    }
                    if (groves >= 2) break;
                }
            }
        }
        // The floor pass visits all 256 columns and reuses the surface heights the grove pass has
        // already cached.
        for (int x = chunkX; x < chunkX + 16; x++) {
            for (int z = chunkZ; z < chunkZ + 16; z++) {
                int top = localTop(level, sampler, water, chunkX, chunkZ, x, z, surfaces);
                int floors = 0;
                // Repaints at most three ground blocks per column, going down to y 32, and only
                // where air lies above, the biome is a grove and the block is at least one away
                // from water and lava.
                for (int y = top - 8; y >= 32; y--) {
                    BlockPos soil = new BlockPos(x, y, z);
                    BlockPos base = soil.above();
                    if (!ground(level.getBlockState(soil))
                            || !level.getBlockState(base).isAir()) continue;
                    Holder<Biome> biome = level.getBiome(base);
                    if ((!biome.is(WoodlandIslandBiomeSource.DARK_GROVE)
                            && !biome.is(WoodlandIslandBiomeSource.BAMBOO_GROVE))
                            || !WoodlandGroveGeometry.naturalFootprint(
                            sampler, x, y, z, 1)
                            || blocked(water, lava, base, 1, 2)) continue;
                    // floorDiv by 7 groups columns into 7x7 patches that share one seed, so the
                    // floor material comes in blotches rather than per block.
                    long patch = WoodlandGroveGeometry.seed(random.seed(),
                            Math.floorDiv(x, 7), 0, Math.floorDiv(z, 7), 29741);
                    // Within a patch, a seed at 0 mod 20 gives moss. Otherwise 0 mod 3 gives
                    // mycelium, and anything else gives podzol. For example 40 gives moss, 9 gives
                    // mycelium and 7 gives podzol.
                    BlockState floor = Math.floorMod(patch, 20) == 0
                            ? Blocks.MOSS_BLOCK.defaultBlockState()
                            : Math.floorMod(patch, 3) == 0
                            ? Blocks.MYCELIUM.defaultBlockState()
                            : Blocks.PODZOL.defaultBlockState();
                    setBlock(level, soil, floor);
                    long detail = WoodlandGroveGeometry.seed(random.seed(), x, y, z, 29758);
                    // One block in five gets a mushroom. Among those, an even seed picks brown, so
                    // 10 gives brown and 15 gives red.
                    if (Math.floorMod(detail, 5) == 0) {
                        BlockState mushroom = (Math.floorMod(detail, 2) == 0
                                ? Blocks.BROWN_MUSHROOM : Blocks.RED_MUSHROOM)
                                .defaultBlockState();
                        if (mushroom.canSurvive(level, base)) {
                            setBlock(level, base, mushroom);
                        }
                    }
                    // Counts as placed even when no mushroom could survive, because the floor
                    // block itself was changed.
                    placed = true;
                    if (++floors >= 3) break;
                }
            }
        }
        return placed;
    }

    /**
     * Plants one tree, or nothing at all. Every check runs before any block is written, so a
     * rejected site leaves no stray podzol behind.
     */
    private boolean tree(WorldGenLevel level, ChunkGenerator generator,
                         WoodlandGroveGeometry.Sampler sampler, long seed, BlockPos base,
                         Species species, LayeredHydrology.Plan water,
                         LayeredLavaDeposit.Plan lava, long salt) {
        // The blocking box reaches one block past the canopy radius. naturalFootprint checks the
        // block layer below the trunk, and the live-block and density room checks must both pass.
        if (blocked(water, lava, base, species.radius() + 1, species.height(),
                rootDepth(species))
                || !WoodlandGroveGeometry.naturalFootprint(
                sampler, base.getX(), base.getY() - 1, base.getZ(), species.width())
                || !actualRoom(level, base, species.width(),
                species.radius(), species.height())
                || !WoodlandGroveGeometry.treeRoom(sampler, base.getX(), base.getY(), base.getZ(),
                species.width(), species.radius(), species.height())) return false;
        // A separate pass checks the whole footprint before the write loop below, so a 2x2 trunk
        // never gets partial podzol.
        for (int ox = 0; ox < species.width(); ox++) {
            for (int oz = 0; oz < species.width(); oz++) {
                if (!ground(level.getBlockState(base.offset(ox, -1, oz)))) return false;
            }
        }
        for (int ox = 0; ox < species.width(); ox++) {
            for (int oz = 0; oz < species.width(); oz++) {
                setBlock(level, base.offset(ox, -1, oz),
                        Blocks.PODZOL.defaultBlockState());
            }
        }
        // The feature's random source is seeded from the base position and the caller's salt, so
        // the same site grows the same tree on every run.
        return level.registryAccess()
                .lookupOrThrow(Registries.FEATURE)
                .getOrThrow(species.key())
                .value()
                .place(level, generator, RandomSource.create(
                        WoodlandGroveGeometry.seed(seed, base.getX(), base.getY(), base.getZ(), salt)),
                        base);
    }

    /**
     * Checks the live blocks in the tree's volume. Only air, leaves or vegetation may occupy it,
     * and any fluid fails the check. For width 2, radius 6 and height 12, layers 0 to 2 check the
     * 2x2 trunk and layers 3 to 12 check a 13x13 square.
     */
    private static boolean actualRoom(
            WorldGenLevel level, BlockPos base, int width, int radius, int height
    ) {
        for (int y = 0; y <= height; y++) {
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
     * Lists the natural soil and stone blocks on which a tree, bamboo or floor may be placed.
     */
    private static boolean ground(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE) || state.is(Blocks.TUFF);
    }

    private static int localTop(
            WorldGenLevel level, WoodlandGroveGeometry.Sampler sampler,
            LayeredHydrology.Plan water, int chunkX, int chunkZ, int x, int z, int[] surfaces
    ) {
        // Gives each column a slot of its own in the 256-entry array, laid out x-major: local (3,
        // 5) maps to index 53.
        int index = (x - chunkX) * 16 + z - chunkZ;
        if (surfaces[index] != Integer.MIN_VALUE) return surfaces[index];
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        LayeredHydrology.Cell cell = water.cellAt(x, z);
        // Raises the start of the scan to a water cell's carve top, so surfaces exposed by carved
        // water are still found.
        if (cell != null) top = Math.max(top, cell.carveTop());
        surfaces[index] = WoodlandGroveGeometry.highestSurfaceBelow(sampler, x, z, top);
        return surfaces[index];
    }

    private static int rootDepth(Species species) {
        // Mangroves are given 16 blocks of clearance below the base instead of 4.
        return species.key().equals(TreeFeatures.MANGROVE) ? 16 : 4;
    }

    /**
     * Convenience form with the default root depth of 4, used for bamboo and floor blocks.
     */
    private static boolean blocked(LayeredHydrology.Plan water,
                                   LayeredLavaDeposit.Plan lava, BlockPos base, int radius, int height) {
        return blocked(water, lava, base, radius, height, 4);
    }

    /**
     * Reports whether any planned water or lava lies near the column box [base.y - rootDepth,
     * base.y + height] across a square of half-width radius. Every test measures horizontal
     * distance along each axis, not round distance.
     */
    private static boolean blocked(LayeredHydrology.Plan water,
                                   LayeredLavaDeposit.Plan lava, BlockPos base, int radius, int height,
                                   int rootDepth) {
        int minY = base.getY() - rootDepth;
        int maxY = base.getY() + height;
        for (int x = base.getX() - radius; x <= base.getX() + radius; x++) {
            for (int z = base.getZ() - radius; z <= base.getZ() + radius; z++) {
                LayeredHydrology.Cell cell = water.cellAt(x, z);
                // A water cell blocks the site if its vertical span overlaps the box. That span
                // runs from one block under its sediment up to its carve top.
                if (cell != null && minY <= cell.carveTop()
                        && maxY >= cell.bedY() - cell.sedimentDepth() - 1) return true;
            }
        }
        for (LayeredHydrology.Spring spring : water.springs()) {
            LayeredHydrology.FlowBounds bounds = spring.flowBounds();
            // Spring flow bounds are padded by 2 on every side. Spring sources are then padded by
            // 3 below.
            if (base.getX() + radius >= bounds.minX() - 2
                    && base.getX() - radius <= bounds.maxX() + 2
                    && base.getZ() + radius >= bounds.minZ() - 2
                    && base.getZ() - radius <= bounds.maxZ() + 2
                    && minY <= bounds.maxY() + 2 && maxY >= bounds.minY() - 2) return true;
            LayeredHydrology.Position source = spring.source();
            if (Math.abs(base.getX() - source.x()) <= radius + 3
                    && Math.abs(base.getZ() - source.z()) <= radius + 3
                    && minY <= source.y() + 3 && maxY >= source.y() - 3) return true;
        }
        // Lava cells and their support blocks each add a margin of 2 in all three axes.
        for (LayeredLavaDeposit.Cell cell : lava.cells()) {
            if (Math.abs(base.getX() - cell.x()) <= radius + 2
                    && Math.abs(base.getZ() - cell.z()) <= radius + 2
                    && minY <= cell.y() + 2 && maxY >= cell.y() - 2) return true;
        }
        for (LayeredLavaDeposit.Position support : lava.supports()) {
            if (Math.abs(base.getX() - support.x()) <= radius + 2
                    && Math.abs(base.getZ() - support.z()) <= radius + 2
                    && minY <= support.y() + 2 && maxY >= support.y() - 2) return true;
        }
        return false;
    }
}
