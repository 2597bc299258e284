/*
 * Places each feature type the mod registers into FakeLevel and checks the result against the
 * world's own hydrology, grove and cave plans. The cane features are tried on dry cells read from
 * each world's runtime and turned into a common Shore record, the grove features must pick one
 * repeatable remarkable tree on open, dry ground, every feature must refuse the vanilla overworld,
 * and the cave decorations must find the floor of the single cave with geodes tried first.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.junit.jupiter.api.Test;

/** The feature types the mod registers, placed into a test level from the world's own plans (shore cane, groves, cave decorations). */
class FeatureTypesTest {
    /**
     * Common view of a hydrology cell from any world: its column, bed height and whether it holds
     * water, so one loop can check all seven cane features.
     */
    record Shore(int x, int z, int bedY, boolean water) {}

    /**
     * Pairs a cane feature with the settings key its world is built from and a function that reads
     * that world's planned cells as shores.
     */
    record World(Feature feature, ResourceKey<NoiseGeneratorSettings> key, Function<NoiseBasedChunkGenerator, Collection<Shore>> shores) {}

    private static Collection<Shore> population(Collection<PopulationHydrology.Cell> cells) {
        return cells.stream().map(c -> new Shore(c.x(), c.z(), c.bedY(), c.hasWater())).toList();
    }

    /**
     * Population and layered hydrology have separate cell types, so each gets its own mapping to
     * Shore.
     */
    private static Collection<Shore> layered(Collection<LayeredHydrology.Cell> cells) {
        return cells.stream().map(c -> new Shore(c.x(), c.z(), c.bedY(), c.hasWater())).toList();
    }

    @Test
    void eachShoreCaneFeatureGrowsOnDryShoreCellsOfItsOwnWorld() {
        var random = IslandWorldsTest.RANDOM;
        // The hydrology and natural worlds map their cells inline, the rest go through the two
        // helpers, and the population world is read through its region at (0, 0).
        List<World> worlds = List.of(
                new World(new ShoreSugarCaneFeature(), SanctuarySpawn.HYDROLOGY_SETTINGS, g -> HydrologyRuntime.plan(g, random)
                        .cells().stream().map(c -> new Shore(c.x(), c.z(), c.bedY(), c.hasWater())).toList()),
                new World(new NaturalShoreSugarCaneFeature(), SanctuarySpawn.NATURAL_SETTINGS, g -> NaturalHydrologyRuntime.plan(g, random)
                        .cells().stream().map(c -> new Shore(c.x(), c.z(), c.bedY(), c.hasWater())).toList()),
                new World(new LayeredShoreSugarCaneFeature(), SanctuarySpawn.LAYERED_SETTINGS, g -> layered(LayeredHydrologyRuntime.plan(g, random).cells())),
                new World(new WoodlandShoreSugarCaneFeature(), SanctuarySpawn.WOODLAND_SETTINGS, g -> layered(WoodlandHydrologyRuntime.plan(g, random).cells())),
                new World(new RiftShoreSugarCaneFeature(), SanctuarySpawn.RIFT_SETTINGS, g -> population(RiftHydrologyRuntime.plan(g, random).cells())),
                new World(new CavernShoreSugarCaneFeature(), SanctuarySpawn.CAVERN_SETTINGS, g -> population(CavernHydrologyRuntime.plan(g, random).cells())),
                new World(new PopulationShoreSugarCaneFeature(), SanctuarySpawn.POPULATION_5_SETTINGS, g -> population(
                        PopulationHydrologyRuntime.regionPlan(g, random, new IslandCapacity.Region(0, 0)).water().cells())));
        for (World world : worlds) {
            NoiseBasedChunkGenerator generator = IslandWorldsTest.world(world.key());
            // A surface of -1 leaves every column air, so anything in written was placed by the
            // feature and not read from the level.
            FakeLevel level = new FakeLevel(generator, random, 42L, (x, z) -> -1);
            Collection<Shore> shores = world.shores().apply(generator);
            for (Shore shore : shores) {
                if (shore.water()) continue;
                // Up to 20 seeds per dry cell, stopping at the first write. The origin is the
                // cell's chunk corner, since & ~15 clears the low four bits: x 37 gives 32 and x
                // -3 gives -16.
                for (long seed = 0; seed < 20 && level.written.isEmpty(); seed++) {
                    world.feature().place(level, generator, RandomSource.create(seed), new BlockPos(shore.x() & ~15, 0, shore.z() & ~15));
                }
                // One successful placement is enough for a world; its written blocks are then
                // checked below.
                if (!level.written.isEmpty()) break;
            }
            String name = world.feature().getClass().getSimpleName();
            assertFalse(level.written.isEmpty(), name);
            for (Map.Entry<BlockPos, BlockState> entry : level.written.entrySet()) {
                BlockPos pos = entry.getKey();
                assertEquals(Blocks.SUGAR_CANE.defaultBlockState(), entry.getValue(), name);
                // Each cane block must stand in a dry shore column, one to three blocks above its
                // bed: with bedY 64 the allowed heights are 65, 66 and 67.
                assertTrue(shores.stream().anyMatch(s -> !s.water() && s.x() == pos.getX() && s.z() == pos.getZ()
                        && pos.getY() > s.bedY() && pos.getY() <= s.bedY() + 3), name + " " + pos);
            }
        }
    }

