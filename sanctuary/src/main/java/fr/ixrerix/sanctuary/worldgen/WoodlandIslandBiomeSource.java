/*
 * Picks one of eight configured biomes for each quart position, using the climate sampler's
 * temperature and humidity together with the block height. The eight holders come from the codec,
 * are reported as the possible set, and are the only values the resolver returns.
 * WoodlandBiomePalette.select makes the choice itself.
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

public final class WoodlandIslandBiomeSource extends BiomeSource {

    /**
     * Registry keys for the eight woodland biomes in the mod's namespace.
     */
    public static final ResourceKey<Biome> OAK_FOREST = key("woodland_oak_forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = key("woodland_birch_forest");
    public static final ResourceKey<Biome> CLEARING = key("woodland_clearing");
    public static final ResourceKey<Biome> DRY_WOODLAND = key("woodland_dry_woodland");
    public static final ResourceKey<Biome> ROCKY_HEATH = key("woodland_rocky_heath");
    public static final ResourceKey<Biome> DARK_GROVE = key("woodland_dark_grove");
    public static final ResourceKey<Biome> BAMBOO_GROVE = key("woodland_bamboo_grove");
    public static final ResourceKey<Biome> SULFUR_DEPTHS = key("woodland_sulfur_depths");

    /**
     * Every field is required. The group's order must match the constructor's parameter order,
     * because apply passes the decoded holders by position.
     */
    public static final MapCodec<WoodlandIslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.CODEC.fieldOf("oak_forest").forGetter(source -> source.oakForest),
            Biome.CODEC.fieldOf("birch_forest").forGetter(source -> source.birchForest),
            Biome.CODEC.fieldOf("clearing").forGetter(source -> source.clearing),
            Biome.CODEC.fieldOf("dry_woodland").forGetter(source -> source.dryWoodland),
            Biome.CODEC.fieldOf("rocky_heath").forGetter(source -> source.rockyHeath),
            Biome.CODEC.fieldOf("dark_grove").forGetter(source -> source.darkGrove),
            Biome.CODEC.fieldOf("bamboo_grove").forGetter(source -> source.bambooGrove),
            Biome.CODEC.fieldOf("sulfur_depths").forGetter(source -> source.sulfurDepths)
    ).apply(instance, WoodlandIslandBiomeSource::new));

    private final Holder<Biome> oakForest;
    private final Holder<Biome> birchForest;
    private final Holder<Biome> clearing;
    private final Holder<Biome> dryWoodland;
    private final Holder<Biome> rockyHeath;
    private final Holder<Biome> darkGrove;
    private final Holder<Biome> bambooGrove;
    private final Holder<Biome> sulfurDepths;

    public WoodlandIslandBiomeSource(
            Holder<Biome> oakForest,
            Holder<Biome> birchForest,
            Holder<Biome> clearing,
            Holder<Biome> dryWoodland,
            Holder<Biome> rockyHeath,
            Holder<Biome> darkGrove,
            Holder<Biome> bambooGrove,
            Holder<Biome> sulfurDepths) {
        this.oakForest = oakForest;
        this.birchForest = birchForest;
        this.clearing = clearing;
        this.dryWoodland = dryWoodland;
        this.rockyHeath = rockyHeath;
        this.darkGrove = darkGrove;
        this.bambooGrove = bambooGrove;
        this.sulfurDepths = sulfurDepths;
    }

    @Override
    protected MapCodec<WoodlandIslandBiomeSource> codec() {
        return CODEC;
    }

    /**
     * Lists the same eight holders the resolver can return, so the game is told about every biome
     * this source produces.
     */
    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(
                oakForest,
                birchForest,
                clearing,
                dryWoodland,
                rockyHeath,
                darkGrove,
                bambooGrove,
                sulfurDepths);
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // Quart coordinates are scaled by 4 to block coordinates: quart (3, 16, -2) samples block
        // (12, 64, -8).
        return (quartX, quartY, quartZ) -> {
            int x = quartX << 2;
            int y = quartY << 2;
            int z = quartZ << 2;
            // Climate is sampled at y 0, so temperature and humidity vary only horizontally;
            // height affects the choice only through the y passed to select.
            float variation = sampler.temperature().sampleValue(x, 0, z);
            float moisture = sampler.humidity().sampleValue(x, 0, z);
            // The switch has no default, so select must return one of these eight constants, and
            // any new palette value would need its own case here.
            return switch (WoodlandBiomePalette.select(y, variation, moisture)) {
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
     * Builds a biome registry key from a path under the mod's id.
     */
    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, SanctuaryMod.id(path));
    }
}
