/*
 * Builds each island generation's biome source and chunk generator through the private
 * constructors their codecs call, then checks each generation's rules: the registered codec it
 * saves with, the biomes it demands, its experimental structures and cities, and its refusal of a
 * source from another generation. Two more tests resolve biomes through a source: the lost_city
 * biome must appear only inside planned parcels of an island of the source's generation, and
 * generation 24 turns swamp volumes into the swamp biome where generation 23 does not.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;

import org.junit.jupiter.api.Test;

/**
 * The island_v13..v24 generator and biome source pairs, built as each registered codec builds them
 * (the stand-in cannot decode biome holders, so the codecs' private constructors are called).
 */
class GenerationsTest {
    /**
     * The generations the first test walks, from 13 to 24; 18 is not among them.
     */
    private static final List<Integer> GENERATIONS = List.of(13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24);
    private static final Identifier LOST_CITY = SanctuaryMod.id("lost_city");

    /** The biome list the sanctuary world preset hands in, minus the names left out. */
    private static List<String> biomes(List<String> leftOut) {
        // Starts from the required biomes, adds lost_city and each ocean biome under the minecraft
        // namespace, then removes the left-out names, so a refusal test can drop exactly one
        // entry.
        List<String> names = new ArrayList<>(SanctuaryBiomeSource.REQUIRED_BIOMES);
        names.add(LOST_CITY.toString());
        ExpansionOcean23.BIOMES.forEach(name -> names.add("minecraft:" + name));
        names.removeAll(leftOut);
        return names;
    }

