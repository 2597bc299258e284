package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;

import org.junit.jupiter.api.Test;

/** The cavern world lays pools on its cave floors, joined by spillways (the terrace search under its hydrology plan). */
class CavernTerracesTest {
    /** A solid island with a cave whose floor steps down from y 150 to y 120 at x = -5, under a roof at y 200. */
    private static final DensityFunction CAVE = context -> (c, x, y, z) -> {
        // Negative density is air and positive is solid. Anything off the radius-100 disc, or
        // outside y 30..250, is air, which gives the island an open rim.
        if (Math.hypot(x, z) >= 100 || y < 30 || y > 250) return -1.0F;
        // The cave is the square |x|, |z| <= 60, open between its floor and y 200. Columns with x
        // <= -5 have their floor at 150 and the rest at 120, so the cave has exactly one 30-block
        // step.
        boolean open = Math.abs(x) <= 60 && Math.abs(z) <= 60 && y > (x <= -5 ? 150 : 120) && y < 200;
        return open ? -1.0F : 1.0F;
    };

    @Test
    void caveFloorsGetPoolsThatSpillDownIntoTheLowerOne() {
        DensityFunction zero = DensityFunctions.zero();
        // Only the last router slot carries the cave shape; the other density slots stay zero.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(null, null, null,
                new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, CAVE), null, List.of(), 63, false,
                Optional.empty(), false, Optional.empty());
        NoiseBasedChunkGenerator cavern = new NoiseBasedChunkGenerator(null,
                new Holder.Reference<>(SanctuarySpawn.CAVERN_SETTINGS, settings));
        PopulationHydrology.Plan plan = CavernHydrologyRuntime.plan(cavern, RandomState.create(null, 42L, settings));

        // An empty terrace list would make the loops below pass with nothing checked.
        assertFalse(plan.terraces().isEmpty());
        Map<Long, PopulationHydrology.Feature> features = plan.features().stream()
                .collect(Collectors.toMap(PopulationHydrology.Feature::id, Function.identity()));
        for (PopulationHydrology.Terrace terrace : plan.terraces()) {
            // Index 0 of basinIds is the upper basin and index 1 the lower one.
            PopulationHydrology.Feature upper = features.get(terrace.basinIds().get(0));
            PopulationHydrology.Feature lower = features.get(terrace.basinIds().get(1));
            // The upper pool lies on the upper floor and the lower one on the lower floor.
            assertEquals(List.of(PopulationHydrology.Kind.TERRACE, 150, PopulationHydrology.Kind.TERRACE, 120),
                    List.of(upper.kind(), upper.waterY(), lower.kind(), lower.waterY()));
            // orElseThrow fails the test when an upper pool has no spill leaving it.
            PopulationHydrology.Spill spill = plan.spills().stream()
                    .filter(s -> s.fromFeatureId() == upper.id()).findFirst().orElseThrow();
            assertEquals(lower.id(), spill.toFeatureId());
            // The spill leaves the upper pool over the step and falls to the lower floor.
            assertTrue(spill.outlet().x() > -5 && spill.flowBounds().minY() <= 121, spill.toString());
        }
        for (PopulationHydrology.Cell cell : plan.cells()) {
            if (plan.isTerraceCell(cell)) {
                // Terrace water stands above its bed and never above the carved top.
                assertTrue(cell.bedY() < cell.waterY() && cell.waterY() <= cell.carveTop(), cell.toString());
            }
        }
    }
}
