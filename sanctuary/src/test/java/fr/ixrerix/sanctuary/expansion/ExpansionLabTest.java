/*
 * Exercises the expansion_lab pieces without a running server. ExpansionPlacement turns a request
 * (new id, parent id, direction, climate, diameter, relief, minimum distance) into candidate
 * ExpansionIsland records derived from the world seed. ExpansionChunkGenerator hands its island
 * list to ExpansionBiomeSource, which resolves biomes per island. ExpansionDensity wraps another
 * density function so that only the island's volume can be solid. Placement is checked for
 * repeatability, non-overlap, direction and refusal codes, and the biome source for void outside
 * islands and climate biomes inside. The density is checked for air at the island's edge, floor
 * and ceiling and for bounded, repeatable values in between.
 */
package fr.ixrerix.sanctuary.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.junit.jupiter.api.Test;

/** The expansion_lab world: island placement from the seed, its biome source and its expansion_island density. */
class ExpansionLabTest {
    private static final long SEED = 424242L;

    /**
     * Wraps each biome name in a registry reference carrying that key, so the biome source can be
     * built from plain names.
     */
    private static List<Holder<Biome>> biomes(Stream<String> names) {
        return names.map(name -> (Holder<Biome>) new Holder.Reference<Biome>(
                ResourceKey.create(Registries.BIOME, Identifier.parse(name)), null)).toList();
    }

    @Test
    void placementFromTheSeedIsDeterministicAndNeverOverlaps() {
        // Origin island of diameter 512 for this seed, the only existing island in the requests
        // below.
        ExpansionIsland origin = ExpansionIsland.origin(512, SEED);
        // The same inputs twice must give equal lists, since placement depends only on the seed
        // and the request.
        List<ExpansionIsland> first = ExpansionPlacement.candidates(SEED, List.of(origin), "east_one", "sanctuary", "east", "boreal", 256, "natural", 0);
        assertEquals(first, ExpansionPlacement.candidates(SEED, List.of(origin), "east_one", "sanctuary", "east", "boreal", 256, "natural", 0));
        assertFalse(first.isEmpty());
        for (ExpansionIsland candidate : first) {
            assertFalse(candidate.conflicts(origin));
            // The parent is the origin, so east of it means positive x on the z = 0 line.
            assertTrue(candidate.centerX() > 0 && candidate.centerZ() == 0, "east of the parent");
            // The island seed comes from the world seed and the new id, not the position, so every
            // candidate carries the same one.
            assertEquals(ExpansionIsland.deriveSeed(SEED, "east_one"), candidate.seed());
            assertTrue(Math.abs(candidate.centerX()) <= ExpansionPlacement.MAX_DISTANCE);
        }
        // A requested distance pushes the first candidate at least that far out.
        ExpansionIsland far = ExpansionPlacement.candidates(SEED, List.of(origin), "east_one", "sanctuary", "east", "boreal", 256, "natural", 4096).getFirst();
        assertTrue(ExpansionPlacement.distanceFromParent(far, origin) >= 4096);
        // Under one world seed, different ids give different island seeds.
        assertNotEquals(ExpansionIsland.deriveSeed(SEED, "east_one"), ExpansionIsland.deriveSeed(SEED, "east_two"));
    }

