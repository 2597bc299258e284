/*
 * Lists the supported island sizes, each pairing a player count with an island radius. The player
 * count is the saved form, through CODEC or fromPlayers. forGenerator maps noise generator
 * settings to a size, and areaExists tests whole chunks against the radius plus a margin. Region
 * splits the plane into 512-block squares centered on multiples of 512.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/** Supported player counts and their island radii. */
public enum IslandCapacity {
    /**
     * The radius is 256·√(players/5), which keeps land area per player constant; for example, 20
     * players gives 256·2 = 512.
     */
    FIVE(5, 256.0),
    TEN(10, 256.0 * Math.sqrt(2.0)),
    TWENTY(20, 512.0),
    HUNDRED(100, 256.0 * Math.sqrt(20.0));

    /** Side length of the square region each island owns. */
    public static final int REGION_SIZE = 512;
    private final int players;
    private final double radius;

    /**
     * Encodes the player count as an int; decoding any other count returns an error result.
     */
    public static final Codec<IslandCapacity> CODEC = Codec.INT.comapFlatMap(players -> {
        for (IslandCapacity capacity : values()) if (capacity.players == players) return DataResult.success(capacity);
        return DataResult.error(() -> "Unknown saved island size; supported references are 5, 10, 20 and 100");
    }, IslandCapacity::players);

    IslandCapacity(int players, double radius) {
        this.players = players;
        this.radius = radius;
    }

    public int players() { return this.players; }
    public double radius() { return this.radius; }
    /**
     * Adds a 32-block margin and rounds up: FIVE gives 288 and TEN gives 395.
     */
    public int terrainLimit() { return (int) Math.ceil(this.radius + 32.0); }

    /**
     * Unlike CODEC, this throws for an unknown count.
     */
    public static IslandCapacity fromPlayers(int players) {
        for (IslandCapacity capacity : values()) if (capacity.players == players) return capacity;
        throw new IllegalArgumentException("Unknown saved island size; supported references are 5, 10, 20 and 100");
    }

    /** Returns null for generators without a known island size. */
    public static IslandCapacity forGenerator(ChunkGenerator generator) {
        // HUNDRED matches only its population settings; it has no unified variant.
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            Holder<NoiseGeneratorSettings> settings = noise.generatorSettings();
            if (settings.is(SanctuarySpawn.POPULATION_5_SETTINGS) || settings.is(SanctuaryMod.id("unified_5"))) return FIVE;
            if (settings.is(SanctuarySpawn.POPULATION_10_SETTINGS) || settings.is(SanctuaryMod.id("unified_10"))) return TEN;
            if (settings.is(SanctuarySpawn.POPULATION_20_SETTINGS) || settings.is(SanctuaryMod.id("unified_20"))) return TWENTY;
            if (settings.is(SanctuarySpawn.POPULATION_100_SETTINGS)) return HUNDRED;
        }
        return null;
    }

    /** Tests a chunk's full 16x16 area using its point closest to the island center. */
    public boolean areaExists(int chunkX, int chunkZ) {
        // Chunk -1 covers blocks -16 to -1, so its closest distance is 1; chunk 0 gives 0 and
        // chunk 2 gives 32.
        double x = Math.max(0L, Math.max(chunkX * 16L, -(chunkX * 16L + 15L)));
        double z = Math.max(0L, Math.max(chunkZ * 16L, -(chunkZ * 16L + 15L)));
        return Math.hypot(x, z) < this.terrainLimit();
    }

    public Region regionAt(int x, int z) {
        // Adding half a region before floorDiv centers regions on multiples of 512: -256 to 255 is
        // region 0 and 256 starts region 1. The long sum avoids int overflow.
        return new Region((int) Math.floorDiv((long) x + REGION_SIZE / 2, REGION_SIZE),
                          (int) Math.floorDiv((long) z + REGION_SIZE / 2, REGION_SIZE));
    }

    public record Region(int x, int z) {
        /**
         * multiplyExact throws instead of wrapping for extreme region indices.
         */
        public int originX() { return Math.multiplyExact(this.x, REGION_SIZE); }
        public int originZ() { return Math.multiplyExact(this.z, REGION_SIZE); }
        public int minX() { return originX() - REGION_SIZE / 2; }
        public int minZ() { return originZ() - REGION_SIZE / 2; }
        /**
         * Bounds are inclusive; region 1 has origin 512, min 256 and max 767.
         */
        public int maxX() { return originX() + REGION_SIZE / 2 - 1; }
        public int maxZ() { return originZ() + REGION_SIZE / 2 - 1; }
    }
}
