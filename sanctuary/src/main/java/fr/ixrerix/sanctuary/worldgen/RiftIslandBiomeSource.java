/*
 * Picks one of eight rift biomes for each quarter-resolution position. It passes the height and
 * the climate sampler's temperature and humidity to RiftBiomePalette.select, then maps the answer
 * to the matching biome holder. The eight holders come from the codec's named fields and are
 * listed as the possible biomes, and they are the only values the resolver returns.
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
 * Selects the rift biomes from height and the sampled temperature and
 * humidity.
 */
public final class RiftIslandBiomeSource extends BiomeSource {
    /**
     * Keys in the mod's namespace for the eight biomes; nothing in this class reads them.
     */
    public static final ResourceKey<Biome> OAK_FOREST = key("rift_oak_forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = key("rift_birch_forest");
    public static final ResourceKey<Biome> CLEARING = key("rift_clearing");
    public static final ResourceKey<Biome> DRY_WOODLAND = key("rift_dry_woodland");
    public static final ResourceKey<Biome> ROCKY_HEATH = key("rift_rocky_heath");
    public static final ResourceKey<Biome> DARK_GROVE = key("rift_dark_grove");
    public static final ResourceKey<Biome> BAMBOO_GROVE = key("rift_bamboo_grove");
    public static final ResourceKey<Biome> SULFUR_DEPTHS = key("rift_sulfur_depths");

    /**
     * Every field is required, so a definition missing any of the eight biomes fails to decode.
     * The field order matches the constructor's parameter order.
     */
    public static final MapCodec<RiftIslandBiomeSource> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Biome.CODEC.fieldOf("oak_forest")
                            .forGetter(source -> source.oakForest),
                    Biome.CODEC.fieldOf("birch_forest")
                            .forGetter(source -> source.birchForest),
                    Biome.CODEC.fieldOf("clearing")
                            .forGetter(source -> source.clearing),
                    Biome.CODEC.fieldOf("dry_woodland")
                            .forGetter(source -> source.dryWoodland),
                    Biome.CODEC.fieldOf("rocky_heath")
                            .forGetter(source -> source.rockyHeath),
                    Biome.CODEC.fieldOf("dark_grove")
                            .forGetter(source -> source.darkGrove),
                    Biome.CODEC.fieldOf("bamboo_grove")
                            .forGetter(source -> source.bambooGrove),
                    Biome.CODEC.fieldOf("sulfur_depths")
                            .forGetter(source -> source.sulfurDepths)
            ).apply(instance, RiftIslandBiomeSource::new));

    private final Holder<Biome> oakForest;
    private final Holder<Biome> birchForest;
    private final Holder<Biome> clearing;
    private final Holder<Biome> dryWoodland;
    private final Holder<Biome> rockyHeath;
    private final Holder<Biome> darkGrove;
    private final Holder<Biome> bambooGrove;
    private final Holder<Biome> sulfurDepths;

    public RiftIslandBiomeSource(
            Holder<Biome> oakForest,
            Holder<Biome> birchForest,
            Holder<Biome> clearing,
            Holder<Biome> dryWoodland,
            Holder<Biome> rockyHeath,
            Holder<Biome> darkGrove,
            Holder<Biome> bambooGrove,
            Holder<Biome> sulfurDepths
    ) {
        this.oakForest = oakForest;
        this.birchForest = birchForest;
        this.clearing = clearing;
        this.dryWoodland = dryWoodland;
        this.rockyHeath = rockyHeath;
        this.darkGrove = darkGrove;
        this.bambooGrove = bambooGrove;
        this.sulfurDepths = sulfurDepths;
    }

    protected MapCodec<RiftIslandBiomeSource> codec() {
        return CODEC;
    }

    /**
     * Lists the same eight holders that the resolver can return.
     */
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(
                oakForest,
                birchForest,
                clearing,
                dryWoodland,
                rockyHeath,
                darkGrove,
                bambooGrove,
                sulfurDepths
        );
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // Quart coordinates are multiplied by 4 to get block coordinates, so quart (3, 16, -2)
        // becomes block (12, 64, -8).
        return (quartX, quartY, quartZ) -> {
            int x = quartX * 4;
            int y = quartY * 4;
            int z = quartZ * 4;
            // Climate is sampled at y 0, so temperature and humidity depend only on x and z.
            // Height affects the choice only through the y passed to select.
            float temperature = sampler.temperature().sampleValue(x, 0, z);
            float humidity = sampler.humidity().sampleValue(x, 0, z);
            // This switch expression has no default, so it must cover every value select can
            // return. A new palette value needs a case here or the code will not compile.
            return switch (RiftBiomePalette.select(y, temperature, humidity)) {
                case OAK_FOREST -> oakForest;
                case BIRCH_FOREST -> birchForest;
                case CLEARING -> clearing;
                case DRY_WOODLAND -> dryWoodland;
                case ROCKY_HEATH -> rockyHeath;
                case DARK_GROVE -> darkGrove;
                case BAMBOO_GROVE -> bambooGrove;
                case SULFUR_DEPTHS -> sulfurDepths;
            };
        };
    }

    /**
     * Builds a biome registry key from a path in the mod's namespace.
     */
    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, SanctuaryMod.id(path));
    }
}
