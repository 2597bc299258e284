/*
 * Supplies the layered dimension's biomes. It holds five biome holders read through the codec, and
 * its resolver samples climate temperature and humidity for each quart position, passes them with
 * the block height to LayeredBiomePalette.select, and maps the returned Kind to its holder. Both
 * climate values are sampled at y 0, so they vary only horizontally, and height affects the result
 * only through select's elevation bands.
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

public final class LayeredIslandBiomeSource extends BiomeSource {
    /**
     * Keys in the mod's namespace for the five biomes, built by key.
     */
    public static final ResourceKey<Biome> MEADOW = key("layered_meadow");
    public static final ResourceKey<Biome> FLOWER_MEADOW = key("layered_flower_meadow");
    public static final ResourceKey<Biome> LOWER_GROVE = key("layered_lower_grove");
    public static final ResourceKey<Biome> MOSSY_TERRACES = key("layered_mossy_terraces");
    public static final ResourceKey<Biome> ROCKY_TERRACES = key("layered_rocky_terraces");

    /**
     * Serialized field names, one per Kind; the decoded holders are passed to the constructor in
     * this same order.
     */
    public static final MapCodec<LayeredIslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.CODEC.fieldOf("meadow").forGetter(source -> source.meadow),
            Biome.CODEC.fieldOf("flower_meadow").forGetter(source -> source.flowerMeadow),
            Biome.CODEC.fieldOf("lower_grove").forGetter(source -> source.lowerGrove),
            Biome.CODEC.fieldOf("mossy_terraces").forGetter(source -> source.mossyTerraces),
            Biome.CODEC.fieldOf("rocky_terraces").forGetter(source -> source.rockyTerraces)
    ).apply(instance, LayeredIslandBiomeSource::new));

    private final Holder<Biome> meadow;
    private final Holder<Biome> flowerMeadow;
    private final Holder<Biome> lowerGrove;
    private final Holder<Biome> mossyTerraces;
    private final Holder<Biome> rockyTerraces;

    public LayeredIslandBiomeSource(Holder<Biome> meadow, Holder<Biome> flowerMeadow,
                                    Holder<Biome> lowerGrove, Holder<Biome> mossyTerraces,
                                    Holder<Biome> rockyTerraces) {
        this.meadow = meadow;
        this.flowerMeadow = flowerMeadow;
        this.lowerGrove = lowerGrove;
        this.mossyTerraces = mossyTerraces;
        this.rockyTerraces = rockyTerraces;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Lists exactly the five holders the resolver can return.
        return Stream.of(meadow, flowerMeadow, lowerGrove, mossyTerraces, rockyTerraces);
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (quartX, quartY, quartZ) -> {
            // Quart coordinates become block coordinates by multiplying by 4; for example, quartY
            // 45 gives y 180.
            int x = quartX << 2;
            int y = quartY << 2;
            int z = quartZ << 2;
            // The temperature channel is the value passed to select as twoDimensionalDepth.
            float twoDimensionalDepth = sampler.temperature().sampleValue(x, 0, z);
            float moisture = sampler.humidity().sampleValue(x, 0, z);
            // The switch covers every Kind with no default, so adding a Kind needs a new case
            // here.
            return switch (LayeredBiomePalette.select(y, twoDimensionalDepth, moisture)) {
                case MEADOW -> meadow;
                case FLOWER_MEADOW -> flowerMeadow;
                case LOWER_GROVE -> lowerGrove;
                case MOSSY_TERRACES -> mossyTerraces;
                case ROCKY_TERRACES -> rockyTerraces;
            };
        };
    }

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, SanctuaryMod.id(path));
    }
}
