package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.junit.jupiter.api.Test;

/** The feature types the mod registers, placed into a test level from the world's own plans. */
class FeatureTypesTest {
    @Test
    void shoreSugarCaneGrowsOnlyOnDryShoreCellsOfThePlannedWater() {
        FakeLevel main = new FakeLevel(IslandWorldsTest.world(SanctuarySpawn.HYDROLOGY_SETTINGS), IslandWorldsTest.RANDOM, 42L, (x, z) -> -1);
        SurfaceHydrology.Plan plan = HydrologyRuntime.plan(IslandWorldsTest.world(SanctuarySpawn.HYDROLOGY_SETTINGS), IslandWorldsTest.RANDOM);
        for (SurfaceHydrology.Cell shore : plan.cells()) {
            if (shore.hasWater()) continue;
            BlockPos origin = new BlockPos(shore.x() & ~15, 0, shore.z() & ~15);
            for (long seed = 0; seed < 20 && main.written.isEmpty(); seed++) {
                new ShoreSugarCaneFeature().place(main, main.getChunkSource().getGenerator(), RandomSource.create(seed), origin);
            }
            if (!main.written.isEmpty()) break;
        }
        assertFalse(main.written.isEmpty(), "some shore grows cane");
        for (Map.Entry<BlockPos, BlockState> entry : main.written.entrySet()) {
            BlockPos pos = entry.getKey();
            assertEquals(Blocks.SUGAR_CANE.defaultBlockState(), entry.getValue());
            SurfaceHydrology.Cell cell = plan.cellAt(pos.getX(), pos.getZ());
            assertTrue(cell != null && !cell.hasWater(), "cane stands on a dry shore cell");
            assertTrue(pos.getY() > cell.bedY() && pos.getY() <= cell.bedY() + 3, pos.toString());
        }
    }

    @Test
    void populationGrovesPickOneRemarkableTreeOnDryNaturalGround() {
        var population = IslandWorldsTest.world(SanctuarySpawn.POPULATION_5_SETTINGS);
        PopulationGrovesFeature.RemarkableTree tree = PopulationGrovesFeature.remarkablePlan(population, IslandWorldsTest.RANDOM).orElseThrow();
        assertEquals(tree, PopulationGrovesFeature.remarkablePlan(population, IslandWorldsTest.RANDOM).orElseThrow());
        BlockPos base = tree.base();
        assertTrue(PopulationHydrologyTest.HILLS.sample(base.getX(), base.getY() - 1, base.getZ()) > 0.0F, "rooted in ground");
        assertTrue(PopulationHydrologyTest.HILLS.sample(base.getX(), base.getY(), base.getZ()) <= 0.0F, "trunk starts in the open");
        PopulationHydrology.Plan water = PopulationHydrologyRuntime.regionPlan(population, IslandWorldsTest.RANDOM, new IslandCapacity.Region(0, 0)).water();
        assertEquals(null, water.cellAt(base.getX(), base.getY(), base.getZ()));
        assertTrue(PopulationGrovesFeature.remarkablePlan(IslandWorldsTest.world(SanctuarySpawn.CAVERN_SETTINGS), IslandWorldsTest.RANDOM).isEmpty());
    }

    @Test
    void everyFeatureTypePlacesNothingOutsideItsOwnWorld() {
        List<Feature> features = List.of(new Swamp27Decoration(), new PopulationGrovesFeature(), new PopulationDecorationsFeature(),
                new PopulationShoreSugarCaneFeature(), new ShoreSugarCaneFeature(), new NaturalShoreSugarCaneFeature(),
                new LayeredShoreSugarCaneFeature(), new LowerTerraceVegetationFeature(), new WoodlandShoreSugarCaneFeature(),
                new WoodlandGrovesFeature(), new RiftGrovesFeature(), new RiftShoreSugarCaneFeature(), new CavernGrovesFeature(),
                new CavernDecorationsFeature(), new CavernShoreSugarCaneFeature());
        FakeLevel vanilla = new FakeLevel(IslandWorldsTest.world(ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.parse("minecraft:overworld"))),
                IslandWorldsTest.RANDOM, 42L, (x, z) -> 100);
        for (Feature feature : features) {
            assertFalse(feature.place(vanilla, vanilla.getChunkSource().getGenerator(), RandomSource.create(1L), new BlockPos(0, 100, 0)),
                    feature.getClass().getSimpleName());
        }
        assertTrue(vanilla.written.isEmpty());
    }
}