    /** Calls the private constructor a codec calls, rethrowing what it refuses with. */
    private static <T> T make(Class<T> type, Class<?>[] parameters, Object... arguments) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(parameters);
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (InvocationTargetException error) {
            // Unwraps the exception the constructor itself threw, so assertThrows and refused see
            // the IllegalArgumentException or IllegalStateException rather than the reflection
            // wrapper.
            throw (RuntimeException) error.getCause();
        } catch (ReflectiveOperationException error) {
            // Any other reflective failure, such as a missing constructor, fails the test
            // outright.
            throw new AssertionError(error);
        }
    }

    static SanctuaryBiomeSource source(int generation, List<String> leftOut) {
        return make(SanctuaryBiomeSource.class, new Class<?>[] {List.class, int.class},
                SanctuaryChunkGeneratorTest.biomes(biomes(leftOut)), generation);
    }

    /** As the codecs build it: 724 across, experimental_structures at its default (true), no expeditions. */
    static SanctuaryChunkGenerator generator(SanctuaryBiomeSource source, int generation) {
        return generator(source, 724, generation, false, 1);
    }

    static SanctuaryChunkGenerator generator(SanctuaryBiomeSource source, int diameter, int generation, boolean expeditions, int revision) {
        // Arguments follow the parameter array: source, diameter, generation, experimental
        // structures fixed at true, expeditions, revision.
        return make(SanctuaryChunkGenerator.class, new Class<?>[] {SanctuaryBiomeSource.class, int.class, int.class, boolean.class,
                boolean.class, int.class}, source, diameter, generation, true, expeditions, revision);
    }

    @Test
    void eachGenerationSavesThroughItsOwnRegisteredCodecAndKeepsItsRules() {
        // The Fabric launcher is started before the registries below are read.
        Launcher.start();
        for (int generation : GENERATIONS) {
            String name = "island_v" + generation;
            SanctuaryBiomeSource source = source(generation, List.of());
            SanctuaryChunkGenerator generator = generator(source, generation);
            // A saved world reloads under the same id: each generation encodes with the codec registered for it.
            assertSame(BuiltInRegistries.CHUNK_GENERATOR.getValue(SanctuaryMod.id(name)), generator.codec(), name);
            assertSame(BuiltInRegistries.BIOME_SOURCE.getValue(SanctuaryMod.id(name)), source.codec(), name);
            assertSame(source.codec(), generator.withInitialDiameter(1024).source().codec(), "a resized copy keeps its generation");
            assertEquals(generation >= 17, generator.experimentalStructures(), name + " has experimental planners");
            assertEquals(generation >= 14, source.citiesEnabled(), name);
            // The biomes a generation resolves must be listed; older generations do without them.
            assertEquals(generation >= 14, refused(generation, List.of(LOST_CITY.toString())), name + " needs the lost_city biome");
            assertEquals(generation >= 23, refused(generation, List.of("minecraft:deep_cold_ocean")), name + " needs the ocean biomes");
            // Pairs 13 with 14 and every other generation with 13, so each generator gets a source
            // of a different generation and must refuse it.
            int other = generation == 13 ? 14 : 13;
            assertThrows(IllegalArgumentException.class, () -> generator(source(other, List.of()), generation), name);
            // Cities stand on the origin for 14..22 (so planning needs the attached world); 13 has none, and 23/24
            // give the origin to the hall and mineral planners instead.
            ExpansionIsland origin = ExpansionIsland.origin(724, 42L, generation);
            if (generation == 13 || generation >= 23) {
                assertSame(LostCityPlan.EMPTY, generator.lostCityPlan(origin), name);
            } else {
                assertThrows(IllegalStateException.class, () -> generator.lostCityPlan(origin), name);
            }
            // Other islands get a city only under a lost_city climate.
            assertSame(LostCityPlan.EMPTY, generator.lostCityPlan(new ExpansionIsland(
                    "north_isle", "sanctuary", "north", "boreal", 256, 0, -2000, 5L, "natural", "ready",
                    generation == 13 ? ExpansionIsland.GENERATION : generation)));
        }
    }

    private static boolean refused(int generation, List<String> leftOut) {
        try {
            source(generation, leftOut);
            return false;
        } catch (IllegalArgumentException error) {
            // A refusal must come from the missing-biome check and not from some other argument
            // error.
            assertTrue(error.getMessage().startsWith("Missing Sanctuary biome"), error.getMessage());
            return true;
        }
    }

    @Test
    void cityBiomeFillsOnlyPlannedParcelsOfIslandsOfTheSourceGeneration() {
        DiscTerrain ground = new DiscTerrain(724);
        // Plans a city for a 724-wide disc at the origin on seed 42, reading its ground from
        // DiscTerrain.
        LostCityPlan plan = LostCityPlanner.plan(42L, 0, 0, 724, true, ground::ground);
        assertFalse(plan.isEmpty());
        int cities = 0;
        // Both rounds use a source of generation 14: an origin island of generation 14 must show
        // the city, one of generation 13 must not.
        for (int owner : List.of(14, 13)) {
            SanctuaryBiomeSource source = source(14, List.of());
            source.setIslands(List.of(ExpansionIsland.origin(724, 42L, owner)));
            source.setCityPlans(Map.of("sanctuary", plan));
            BiomeResolver resolver = source.createResolver(new Climate.Sampler());
            LostCityPlan.Parcel parcel = plan.districts().getFirst().parcels().getFirst();
            // Steps one 4-block biome cell at a time from the corner found with & ~3 (minX 37
            // gives 36), running 4 past maxX and 8 above maxY so cells just outside the parcel are
            // checked to be non-city.
            for (int x = parcel.minX() & ~3; x <= parcel.maxX() + 4; x += 4) {
                for (int y = parcel.floorY() & ~3; y <= parcel.maxY() + 8; y += 4) {
                    boolean city = resolver.getNoiseBiome(x >> 2, y >> 2, parcel.minZ() >> 2).is(LOST_CITY);
                    // City is expected exactly where the plan contains the cell corner and the
                    // island is of generation 14.
                    assertEquals(owner == 14 && plan.contains(x, y, parcel.minZ() & ~3), city, x + " " + y);
                    if (city) cities++;
                }
            }
        }
        assertTrue(cities > 0);
    }

    @Test
    void onlyGeneration24TurnsItsSwampVolumesIntoSwampCaves() {
        List<BiomeResolver> resolvers = new ArrayList<>();
        // The first resolver belongs to generation 24, the last to generation 23.
        for (int generation : List.of(24, 23)) {
            SanctuaryBiomeSource source = source(generation, List.of());
            source.setIslands(List.of(ExpansionIsland.origin(724, 42L, generation)));
            resolvers.add(source.createResolver(new Climate.Sampler()));
        }
        int swamps = 0;
        // A 17 by 17 grid every 40 blocks from -320 to 320, heights 64 to 196 every 4, each
        // compared directly with the swamp volume test.
        for (int x = -320; x <= 320; x += 40) {
            for (int z = -320; z <= 320; z += 40) {
                for (int y = 64; y <= 196; y += 4) {
                    boolean swamp = resolvers.getFirst().getNoiseBiome(x >> 2, y >> 2, z >> 2).is(SanctuaryBiomeSource.SWAMP27);
                    // With a calm climate every column under the groves counts as cave-like.
                    assertEquals(Swamp27Volumes.contains(42L, 724, x, y, z), swamp, x + " " + y + " " + z);
                    if (swamp) {
                        swamps++;
                        assertFalse(resolvers.getLast().getNoiseBiome(x >> 2, y >> 2, z >> 2).is(SanctuaryBiomeSource.SWAMP27), "generation 23");
                    }
                }
            }
        }
        assertTrue(swamps > 0);
    }
}
