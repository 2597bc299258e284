/*
 * Assigns biomes by layering two overlays on the biomes the parent source picks from the island
 * list: a lost-city biome inside planned city volumes, and a separate woodland and cave resolver
 * on origin islands. Each lookup first takes the parent's result, keeps it outside the 0 to 383
 * height band and where the parent gave lush, dripstone or sulfur caves, and otherwise walks the
 * islands in order for the first overlay that applies. The generation number fixes whether cities
 * are active and which codec writes the source back out. City plans start empty and are swapped in
 * whole through setCityPlans, so the city biome appears only after plans have been supplied.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionBiomeSource;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

public final class SanctuaryBiomeSource extends ExpansionBiomeSource {
	/**
	 * The parent's required ids followed by the ten population biomes the constructor resolves,
	 * each written as its identifier string.
	 */
	public static final List<String> REQUIRED_BIOMES = Stream.concat(ExpansionBiomeSource.REQUIRED_BIOMES.stream(), Stream.of(
		PopulationIslandBiomeSource.OAK_FOREST, PopulationIslandBiomeSource.BIRCH_FOREST,
		PopulationIslandBiomeSource.CLEARING, PopulationIslandBiomeSource.DRY_WOODLAND,
		PopulationIslandBiomeSource.ROCKY_HEATH, PopulationIslandBiomeSource.DARK_GROVE,
		PopulationIslandBiomeSource.BAMBOO_GROVE, PopulationIslandBiomeSource.SULFUR_DEPTHS,
		PopulationIslandBiomeSource.LUSH_CAVES, PopulationIslandBiomeSource.DRIPSTONE_CAVES
	).map(key -> key.identifier().toString())).toList();
	/**
	 * Each codec stores only the biome list, so the generation is fixed by which codec decodes it:
	 * CODEC goes through the public constructor and gives 13, CITY_CODEC gives 14, and the others
	 * give the number in their names.
	 */
	public static final MapCodec<SanctuaryBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, SanctuaryBiomeSource::new));
	public static final MapCodec<SanctuaryBiomeSource> CITY_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 14)));
	public static final MapCodec<SanctuaryBiomeSource> CITY15_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 15)));
	public static final MapCodec<SanctuaryBiomeSource> CITY16_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 16)));
	public static final MapCodec<SanctuaryBiomeSource> RUINS17_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 17)));
	public static final MapCodec<SanctuaryBiomeSource> HERITAGE19_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 19)));
	public static final MapCodec<SanctuaryBiomeSource> ARCHITECTURE20_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 20)));
	public static final MapCodec<SanctuaryBiomeSource> NETWORK21_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Biome.CODEC.listOf().fieldOf("biomes")
		.forGetter(source -> source.allBiomes)).apply(i, biomes -> new SanctuaryBiomeSource(biomes, 21)));
	private final List<Holder<Biome>> allBiomes;
	private final PopulationIslandBiomeSource population;
	private final boolean cities;
	private final int generation;
	private final Holder<Biome> cityBiome;
	/**
	 * Volatile and only ever replaced by an immutable copy, so a resolver running on another
	 * thread sees either the whole old map or the whole new one.
	 */
	private volatile Map<String, LostCityPlan> cityPlans = Map.of();

	public SanctuaryBiomeSource(List<Holder<Biome>> biomes) {
		this(biomes, 13);
	}

	/**
	 * The lost_city biome is looked up only when cities are enabled, so it is required only then;
	 * every required lookup throws IllegalArgumentException if its biome is absent from the list.
	 */
	private SanctuaryBiomeSource(List<Holder<Biome>> biomes, int generation) {
		super(biomes);
		this.generation = generation;
		this.cities = ExpansionIsland.spatialGeneration(generation);
		allBiomes = List.copyOf(biomes);
		cityBiome = cities ? required(ResourceKey.create(Registries.BIOME, SanctuaryMod.id("lost_city"))) : null;
		population = new PopulationIslandBiomeSource(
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
	 * The copy keeps the biomes and generation but not the city plans, which start empty again.
	 */
	public SanctuaryBiomeSource copy() {
		return new SanctuaryBiomeSource(allBiomes, generation);
	}

	public boolean citiesEnabled() {
		return cities;
	}

	public int generation() {
		return generation;
	}

	public void setCityPlans(Map<String, LostCityPlan> plans) {
		cityPlans = Map.copyOf(plans);
	}

	@Override
	protected MapCodec<SanctuaryBiomeSource> codec() {
		// Generations 15, 16, 17, 19, 20 and 21 each have their own codec; any other value picks
		// CITY_CODEC when cities are enabled and CODEC otherwise.
		return generation == 21 ? NETWORK21_CODEC : generation == 20 ? ARCHITECTURE20_CODEC : generation == 19 ? HERITAGE19_CODEC : generation == 17 ? RUINS17_CODEC : generation == 16 ? CITY16_CODEC : generation == 15 ? CITY15_CODEC : cities ? CITY_CODEC : CODEC;
	}

	@Override
	public BiomeResolver createResolver(Climate.Sampler sampler) {
		BiomeResolver woodlands = population.createResolver(sampler);
		// islands() is called again on every lookup, so island changes made after this resolver is
		// created are still seen.
		return (quartX, quartY, quartZ) -> resolveCombined(islands(), woodlands, quartX, quartY, quartZ);
	}

	@Override
	public BiomeResolver createResolverForChunk(Climate.Sampler sampler, int minQuartX, int minQuartY,
			int minQuartZ, int quartSizeX, int quartSizeY, int quartSizeZ) {
		// Taken once so every quart in this chunk resolves against the same island list.
		List<ExpansionIsland> snapshot = islands();
		BiomeResolver woodlands = population.createResolver(sampler);
		return (quartX, quartY, quartZ) -> resolveCombined(snapshot, woodlands, quartX, quartY, quartZ);
	}

	private Holder<Biome> resolveCombined(List<ExpansionIsland> islands, BiomeResolver woodlands,
			int quartX, int quartY, int quartZ) {
		// A shift by 2 turns quart coordinates into block coordinates, for example quart 5 becomes
		// block 20.
		int x = quartX << 2;
		int y = quartY << 2;
		int z = quartZ << 2;
		Holder<Biome> laboratory = super.resolve(islands, x, y, z);
		// Parent results below 0, at or above 384, or in the three cave biomes are final, so
		// neither overlay replaces them.
		if (y < 0 || y >= 384 || laboratory.is(Biomes.LUSH_CAVES)
			|| laboratory.is(Biomes.DRIPSTONE_CAVES) || laboratory.is(Biomes.SULFUR_CAVES)) return laboratory;
		// The first island that matches decides the biome, so list order matters; on a city island
		// outside its plan volume, lookup falls through to the origin check on that same island.
		for (ExpansionIsland island : islands) {
			if (cities && island.generation() == generation && island.contains(x, z)) {
				// An island with no plan under its id never yields the city biome.
				LostCityPlan plan = cityPlans.get(island.id());
				if (plan != null && plan.contains(x, y, z)) return cityBiome;
			}
			if (island.origin() && island.contains(x, z)) {
				// The woodland resolver gets the original quart coordinates, not the block
				// coordinates.
				return woodlands.getNoiseBiome(quartX, quartY, quartZ);
			}
		}
		return laboratory;
	}

	/**
	 * Linear search returning the first holder that matches the key.
	 */
	private Holder<Biome> required(ResourceKey<Biome> key) {
		return allBiomes.stream().filter(holder -> holder.is(key)).findFirst()
			.orElseThrow(() -> new IllegalArgumentException("Missing Sanctuary biome: " + key.identifier()));
	}
}
