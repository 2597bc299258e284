package fr.ixrerix.sanctuary.expansion;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Biome source of the expansion laboratory: each island picks vanilla biomes from its climate,
 * relief and height, with variation and moisture drawn from the island seed, so the same island
 * always gets the same biomes whatever the world's climate noise.
 */
public class ExpansionBiomeSource extends BiomeSource {
    /** Every biome the resolver can return outside ocean islands, as identifier strings. */
    public static final List<String> REQUIRED_BIOMES = Stream.of(
            "the_void", "plains", "meadow", "forest", "birch_forest", "flower_forest", "dark_forest",
            "old_growth_birch_forest", "pale_garden", "cherry_grove", "taiga", "old_growth_pine_taiga",
            "old_growth_spruce_taiga", "snowy_taiga", "grove", "snowy_plains", "ice_spikes", "snowy_slopes",
            "frozen_peaks", "stony_peaks", "windswept_hills", "windswept_forest", "swamp", "jungle",
            "sparse_jungle", "bamboo_jungle", "savanna", "savanna_plateau", "desert", "badlands",
            "wooded_badlands", "lush_caves", "dripstone_caves", "sulfur_caves"
    ).map(name -> Identifier.withDefaultNamespace(name).toString()).toList();
    /**
     * Only the biome list is serialised. A decoded source has no islands until setIslands is
     * called.
     */
    public static final MapCodec<ExpansionBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.biomes)).apply(i, ExpansionBiomeSource::new));
    /** Reference heights under which an island column may turn into a cave biome. */
    private static final double CAVE_CEILING = 176.0;

    private final List<Holder<Biome>> biomes;
    private final Map<String, Holder<Biome>> byName = new HashMap<>();
    /** Replaced whole by setIslands, so resolvers read either the old list or the new one. */
    private volatile List<ExpansionIsland> islands = List.of();

    /** Every required biome is looked up here, so a list missing one fails at construction. */
    public ExpansionBiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
        // A required biome missing from the list throws IllegalArgumentException with its
        // identifier.
        for (String name : REQUIRED_BIOMES) byName.put(name, find(Identifier.parse(name)));
    }

    @Override
    protected MapCodec<? extends ExpansionBiomeSource> codec() { return CODEC; }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() { return biomes.stream(); }

    public List<ExpansionIsland> islands() { return islands; }

    public void setIslands(List<ExpansionIsland> islands) { this.islands = List.copyOf(islands); }

    /** The first island whose terrain disc holds the column, or null over the void. */
    public ExpansionIsland islandAt(int x, int z) {
        for (ExpansionIsland island : islands) if (island.contains(x, z)) return island;
        return null;
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // Quart coordinates become block coordinates, e.g. quart 10 is block 40. The list is read
        // again for every sample.
        return (quartX, quartY, quartZ) -> resolve(islands(), quartX * 4, quartY * 4, quartZ * 4);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BiomeResolver createResolverForChunk(Climate.Sampler sampler, int minQuartX, int minQuartY, int minQuartZ,
                                                int quartSizeX, int quartSizeY, int quartSizeZ) {
        // One island list per chunk, so every sample of the chunk sees the same islands.
        List<ExpansionIsland> snapshot = islands();
        return (quartX, quartY, quartZ) -> resolve(snapshot, quartX * 4, quartY * 4, quartZ * 4);
    }

    /** Biome of a block position; the first island covering the column decides. */
    protected Holder<Biome> resolve(List<ExpansionIsland> snapshot, int x, int y, int z) {
        ExpansionIsland island = null;
        for (ExpansionIsland candidate : snapshot) {
            if (candidate.contains(x, z)) {
                island = candidate;
                break;
            }
        }
        // Columns outside every island are void at every height.
        if (island == null) return biome("the_void");
        if (ExpansionOcean23.active(island)) {
            ExpansionOcean23.Column column = ExpansionOcean23.column(island, x, z);
            if (column.water()) return biome(oceanBiome(island, column));
            // The raised rim around the basin is shore; beyond it the island is land as usual.
            if (column.influence() > 0.0) return biome(ExpansionOcean23.shoreBiome(island));
        }
        // The noise scale grows with the island but never drops below 24 blocks, e.g. radius 200
        // gives 60 and radius 50 gives 24.
        double scale = Math.max(24.0, island.radius() * 0.30);
        double dx = (double) x - island.centerX();
        double dz = (double) z - island.centerZ();
        // Different seed masks keep variation and moisture independent fields of one island seed.
        // Moisture uses a scale 0.8 times smaller, so it changes faster.
        double variation = noise(island.seed() ^ 0xB10A5E1L, dx / scale, dz / scale);
        double moisture = noise(island.seed() ^ 0x3015757L, dx / (scale * 0.8), dz / (scale * 0.8));
        double elevation = ExpansionRelief.referenceY(island, y);
        // A cave column below the ceiling with moisture between -0.20 and 0.10 falls through to
        // the surface palette. Volcanoes are always sulfur caves there.
        if (elevation < CAVE_CEILING) {
            if (island.relief().equals("volcano")) return biome("sulfur_caves");
            if (moisture > 0.10) return biome("lush_caves");
            if (moisture < -0.20) return biome("dripstone_caves");
        }
        // The crater check comes after the cave check, so crater columns below the ceiling stay
        // caves.
        if (island.relief().equals("volcano") && ExpansionRelief.inCrater(island, x, z)) return biome("stony_peaks");
        return biome(climateBiome(island.climate(), elevation, variation, moisture));
    }

    /** Picks a cold biome name from elevation, variation and moisture thresholds. */
    protected String borealBiome(double elevation, double variation, double moisture) {
        // Order matters: above 262 wins over the 240 band, and both win over moisture.
        if (elevation > 262.0D) return "snowy_slopes";
        if (elevation > 240.0D) return "snowy_taiga";
        if (moisture > 0.30D) return "old_growth_spruce_taiga";
        return variation > 0.25D ? "old_growth_pine_taiga" : "taiga";
    }

    /** Ocean family of a water column, chosen by the island climate and the depth. */
    protected String oceanBiome(ExpansionIsland island, ExpansionOcean23.Column column) {
        return ExpansionOcean23.biome(island, column);
    }

    private String climateBiome(String climate, double elevation, double variation, double moisture) {
        // The summit threshold of 258 sits above the 236 and 244 bands used below, so those bands
        // only apply under it.
        boolean summit = elevation > 258.0D;
        return switch (climate) {
            case "boreal" -> borealBiome(elevation, variation, moisture);
            case "glacial" -> summit ? "frozen_peaks" : variation > 0.35D ? "ice_spikes"
                    : elevation > 236.0D ? "snowy_slopes" : "snowy_plains";
            case "cold_humid" -> summit ? "frozen_peaks" : moisture > 0.15D ? "old_growth_spruce_taiga"
                    : variation > 0.30D ? "windswept_forest" : "grove";
            case "humid" -> summit ? "stony_peaks" : moisture > 0.25D ? "swamp"
                    : variation > 0.20D ? "dark_forest" : variation < -0.35D ? "pale_garden" : "forest";
            case "tropical" -> summit ? "stony_peaks" : moisture > 0.30D ? "bamboo_jungle"
                    : moisture < -0.20D ? "sparse_jungle" : "jungle";
            case "warm" -> summit ? "stony_peaks" : elevation > 236.0D ? "savanna_plateau"
                    : moisture > 0.35D ? "sparse_jungle" : "savanna";
            case "arid" -> summit || variation > 0.30D ? "badlands" : moisture > 0.25D ? "wooded_badlands" : "desert";
            case "dry" -> summit ? "stony_peaks" : moisture > 0.20D ? "savanna" : variation > 0.25D ? "windswept_hills" : "plains";
            case "cold_dry" -> summit ? "frozen_peaks" : variation > 0.25D ? "windswept_hills"
                    : moisture < -0.20D ? "snowy_plains" : "taiga";
            case "autumn" -> summit ? "stony_peaks" : moisture > 0.20D ? "dark_forest"
                    : variation > 0.10D ? "old_growth_birch_forest" : "birch_forest";
            // Any variation above -0.30 gives cherry_grove, so meadow appears only where variation
            // is strongly negative.
            case "cherry" -> summit ? "stony_peaks" : elevation > 236.0D || variation > -0.30D ? "cherry_grove" : "meadow";
            // lost_city has no summit rule, so even the highest columns are forest or plains.
            case "lost_city" -> moisture > 0.30D ? "forest" : "plains";
            // Temperate, and any climate without its own palette.
            default -> summit ? "stony_peaks" : elevation > 244.0D ? "meadow" : moisture > 0.30D ? "birch_forest"
                    : moisture < -0.30D ? "flower_forest" : variation < -0.35D ? "plains" : "forest";
        };
    }

    private Holder<Biome> biome(String name) {
        String id = Identifier.withDefaultNamespace(name).toString();
        Holder<Biome> known = byName.get(id);
        // Ocean biomes are not required by this source, so they are looked up on first use.
        return known != null ? known : find(Identifier.withDefaultNamespace(name));
    }

    private Holder<Biome> find(Identifier id) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, id);
        return biomes.stream().filter(biome -> biome.is(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing expansion biome: " + id));
    }

    /** Smooth lattice noise in -1..1, the same construction as the relief noise. */
    private static double noise(long seed, double x, double z) {
        // Math.floor keeps negative positions in the right cell, e.g. -0.5 gives cell -1 with a
        // fraction of 0.5.
        long ix = (long) Math.floor(x), iz = (long) Math.floor(z);
        double fx = smoothstep(x - ix), fz = smoothstep(z - iz);
        double a = lattice(seed, ix, iz), b = lattice(seed, ix + 1, iz);
        double c = lattice(seed, ix, iz + 1), d = lattice(seed, ix + 1, iz + 1);
        // Bilinear blend of the four cell corners. The result stays inside the range of the corner
        // values, so within -1..1.
        double near = a + (b - a) * fx;
        return near + ((c + (d - c) * fx) - near) * fz;
    }

    private static double lattice(long seed, long x, long z) {
        // The three multiply-xorshift rounds spread the two cell coordinates and the seed over all
        // 64 bits.
        long value = seed ^ (x * -7046029254386353131L) ^ (z * 7146057691288625177L);
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        // The top 53 bits give a double in [0, 1). Times 2 minus 1 gives [-1, 1).
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    private static double smoothstep(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        // Smoothstep has zero slope at 0 and 1, so the noise has no creases at cell edges. For
        // example, 0.25 maps to 0.15625 and 0.5 stays 0.5.
        return value * value * (3.0 - 2.0 * value);
    }
}
