/*
 * Supplies biomes for the population island from ten holders given by the codec. The resolver
 * turns each quart position into block coordinates and samples the climate sampler's temperature
 * and humidity for that column. CavernBiomePalette.select then picks a slot from the block height
 * and those two values, and the switch maps that slot back to the matching holder.
 * collectPossibleBiomes must list the same ten holders that the resolver can return.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Biome source for the population island. Each of the ten biome slots is supplied by the codec,
 * and the choice per position is delegated to CavernBiomePalette.
 */
public final class PopulationIslandBiomeSource extends BiomeSource {
	/**
	 * Registry keys in the biome registry, built by key(); they name biome entries by id, while
	 * the resolver returns the holders passed in through the codec.
	 */
	public static final ResourceKey<Biome> OAK_FOREST = key("population_oak_forest");
	public static final ResourceKey<Biome> BIRCH_FOREST = key("population_birch_forest");
	public static final ResourceKey<Biome> CLEARING = key("population_clearing");
	public static final ResourceKey<Biome> DRY_WOODLAND = key("population_dry_woodland");
	public static final ResourceKey<Biome> ROCKY_HEATH = key("population_rocky_heath");
	public static final ResourceKey<Biome> DARK_GROVE = key("population_dark_grove");
	public static final ResourceKey<Biome> BAMBOO_GROVE = key("population_bamboo_grove");
	public static final ResourceKey<Biome> SULFUR_DEPTHS = key("population_sulfur_depths");
	public static final ResourceKey<Biome> LUSH_CAVES = key("population_lush_caves");
	public static final ResourceKey<Biome> DRIPSTONE_CAVES = key("population_dripstone_caves");

	/**
	 * Every slot is read with fieldOf and has no default, so decoding fails unless all ten are
	 * present. The group order must match the constructor's parameter order, because apply passes
	 * the values by position.
	 */
	public static final MapCodec<PopulationIslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Biome.CODEC.fieldOf("oak_forest").forGetter(source -> source.oakForest),
			Biome.CODEC.fieldOf("birch_forest").forGetter(source -> source.birchForest),
			Biome.CODEC.fieldOf("clearing").forGetter(source -> source.clearing),
			Biome.CODEC.fieldOf("dry_woodland").forGetter(source -> source.dryWoodland),
			Biome.CODEC.fieldOf("rocky_heath").forGetter(source -> source.rockyHeath),
			Biome.CODEC.fieldOf("dark_grove").forGetter(source -> source.darkGrove),
			Biome.CODEC.fieldOf("bamboo_grove").forGetter(source -> source.bambooGrove),
			Biome.CODEC.fieldOf("sulfur_depths").forGetter(source -> source.sulfurDepths),
			Biome.CODEC.fieldOf("lush_caves").forGetter(source -> source.lushCaves),
			Biome.CODEC.fieldOf("dripstone_caves").forGetter(source -> source.dripstoneCaves)
	).apply(instance, PopulationIslandBiomeSource::new));

	/**
	 * These holders are fixed at construction, and the resolver only ever returns one of them.
	 */
	private final Holder<Biome> oakForest;
	private final Holder<Biome> birchForest;
	private final Holder<Biome> clearing;
	private final Holder<Biome> dryWoodland;
	private final Holder<Biome> rockyHeath;
	private final Holder<Biome> darkGrove;
	private final Holder<Biome> bambooGrove;
	private final Holder<Biome> sulfurDepths;
	private final Holder<Biome> lushCaves;
	private final Holder<Biome> dripstoneCaves;

	public PopulationIslandBiomeSource(
			Holder<Biome> oakForest,
			Holder<Biome> birchForest,
			Holder<Biome> clearing,
			Holder<Biome> dryWoodland,
			Holder<Biome> rockyHeath,
			Holder<Biome> darkGrove,
			Holder<Biome> bambooGrove,
			Holder<Biome> sulfurDepths,
			Holder<Biome> lushCaves,
			Holder<Biome> dripstoneCaves
	) {
		this.oakForest = oakForest;
		this.birchForest = birchForest;
		this.clearing = clearing;
		this.dryWoodland = dryWoodland;
		this.rockyHeath = rockyHeath;
		this.darkGrove = darkGrove;
		this.bambooGrove = bambooGrove;
		this.sulfurDepths = sulfurDepths;
		this.lushCaves = lushCaves;
		this.dripstoneCaves = dripstoneCaves;
	}

	@Override
	protected MapCodec<PopulationIslandBiomeSource> codec() {
		return CODEC;
	}

	/**
	 * Keep this list in step with the switch in createResolver, because it is the set of biomes
	 * this source declares it can produce.
	 */
	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return Stream.of(
				this.oakForest,
				this.birchForest,
				this.clearing,
				this.dryWoodland,
				this.rockyHeath,
				this.darkGrove,
				this.bambooGrove,
				this.sulfurDepths,
				this.lushCaves,
				this.dripstoneCaves
		);
	}

	@Override
	public BiomeResolver createResolver(Climate.Sampler sampler) {
		return (quartX, quartY, quartZ) -> {
			// A quart is four blocks, so quart 3 maps to block 12; the palette receives block
			// coordinates.
			int x = quartX * 4;
			int y = quartY * 4;
			int z = quartZ * 4;
			// Temperature and humidity are sampled at y 0, so they vary only by column, and any
			// change with height comes from y alone.
			return switch (CavernBiomePalette.select(
					y,
					sampler.temperature().sampleValue(x, 0, z),
					sampler.humidity().sampleValue(x, 0, z)
			)) {
				case OAK_FOREST -> this.oakForest;
				case BIRCH_FOREST -> this.birchForest;
				case CLEARING -> this.clearing;
				case DRY_WOODLAND -> this.dryWoodland;
				case ROCKY_HEATH -> this.rockyHeath;
				case DARK_GROVE -> this.darkGrove;
				case BAMBOO_GROVE -> this.bambooGrove;
				case SULFUR_DEPTHS -> this.sulfurDepths;
				case LUSH_CAVES -> this.lushCaves;
				case DRIPSTONE_CAVES -> this.dripstoneCaves;
			};
		};
	}

	/**
	 * Wraps the path with SanctuaryMod.id and binds it to the biome registry.
	 */
	private static ResourceKey<Biome> key(String path) {
		return ResourceKey.create(Registries.BIOME, SanctuaryMod.id(path));
	}
}