    @Test
    void populationAndWoodlandGrovesPickOneRemarkableTreeOnDryNaturalGround() {
        var population = IslandWorldsTest.world(SanctuarySpawn.POPULATION_5_SETTINGS);
        // Planning twice with the same generator and random state must give an equal tree, so the
        // choice is repeatable.
        PopulationGrovesFeature.RemarkableTree tree = PopulationGrovesFeature.remarkablePlan(population, IslandWorldsTest.RANDOM).orElseThrow();
        assertEquals(tree, PopulationGrovesFeature.remarkablePlan(population, IslandWorldsTest.RANDOM).orElseThrow());
        BlockPos base = tree.base();
        // Solidity is read from the HILLS density: above zero counts as ground, zero or below as
        // open.
        assertTrue(PopulationHydrologyTest.HILLS.sample(base.getX(), base.getY() - 1, base.getZ()) > 0.0F, "rooted in ground");
        assertTrue(PopulationHydrologyTest.HILLS.sample(base.getX(), base.getY(), base.getZ()) <= 0.0F, "trunk starts in the open");
        PopulationHydrology.Plan water = PopulationHydrologyRuntime.regionPlan(population, IslandWorldsTest.RANDOM, new IslandCapacity.Region(0, 0)).water();
        // No planned water cell may sit at the base position.
        assertEquals(null, water.cellAt(base.getX(), base.getY(), base.getZ()));
        // The cavern world yields no population grove plan.
        assertTrue(PopulationGrovesFeature.remarkablePlan(IslandWorldsTest.world(SanctuarySpawn.CAVERN_SETTINGS), IslandWorldsTest.RANDOM).isEmpty());
        // The woodland's own tree, once per world, near the middle and clear of its planned water.
        NoiseBasedChunkGenerator woodland = IslandWorldsTest.world(SanctuarySpawn.WOODLAND_SETTINGS);
        WoodlandGrovesFeature.RemarkableTree wood = WoodlandGrovesFeature.remarkablePlan(woodland, IslandWorldsTest.RANDOM).orElseThrow();
        assertEquals(wood, WoodlandGrovesFeature.remarkablePlan(woodland, IslandWorldsTest.RANDOM).orElseThrow());
        BlockPos root = wood.base();
        assertTrue(Math.hypot(root.getX(), root.getZ()) <= 168.0);
        assertTrue(PopulationHydrologyTest.HILLS.sample(root.getX(), root.getY() - 1, root.getZ()) > 0.0F, "rooted in ground");
        assertTrue(PopulationHydrologyTest.HILLS.sample(root.getX(), root.getY(), root.getZ()) <= 0.0F, "trunk starts in the open");
        // No woodland water cell may fall within the tree's radius plus one in x and z, a square
        // of side 2 * radius + 3 around the root: radius 4 gives 11 by 11.
        assertTrue(WoodlandHydrologyRuntime.plan(woodland, IslandWorldsTest.RANDOM).cells().stream().noneMatch(c -> Math.abs(c.x() - root.getX())
                <= wood.radius() + 1 && Math.abs(c.z() - root.getZ()) <= wood.radius() + 1), "clear of the planned water");
        // The layered world gets no woodland tree.
        assertEquals(Optional.empty(), WoodlandGrovesFeature.remarkablePlan(IslandWorldsTest.world(SanctuarySpawn.LAYERED_SETTINGS), IslandWorldsTest.RANDOM));
    }