    @Test
    void placementRefusesBadRequests() {
        List<ExpansionIsland> existing = List.of(ExpansionIsland.origin(512, SEED));
        // Each case changes one field of an otherwise valid request and names the message it must
        // be refused with.
        record Case(String error, String id, String parent, String direction, String climate, int diameter, String relief, int distance) {}
        // sanctuary is the origin's id; East differs from a valid id only by its capital; 300 is
        // not an accepted diameter; lost_city needs city generation; nowhere names no existing
        // island.
        for (Case c : List.of(
                new Case("reserved_id", "sanctuary", "sanctuary", "east", "boreal", 256, "natural", 0),
                new Case("invalid_id", "East", "sanctuary", "east", "boreal", 256, "natural", 0),
                new Case("invalid_direction", "isle", "sanctuary", "up", "boreal", 256, "natural", 0),
                new Case("invalid_climate", "isle", "sanctuary", "east", "lunar", 256, "natural", 0),
                new Case("invalid_diameter", "isle", "sanctuary", "east", "boreal", 300, "natural", 0),
                new Case("invalid_relief", "isle", "sanctuary", "east", "boreal", 256, "ocean", 0),
                new Case("invalid_distance", "isle", "sanctuary", "east", "boreal", 256, "natural", -1),
                new Case("city_generation_required", "isle", "sanctuary", "east", "lost_city", 256, "natural", 0),
                new Case("unknown_island", "isle", "nowhere", "east", "boreal", 256, "natural", 0))) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> ExpansionPlacement.candidates(
                    SEED, existing, c.id(), c.parent(), c.direction(), c.climate(), c.diameter(), c.relief(), c.distance()));
            assertEquals(c.error(), refused.getMessage());
        }
        // ready() gives a ready copy of the origin; the candidate built from it is returned
        // pending, so asking for a child of that candidate must fail with parent_not_ready.
        ExpansionIsland ready = existing.getFirst().ready();
        ExpansionIsland pending = ExpansionPlacement.candidates(SEED, List.of(ready), "isle", "sanctuary", "east", "boreal", 256, "natural", 0).getFirst();
        assertEquals("parent_not_ready", assertThrows(IllegalArgumentException.class, () -> ExpansionPlacement.candidates(
                SEED, List.of(ready, pending), "next", "isle", "east", "boreal", 256, "natural", 0)).getMessage());
    }

    @Test
    void generatorAndBiomeSourceResolveVoidOutsideAndTheClimateInside() {
        // Built with every required biome, so the constructor accepts it.
        ExpansionBiomeSource source = new ExpansionBiomeSource(biomes(ExpansionBiomeSource.REQUIRED_BIOMES.stream()));
        ExpansionIsland origin = ExpansionIsland.origin(512, SEED);
        ExpansionIsland boreal = ExpansionPlacement.candidates(SEED, List.of(origin), "north_isle", "sanctuary", "north", "boreal", 256, "natural", 0).getFirst();
        // The expansion_lab generator hands its islands to its biome source; only 512 and 724 starters exist.
        ExpansionChunkGenerator generator = new ExpansionChunkGenerator(source, 512);
        // setIslands on the generator must reach the same source object, as the next line checks.
        generator.setIslands(List.of(origin, boreal));
        assertEquals(List.of(origin, boreal), source.islands());
        assertThrows(IllegalArgumentException.class, () -> new ExpansionChunkGenerator(source, 1024));
        // The resolver is created with null, and the lookups below still succeed with it.
        BiomeResolver resolver = source.createResolver(null);
        // getNoiseBiome takes quarter-block coordinates, so 100_000 / 4 samples z = 100000, far
        // from both islands, where the biome must be the_void.
        assertTrue(resolver.getNoiseBiome(0, 60, 100_000 / 4).is(Identifier.parse("minecraft:the_void")));
        Set<String> seen = new HashSet<>();
        // Samples the boreal island's centre at y 250, every 16 blocks from -96 to +96 along z
        // (thirteen points), each divided by 4 into biome coordinates.
        for (int dz = -96; dz <= 96; dz += 16) {
            seen.add(resolver.getNoiseBiome(boreal.centerX() / 4, 250 / 4, (boreal.centerZ() + dz) / 4).getRegisteredName());
        }
        // Every sampled biome must be one of these cold or cave biomes; the samples need not cover
        // them all.
        Set<String> cold = Set.of("minecraft:taiga", "minecraft:old_growth_pine_taiga", "minecraft:old_growth_spruce_taiga",
                "minecraft:snowy_taiga", "minecraft:snowy_slopes", "minecraft:lush_caves", "minecraft:dripstone_caves");
        assertTrue(cold.containsAll(seen), seen.toString());
        // islandAt takes block coordinates and returns the island covering them.
        assertEquals(boreal, source.islandAt(boreal.centerX(), boreal.centerZ()));
        // A biome list missing a required biome is refused when the source is built.
        List<Holder<Biome>> missing = new ArrayList<>(biomes(ExpansionBiomeSource.REQUIRED_BIOMES.stream()));
        // Dropping just the last required biome is enough to make the constructor throw.
        missing.removeLast();
        assertThrows(IllegalArgumentException.class, () -> new ExpansionBiomeSource(missing));
    }

    @Test
    void expansionDensityIsAirOutsideTheIslandAndBoundedInside() {
        ExpansionIsland origin = ExpansionIsland.origin(512, SEED);
        // A west candidate with the peaks relief and diameter 256.
        ExpansionIsland island = ExpansionPlacement.candidates(SEED, List.of(origin), "west_isle", "sanctuary", "west", "temperate", 256, "peaks", 0).getFirst();
        // A constant 1.0 source is solid everywhere, so any air comes from ExpansionDensity
        // itself.
        DensityFunction source = DensityFunctions.constant(1.0F);
        // compileSampler builds a sampler for this seed; sampleValue then takes block coordinates.
        DensitySampler sampler = new ExpansionDensity(source, island).compileSampler(new DensityFunction.CompileContext(SEED));
        SamplerContext context = SamplerContext.EMPTY_UNCACHED;
        // One block past terrainRadius from the centre along x lies outside the island and reads
        // -1.
        assertEquals(-1.0F, sampler.sampleValue(context, island.centerX() + island.terrainRadius() + 1, 150, island.centerZ()));
        // y 0 and y 384 bound the column; both read as air even at the centre.
        assertEquals(-1.0F, sampler.sampleValue(context, island.centerX(), 0, island.centerZ()));
        assertEquals(-1.0F, sampler.sampleValue(context, island.centerX(), 384, island.centerZ()));
        boolean solid = false;
        // Every seventh y from 1 to 379 must stay within -1..1 and give the same value twice, and
        // at least one must be positive.
        for (int y = 1; y < 384; y += 7) {
            float value = sampler.sampleValue(context, island.centerX(), y, island.centerZ());
            assertTrue(value >= -1.0F && value <= 1.0F, "y " + y + ": " + value);
            solid |= value > 0.0F;
            assertEquals(value, sampler.sampleValue(context, island.centerX(), y, island.centerZ()));
        }
        assertTrue(solid, "a solid source yields ground at the island centre");
    }
}
