/*
 * Supplies biomes for a dimension from five configured biome holders, which CODEC stores under the
 * five named fields. The resolver reads the climate sampler's temperature and humidity noise at Y
 * 0 and picks a biome by fixed thresholds. Because quartY is ignored, every height in a column
 * gets the same biome.
 */
package fr.ixrerix.sanctuary.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class TemperateIslandBiomeSource extends BiomeSource {
	public static final MapCodec<TemperateIslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
		Biome.CODEC.fieldOf("forest").forGetter(source -> source.forest),
		Biome.CODEC.fieldOf("plains").forGetter(source -> source.plains),
		Biome.CODEC.fieldOf("birch_forest").forGetter(source -> source.birchForest),
		Biome.CODEC.fieldOf("flower_forest").forGetter(source -> source.flowerForest),
		Biome.CODEC.fieldOf("dappled_forest").forGetter(source -> source.dappledForest)
	).apply(instance, TemperateIslandBiomeSource::new));

	private final Holder<Biome> forest;
	private final Holder<Biome> plains;
	private final Holder<Biome> birchForest;
	private final Holder<Biome> flowerForest;
	private final Holder<Biome> dappledForest;

	public TemperateIslandBiomeSource(Holder<Biome> forest, Holder<Biome> plains,
			Holder<Biome> birchForest, Holder<Biome> flowerForest, Holder<Biome> dappledForest) {
		this.forest = forest;
		this.plains = plains;
		this.birchForest = birchForest;
		this.flowerForest = flowerForest;
		this.dappledForest = dappledForest;
	}

	@Override protected MapCodec<TemperateIslandBiomeSource> codec() { return CODEC; }

	@Override protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// Lists the same five holders that the resolver can return.
		return Stream.of(forest, plains, birchForest, flowerForest, dappledForest);
	}

	@Override public BiomeResolver createResolver(Climate.Sampler sampler) {
		return (quartX, quartY, quartZ) -> {
			// Resolver coordinates are in quarter-block units, and multiplying by 4 gives block
			// coordinates, so quartX 10 samples x = 40.
			final int x = quartX * 4;
			final int z = quartZ * 4;
			final float variation = sampler.temperature().sampleValue(x, 0, z);
			final float moisture = sampler.humidity().sampleValue(x, 0, z);
			// Temperature is tested first, so humidity decides only when variation lies in [-0.28,
			// 0.18]; variation 0.1 with moisture 0.3 returns birchForest.
			if (variation > 0.18F) return dappledForest;
			if (variation < -0.28F) return plains;
			if (moisture > 0.25F) return birchForest;
			if (moisture < -0.3F) return flowerForest;
			return forest;
		};
	}
}
