/*
 * Builds a biome source that takes the expansion island biome chosen by the parent class and may
 * replace it with a woodland population biome, a lost-city biome or, in generation 24, a swamp27
 * cave biome. The constructor looks up every biome holder it needs from the supplied list and
 * fails at once if one is absent. The generation number decides which extra biomes are required
 * and which codec serializes the source. Both resolver factories send every lookup through
 * resolveCombined. City plans and the expedition revision are mutable state set after construction
 * and read during resolution.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.AncientExpeditions002;
import fr.ixrerix.sanctuary.expansion.ExpansionBiomeSource;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

public final class SanctuaryBiomeSource extends ExpansionBiomeSource {
    /**
     * Key of the biome returned inside swamp27 volumes; the constructor requires it, and
     * resolveCombined returns it, only when the generation is 24.
     */
    public static final ResourceKey<Biome> SWAMP27 = ResourceKey.create(Registries.BIOME, SanctuaryMod.id("swamp27_caves"));
    /**
     * Parent list plus the ten population-island biomes and SWAMP27, as identifier strings;
     * SWAMP27 is listed even though the constructor looks it up only for generation 24.
     */
    public static final List<String> REQUIRED_BIOMES = Stream.concat(ExpansionBiomeSource.REQUIRED_BIOMES.stream(), Stream.of(
            PopulationIslandBiomeSource.OAK_FOREST,
            PopulationIslandBiomeSource.BIRCH_FOREST,
            PopulationIslandBiomeSource.CLEARING,
            PopulationIslandBiomeSource.DRY_WOODLAND,
            PopulationIslandBiomeSource.ROCKY_HEATH,
            PopulationIslandBiomeSource.DARK_GROVE,
            PopulationIslandBiomeSource.BAMBOO_GROVE,
            PopulationIslandBiomeSource.SULFUR_DEPTHS,
            PopulationIslandBiomeSource.LUSH_CAVES,
            PopulationIslandBiomeSource.DRIPSTONE_CAVES,
            SWAMP27
    ).map(key -> key.identifier().toString())).toList();
    /**
     * Every codec stores only the biome list, so the generation is not written out but fixed by
     * which codec decodes it; this one goes through the public constructor and always yields
     * generation 13.
     */
    public static final MapCodec<SanctuaryBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, SanctuaryBiomeSource::new));
    /**
     * Decodes as generation 14, yet codec() returns it for any city-enabled generation that has no
     * codec of its own.
     */
    public static final MapCodec<SanctuaryBiomeSource> CITY_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 14)));
    /**
     * The remaining codecs differ only in the generation passed to the private constructor;
     * codec() must map each generation back to the same codec, or a save reloads with another
     * generation.
     */
    public static final MapCodec<SanctuaryBiomeSource> CITY15_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 15)));
    public static final MapCodec<SanctuaryBiomeSource> CITY16_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 16)));
    public static final MapCodec<SanctuaryBiomeSource> RUINS17_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 17)));
    public static final MapCodec<SanctuaryBiomeSource> HERITAGE19_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 19)));
    public static final MapCodec<SanctuaryBiomeSource> ARCHITECTURE20_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 20)));
    public static final MapCodec<SanctuaryBiomeSource> NETWORK21_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 21)));
    public static final MapCodec<SanctuaryBiomeSource> SELECTIVE22_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 22)));
    public static final MapCodec<SanctuaryBiomeSource> SECRETS23_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 23)));
    public static final MapCodec<SanctuaryBiomeSource> AERIAL24_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf()
            .fieldOf("biomes").forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 24)));

    /**
     * Immutable copy of the input list; every codec writes it back, and required() searches it.
     */
    private final List<Holder<Biome>> allBiomes;
    private final PopulationIslandBiomeSource population;
    private final boolean cities;
    private final int generation;
    /**
     * Not final and not carried by any codec, so a decoded source starts at 0 until
     * setExpeditionRevision is called; copy() carries it over, and only the value 2 changes any
     * rule.
     */
    private int expeditionRevision;
    private final Holder<Biome> cityBiome;
    private final Holder<Biome> swamp27;
    /**
     * Replaced whole by setCityPlans with an immutable copy, and volatile so lookups on other
     * threads see the latest map; it starts empty, so no city biome appears until plans are set.
     */
    private volatile Map<String, LostCityPlan> cityPlans = Map.of();

    public SanctuaryBiomeSource(List<Holder<Biome>> biomes) {
        this(biomes, 13);
    }

    /**
     * Each required() call throws IllegalArgumentException on a missing biome, so an incomplete
     * list fails here rather than during resolution.
     */
    private SanctuaryBiomeSource(List<Holder<Biome>> biomes, int generation) {
        super(biomes);
        this.generation = generation;
        this.cities = ExpansionIsland.spatialGeneration(generation);
        // Must be assigned before any required() call below, because required() searches this
        // field.
        this.allBiomes = List.copyOf(biomes);
        this.swamp27 = generation == 24 ? required(SWAMP27) : null;
        // For generations 23 and 24 the ocean biomes are only checked for presence; their holders
        // are discarded.
        if (generation == 23 || generation == 24) {
            for (String name : ExpansionOcean23.BIOMES) required(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)));
        }
        // cityBiome stays null when cities are off, and resolveCombined reads it only when cities
        // is true.
        this.cityBiome = cities ? required(ResourceKey.create(Registries.BIOME, SanctuaryMod.id("lost_city"))) : null;
        this.population = new PopulationIslandBiomeSource(
                required(PopulationIslandBiomeSource.OAK_FOREST),
                required(PopulationIslandBiomeSource.BIRCH_FOREST),
                required(PopulationIslandBiomeSource.CLEARING),
                required(PopulationIslandBiomeSource.DRY_WOODLAND),
                required(PopulationIslandBiomeSource.ROCKY_HEATH),
                required(PopulationIslandBiomeSource.DARK_GROVE),
                required(PopulationIslandBiomeSource.BAMBOO_GROVE),
                required(PopulationIslandBiomeSource.SULFUR_DEPTHS),
                required(PopulationIslandBiomeSource.LUSH_CAVES),
                required(PopulationIslandBiomeSource.DRIPSTONE_CAVES)
        );
    }

    /**
     * Rebuilds from the same list and generation, so the copy repeats every biome lookup and gets
     * its own population source; it keeps the expedition revision but not the city plans, which
     * start empty.
     */
    public SanctuaryBiomeSource copy() {
        SanctuaryBiomeSource copy = new SanctuaryBiomeSource(allBiomes, generation);
        copy.setExpeditionRevision(expeditionRevision);
        return copy;
    }

    public void setExpeditionRevision(int revision) { expeditionRevision = revision; }

    @Override
    protected String borealBiome(double elevation, double variation, double moisture) {
        // Revision 2 hands the boreal choice to AncientExpeditions002; any other value, including
        // the default 0, keeps the parent's rule.
        return expeditionRevision == 2 ? AncientExpeditions002.borealBiome(elevation, variation, moisture)
                : super.borealBiome(elevation, variation, moisture);
    }

    @Override
    protected String oceanBiome(ExpansionIsland island, ExpansionOcean23.Column column) {
        // Under revision 2 the island with id ari_waters always gets warm_ocean, whatever the
        // column; other islands and revisions use the parent rule.
        return expeditionRevision == 2 && island.id().equals("ari_waters")
                ? "warm_ocean" : super.oceanBiome(island, column);
    }

    public boolean citiesEnabled() { return cities; }
    public int generation() { return generation; }

    public void setCityPlans(Map<String, LostCityPlan> plans) { cityPlans = Map.copyOf(plans); }

    /**
     * Generations 15 to 24 map to their own codecs, except 18, which has none; any other
     * generation gets CITY_CODEC when cities are on and CODEC otherwise. For example, generation
     * 20 returns ARCHITECTURE20_CODEC, which decodes back to 20.
     */
    @Override protected MapCodec<SanctuaryBiomeSource> codec() {
        return generation == 24 ? AERIAL24_CODEC
                : generation == 23 ? SECRETS23_CODEC
                : generation == 22 ? SELECTIVE22_CODEC
                : generation == 21 ? NETWORK21_CODEC
                : generation == 20 ? ARCHITECTURE20_CODEC
                : generation == 19 ? HERITAGE19_CODEC
                : generation == 17 ? RUINS17_CODEC
                : generation == 16 ? CITY16_CODEC
                : generation == 15 ? CITY15_CODEC
                : cities ? CITY_CODEC : CODEC;
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // The population resolver is built once and shared by every lookup, but islands() is
        // called again on each lookup, unlike the chunk variant.
        BiomeResolver woodlands = population.createResolver(sampler);
        return (quartX, quartY, quartZ) -> resolveCombined(islands(), woodlands, quartX, quartY, quartZ);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BiomeResolver createResolverForChunk(Climate.Sampler sampler, int minQuartX, int minQuartY, int minQuartZ,
                                                int quartSizeX, int quartSizeY, int quartSizeZ) {
        // The island list is read once, so every lookup for this chunk resolves against the same
        // list.
        List<ExpansionIsland> snapshot = islands();
        BiomeResolver woodlands = population.createResolver(sampler);
        return (quartX, quartY, quartZ) -> resolveCombined(snapshot, woodlands, quartX, quartY, quartZ);
    }

    /**
     * Scales quart coordinates by 4 to block coordinates, e.g. quart (10, 20, -3) becomes block
     * (40, 80, -12), and takes the parent's biome. Overrides then apply in order: the
     * generation-24 swamp27 volume; parent cave biomes and heights outside 0 to 383, kept as the
     * parent chose; a lost-city plan; an origin island's woodland biome; otherwise the parent
     * result.
     */
    private Holder<Biome> resolveCombined(List<ExpansionIsland> snapshot, BiomeResolver woodlands,
                                          int quartX, int quartY, int quartZ) {
        int x = quartX * 4;
        int y = quartY * 4;
        int z = quartZ * 4;
        Holder<Biome> laboratory = super.resolve(snapshot, x, y, z);
        // Block heights 72 to 187 inclusive; swamp27 is non-null only in generation 24, so this
        // branch never returns null.
        if (generation == 24 && y >= 72 && y < 188) {
            // Only the first origin island covering this column is checked.
            for (ExpansionIsland island : snapshot) {
                if (!island.origin() || !island.contains(x, z)) continue;
                // The woodland biome is sampled only once an origin island covers the column,
                // which skips this extra lookup elsewhere.
                Holder<Biome> lower = woodlands.getNoiseBiome(quartX, quartY, quartZ);
                // A spot counts as cave if either the parent gave a vanilla cave biome or the
                // woodland resolver gave one of its cave biomes or the dark grove.
                boolean cave = laboratory.is(Biomes.LUSH_CAVES) || laboratory.is(Biomes.DRIPSTONE_CAVES)
                        || laboratory.is(Biomes.SULFUR_CAVES) || lower.is(PopulationIslandBiomeSource.LUSH_CAVES)
                        || lower.is(PopulationIslandBiomeSource.DRIPSTONE_CAVES)
                        || lower.is(PopulationIslandBiomeSource.SULFUR_DEPTHS)
                        || lower.is(PopulationIslandBiomeSource.DARK_GROVE);
                // The volume test takes offsets from the island centre: with centre (100, -50),
                // block (120, 90, -40) is passed as (20, 90, 10).
                if (cave && Swamp27Volumes.contains(island.seed(), island.diameter(), x - island.centerX(), y, z - island.centerZ())) {
                    return swamp27;
                }
                break;
            }
        }
        // Parent cave biomes and heights outside 0 to 383 skip the city and woodland overrides.
        if (y < 0 || y >= 384 || laboratory.is(Biomes.LUSH_CAVES) || laboratory.is(Biomes.DRIPSTONE_CAVES)
                || laboratory.is(Biomes.SULFUR_CAVES)) return laboratory;
        for (ExpansionIsland island : snapshot) {
            // Islands are scanned in list order and the first rule that matches wins. The city
            // check comes before the woodland rule, so a city island shows the city biome inside
            // its plan and woodland elsewhere. A missing plan simply falls through.
            if (cities && island.generation() == generation && island.contains(x, z)) {
                LostCityPlan plan = cityPlans.get(island.id());
                if (plan != null && plan.contains(x, y, z)) return cityBiome;
            }
            if (island.origin() && island.contains(x, z)) {
                return woodlands.getNoiseBiome(quartX, quartY, quartZ);
            }
        }
        return laboratory;
    }

    /**
     * Returns the first matching holder, so duplicates in the list do no harm; if none matches,
     * the exception names the identifier.
     */
    private Holder<Biome> required(ResourceKey<Biome> key) {
        return allBiomes.stream().filter(biome -> biome.is(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing Sanctuary biome: " + key.identifier()));
    }
}
