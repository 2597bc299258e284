/*
 * Describes one island as a validated, immutable record: where it sits, its size, climate, relief,
 * status and the generation rules that decide which values are legal. Every constructor, the
 * codec's decode and the copy methods ready, withReuseToken and withStructurePriorities all pass
 * through the compact constructor, so every instance obeys the same checks. The size helpers build
 * on each other: referenceDiameter feeds horizontalScale, and terrainRadius feeds reservedRadius,
 * contains, ownsChunk and the legacy branch of conflicts. Static helpers pick a relief list per
 * generation, map directions to climates and derive per-island seeds.
 */
package fr.ixrerix.sanctuary.expansion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.TreeSet;

public record ExpansionIsland(
        String id,
        String parent,
        String direction,
        String climate,
        int diameter,
        int centerX,
        int centerZ,
        long seed,
        String relief,
        String status,
        int generation,
        String reuseToken,
        List<String> structurePriorities
) {
    /**
     * Default generation used by the two-argument origin factory; non-origin islands must use this
     * or a spatial generation.
     */
    public static final int GENERATION = 12;
    public static final List<String> DIRECTIONS = List.of("north","northeast","east","southeast","south","southwest","west","northwest");
    public static final List<String> CLIMATES = List.of("temperate","boreal","glacial","cold_humid","humid","tropical","warm","arid","dry","cold_dry","autumn","cherry","lost_city");
    public static final List<String> RELIEFS = List.of("natural","peaks","canyon","volcano");
    public static final List<String> RELIEFS23 = List.of("natural","peaks","canyon","volcano","ocean");
    public static final List<Integer> LEGACY_DIAMETERS = List.of(64,128,256,512);
    /**
     * Spatial generations accept the larger list with 1024; other generations check against
     * LEGACY_DIAMETERS.
     */
    public static final List<Integer> DIAMETERS = List.of(64,128,256,512,1024);
    public static final int DECORATION_MARGIN = 32;
    /**
     * Extra spacing added to reservedRadius only for non-spatial generations.
     */
    public static final int GENERATION_HALO = 176;
    /**
     * reuse_token and structure_priorities are optional and default to "" and an empty list; all
     * other fields are required. Decoded values are built through the canonical constructor, so
     * saved data that breaks its rules fails to decode.
     */
    public static final Codec<ExpansionIsland> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(ExpansionIsland::id),
            Codec.STRING.fieldOf("parent").forGetter(ExpansionIsland::parent),
            Codec.STRING.fieldOf("direction").forGetter(ExpansionIsland::direction),
            Codec.STRING.fieldOf("climate").forGetter(ExpansionIsland::climate),
            Codec.INT.fieldOf("diameter").forGetter(ExpansionIsland::diameter),
            Codec.INT.fieldOf("center_x").forGetter(ExpansionIsland::centerX),
            Codec.INT.fieldOf("center_z").forGetter(ExpansionIsland::centerZ),
            Codec.LONG.fieldOf("seed").forGetter(ExpansionIsland::seed),
            Codec.STRING.fieldOf("relief").forGetter(ExpansionIsland::relief),
            Codec.STRING.fieldOf("status").forGetter(ExpansionIsland::status),
            Codec.INT.fieldOf("generation").forGetter(ExpansionIsland::generation),
            Codec.STRING.optionalFieldOf("reuse_token","").forGetter(ExpansionIsland::reuseToken),
            Codec.STRING.listOf().optionalFieldOf("structure_priorities", List.of()).forGetter(ExpansionIsland::structurePriorities)
    ).apply(instance, ExpansionIsland::new));

    public ExpansionIsland(String id, String parent, String direction, String climate, int diameter, int centerX, int centerZ, long seed, String relief, String status, int generation) {
        this(id,parent,direction,climate,diameter,centerX,centerZ,seed,relief,status,generation,"",List.of());
    }

    public ExpansionIsland(String id, String parent, String direction, String climate, int diameter, int centerX, int centerZ, long seed, String relief, String status, int generation, String reuseToken) {
        this(id,parent,direction,climate,diameter,centerX,centerZ,seed,relief,status,generation,reuseToken,List.of());
    }

    public ExpansionIsland {
        // Both identifiers must be 1 to 32 characters: a lowercase letter, then lowercase letters,
        // digits or underscores.
        if (!id.matches("[a-z][a-z0-9_]{0,31}") || !parent.matches("[a-z][a-z0-9_]{0,31}")) throw new IllegalArgumentException("Invalid island identifier");
        if (!DIRECTIONS.contains(direction) || !CLIMATES.contains(climate) || !reliefs(generation).contains(relief)) throw new IllegalArgumentException("Unknown island profile");
        // Ocean relief is allowed only on non-origin islands of generation 23 or 24 with diameter
        // 512 or 1024.
        if (relief.equals("ocean") && ((generation != 23 && generation != 24) || id.equals("sanctuary") || (diameter != 512 && diameter != 1024))) throw new IllegalArgumentException("Ocean relief requires a generation23 expansion of diameter512 or1024");
        // The origin may also use 724, or 1024 in generation 13 or a spatial generation. For
        // example, a generation 12 island of diameter 1024 is rejected unless its id is sanctuary.
        if (!(spatialGeneration(generation) ? DIAMETERS : LEGACY_DIAMETERS).contains(diameter) && !(id.equals("sanctuary") && (diameter == 724 || ((generation == 13 || spatialGeneration(generation)) && diameter == 1024)))) throw new IllegalArgumentException("Unsupported nominal diameter");
        // Centres must lie within 100000 blocks on each axis and be multiples of 16. The long cast
        // keeps Math.abs from overflowing on Integer.MIN_VALUE.
        if (Math.abs((long)centerX) > 100_000L || Math.abs((long)centerZ) > 100_000L || (centerX & 15) != 0 || (centerZ & 15) != 0) throw new IllegalArgumentException("Invalid island centre");
        if (!List.of("reserved","ready").contains(status) || !(generation == GENERATION || spatialGeneration(generation) || (generation == 13 && id.equals("sanctuary")))) throw new IllegalArgumentException("Unsupported island state or generation");
        if (climate.equals("lost_city") && (!spatialGeneration(generation) || id.equals("sanctuary"))) throw new IllegalArgumentException("Lost City requires a generation 14, 15, 16, 17, 19, 20, 21 or 22 expansion");
        if (reuseToken == null || (!reuseToken.isEmpty() && (!spatialGeneration(generation) || id.equals("sanctuary") || !reuseToken.matches("[0-9a-f]{64}")))) throw new IllegalArgumentException("Invalid void reuse certificate token");
        if (structurePriorities == null || structurePriorities.size() > 64 || structurePriorities.stream().anyMatch(value -> value == null || !value.matches("[a-z0-9_./:-]{1,128}"))) throw new IllegalArgumentException("Invalid structure priority profile");
        // The TreeSet both detects duplicates and sorts, so the stored list is in natural string
        // order, not the order supplied.
        var uniquePriorities = new TreeSet<>(structurePriorities);
        if (uniquePriorities.size() != structurePriorities.size()) throw new IllegalArgumentException("Duplicate structure priority family");
        structurePriorities = List.copyOf(uniquePriorities);
        if (!structurePriorities.isEmpty() && ((generation != 23 && generation != 24) || id.equals("sanctuary"))) throw new IllegalArgumentException("Structure priorities are only available for generation23 expansions");
    }

    /**
     * Returns an origin island of generation 12, which accepts only diameters 64, 128, 256, 512 or
     * 724.
     */
    public static ExpansionIsland origin(int diameter, long worldSeed) { return origin(diameter, worldSeed, GENERATION); }

    public static ExpansionIsland origin(int diameter, long worldSeed, int generation) {
        // The origin is its own parent, sits at 0,0, and uses the world seed directly rather than
        // deriveSeed.
        return new ExpansionIsland("sanctuary", "sanctuary", "north", "temperate", diameter, 0, 0, worldSeed, "natural", "ready", generation);
    }

    public static boolean spatialGeneration(int candidate) {
        return candidate == 14 || candidate == 15 || candidate == 16 || candidate == 17 || candidate == 19 || candidate == 20 || candidate == 21 || candidate == 22 || candidate == 23 || candidate == 24;
    }

    public static List<String> reliefs(int candidateGeneration) { return candidateGeneration == 23 || candidateGeneration == 24 ? RELIEFS23 : RELIEFS; }

    public boolean origin() { return id.equals("sanctuary"); }

    /**
     * For the 724 origin this gives about 724.08 (512 times the square root of two); every other
     * island uses 512.
     */
    public double referenceDiameter() { return origin() && diameter == 724 ? Math.sqrt(2.0) * 512.0 : 512.0; }

    /**
     * Non-origin islands scale by diameter over 512: 1024 gives 2.0 and 64 gives 0.125.
     */
    public double horizontalScale() { return origin() ? 1.0 : diameter / referenceDiameter(); }

    public double radius() { return diameter / 2.0; }

    public int terrainRadius() {
        // Origins in generation 13 or a spatial generation use half the diameter plus 32, so 1024
        // gives 544; 724 always gives 395.
        if ((generation == 13 || spatialGeneration(generation)) && origin()) return diameter == 724 ? 256 + 139 : diameter / 2 + 32;
        // Other islands extend 12.5% beyond their radius, rounded up: diameter 256 gives 144,
        // diameter 64 gives 36.
        return origin() && diameter == 724 ? 256 + 139 : (int)Math.ceil(radius() * 1.125);
    }

    /**
     * Example: a generation 12 island of diameter 256 reserves 144 + 32 + 176 = 352.
     */
    public int reservedRadius() { return terrainRadius() + DECORATION_MARGIN + (spatialGeneration(generation) ? 0 : GENERATION_HALO); }

    /**
     * Uses strict Euclidean distance, so points exactly on the terrain radius are outside.
     */
    public boolean contains(int x, int z) { return Math.hypot((double)x - centerX, (double)z - centerZ) < terrainRadius(); }

    public boolean ownsChunk(int chunkX, int chunkZ) {
        // Clamping the centre into the chunk's block range gives the chunk block nearest the
        // centre; the chunk holding the centre yields distance 0.
        int clampedX = Math.clamp(centerX, chunkX * 16, chunkX * 16 + 15);
        int clampedZ = Math.clamp(centerZ, chunkZ * 16, chunkZ * 16 + 15);
        // Chunks are claimed up to 32 blocks past the terrain radius, so a chunk can be owned even
        // though contains is false for all its blocks.
        return Math.hypot((double)clampedX - centerX, (double)clampedZ - centerZ) <= terrainRadius() + 32;
    }

    public boolean conflicts(ExpansionIsland other) {
        // Only when this island's generation is spatial and both generations match is the check
        // delegated; mixed generations fall through to the box test.
        if (spatialGeneration(generation) && generation == other.generation()) return ExpansionSpatialPlacement14.conflicts(this, other);
        // Box test: the islands conflict when both axis gaps are within the summed reserved radii.
        // Long subtraction keeps the gap from overflowing.
        return Math.abs((long)centerX - other.centerX) <= reservedRadius() + other.reservedRadius()
                && Math.abs((long)centerZ - other.centerZ) <= reservedRadius() + other.reservedRadius();
    }

    /**
     * Copies are rebuilt through the canonical constructor, so they revalidate and can throw just
     * as new instances do.
     */
    public ExpansionIsland ready() { return new ExpansionIsland(id, parent, direction, climate, diameter, centerX, centerZ, seed, relief, "ready", generation, reuseToken, structurePriorities); }

    public ExpansionIsland withReuseToken(String token) { return new ExpansionIsland(id, parent, direction, climate, diameter, centerX, centerZ, seed, relief, status, generation, token, structurePriorities); }

    /**
     * Throws unless the island is a non-origin generation 23 or 24 island, or the list is empty;
     * the stored list comes back sorted and unique.
     */
    public ExpansionIsland withStructurePriorities(List<String> priorities) { return new ExpansionIsland(id, parent, direction, climate, diameter, centerX, centerZ, seed, relief, status, generation, reuseToken, priorities); }

    /**
     * Only the eight DIRECTIONS are mapped; temperate, glacial, autumn, cherry and lost_city are
     * never returned here.
     */
    public static String directionalClimate(String direction) {
        return switch (direction) {
            case "north" -> "boreal";
            case "northeast" -> "cold_humid";
            case "east" -> "humid";
            case "southeast" -> "tropical";
            case "south" -> "warm";
            case "southwest" -> "arid";
            case "west" -> "dry";
            case "northwest" -> "cold_dry";
            default -> throw new IllegalArgumentException("Unknown direction");
        };
    }

    /**
     * Deterministic: the same world seed and id always yield the same seed. Characters are mixed
     * one UTF-16 unit at a time.
     */
    public static long deriveSeed(long worldSeed, String id) {
        // FNV-style hash of the identifier, finished with a 64-bit avalanche mix
        long hash = worldSeed ^ 0xA12E7A510L;
        for (char ch : id.toCharArray()) hash = (hash ^ ch) * 1099511628211L;
        hash = (hash ^ (hash >>> 30)) * -4658895280553007687L;
        hash = (hash ^ (hash >>> 27)) * -7723592293110705685L;
        return hash ^ (hash >>> 31);
    }
}