    @Test
    void everyFeatureTypePlacesNothingOutsideItsOwnWorld() {
        List<Feature> features = List.of(new Swamp27Decoration(), new PopulationGrovesFeature(), new PopulationDecorationsFeature(),
                new PopulationShoreSugarCaneFeature(), new ShoreSugarCaneFeature(), new NaturalShoreSugarCaneFeature(),
                new LayeredShoreSugarCaneFeature(), new LowerTerraceVegetationFeature(), new WoodlandShoreSugarCaneFeature(),
                new WoodlandGrovesFeature(), new RiftGrovesFeature(), new RiftShoreSugarCaneFeature(), new CavernGrovesFeature(),
                new CavernDecorationsFeature(), new CavernShoreSugarCaneFeature());
        // Vanilla overworld settings with grass up to y 100 everywhere, so ground is available and
        // a refusal comes from the world check rather than from missing terrain.
        FakeLevel vanilla = new FakeLevel(IslandWorldsTest.world(ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.parse("minecraft:overworld"))),
                IslandWorldsTest.RANDOM, 42L, (x, z) -> 100);
        for (Feature feature : features) {
            assertFalse(feature.place(vanilla, vanilla.getChunkSource().getGenerator(), RandomSource.create(1L), new BlockPos(0, 100, 0)),
                    feature.getClass().getSimpleName());
        }
        // Nothing may be written either, so a feature cannot write and still report false.
        assertTrue(vanilla.written.isEmpty());
    }

    /**
     * A candidate reduced to its kind name and floor and ceiling heights, so results of both
     * decoration features compare as plain values.
     */
    record Found(String kind, int floorY, int ceilingY) {}

    /** Ground below y 150 with one cave from y 100 to 109, under a biome source that is lush everywhere. */
    private static NoiseBasedChunkGenerator caveWorld(ResourceKey<NoiseGeneratorSettings> key, ResourceKey<Biome> lush) {
        DensityFunction zero = DensityFunctions.zero();
        // Solid below y 150 except between 100 and 109; that gap is a ten-block cave, and
        // everything from y 150 up is open sky over the island top at 149.
        DensityFunction cave = context -> (c, x, y, z) -> y < 150 && (y < 100 || y > 109) ? 1.0F : -1.0F;
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(null, null, null, new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, cave),
                null, List.of(), 63, false, Optional.empty(), false, Optional.empty());
        // A holder with only the given key and no biome value, handed out for every position.
        Holder<Biome> biome = new Holder.Reference<>(lush, null);
        // A biome source that resolves every position to that one holder, so every sampled column
        // is lush.
        BiomeSource everywhere = new BiomeSource() {
            @Override protected MapCodec<? extends BiomeSource> codec() { return null; }
            @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return Stream.of(biome); }
            @Override public BiomeResolver createResolver(Climate.Sampler sampler) { return (x, y, z) -> biome; }
        };
        return new NoiseBasedChunkGenerator(everywhere, new Holder.Reference<>(key, settings));
    }

    @Test
    void cavernAndPopulationDecorationsFindCaveFloorsUnderARoofGeodesFirst() {
        var random = IslandWorldsTest.RANDOM;
        NoiseBasedChunkGenerator cavern = caveWorld(SanctuarySpawn.CAVERN_SETTINGS, CavernIslandBiomeSource.LUSH_CAVES);
        NoiseBasedChunkGenerator population = caveWorld(SanctuarySpawn.POPULATION_5_SETTINGS, PopulationIslandBiomeSource.LUSH_CAVES);
        int geodes = 0;
        // Sixteen chunks along chunk row z 1, each checked in both worlds: 32 candidate lists in
        // all.
        for (int chunkX = 0; chunkX < 16; chunkX++) {
            List<List<Found>> found = List.of(
                    CavernDecorationsFeature.candidates(cavern, random, chunkX, 1).stream()
                            .map(c -> new Found(c.kind().name(), c.floor().getY(), c.ceiling().getY())).toList(),
                    PopulationDecorationsFeature.candidates(population, random, chunkX, 1).stream()
                            .map(c -> new Found(c.kind().name(), c.floor().getY(), c.ceiling().getY())).toList());
            for (List<Found> candidates : found) {
                assertEquals(5, candidates.stream().filter(c -> c.kind().equals("LUSH")).count(), "one lush floor in each of the five sampled columns");
                if (candidates.stream().anyMatch(c -> c.kind().equals("GEODE"))) {
                    geodes++;
                    assertEquals("GEODE", candidates.getFirst().kind(), "geodes are tried first");
                }
                for (Found candidate : candidates) {
                    // Every candidate's floor must be y 99, the last solid block under the cave,
                    // and its ceiling y 110, the first solid block over it; the island top at y
                    // 149 under open sky must never be picked.
                    assertEquals(new Found(candidate.kind(), 99, 110), candidate, "the cave floor, not the open island top");
                }
            }
        }
        // Geodes must show up in some chunks, yet in fewer than 16 of the 32 lists.
        assertTrue(geodes > 0 && geodes < 16, "about one chunk in eight holds a geode: " + geodes + " of 32");
        // The cavern keeps to its 35-chunk square, the population island to its capacity, other worlds get nothing.
        assertTrue(CavernDecorationsFeature.candidates(cavern, random, 18, 0).isEmpty());
        assertTrue(PopulationDecorationsFeature.candidates(population, random, 40, 0).isEmpty());
        // The cavern feature finds nothing in a population world, even in chunk (0, 0) where that
        // world does have a cave.
        assertTrue(CavernDecorationsFeature.candidates(population, random, 0, 0).isEmpty());
    }
}
