/*
 * Chooses a cave-world biome for each position from ten biome holders that the codec reads from
 * data by field name. The resolver turns quart coordinates into block coordinates and samples the
 * climate temperature and humidity noise at y 0, so both vary only horizontally. Those two values
 * and the block y go to CavernBiomePalette.select, and the enum it returns is mapped to the
 * matching holder. collectPossibleBiomes reports the same ten holders the resolver can return.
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

public final class CavernIslandBiomeSource extends BiomeSource {
    /**
     * Registry keys for the ten biomes, each created in the mod's namespace by key.
     */
    public static final ResourceKey<Biome> OAK_FOREST = key("cavern_oak_forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = key("cavern_birch_forest");
    public static final ResourceKey<Biome> CLEARING = key("cavern_clearing");
    public static final ResourceKey<Biome> DRY_WOODLAND = key("cavern_dry_woodland");
    public static final ResourceKey<Biome> ROCKY_HEATH = key("cavern_rocky_heath");
    public static final ResourceKey<Biome> DARK_GROVE = key("cavern_dark_grove");
    public static final ResourceKey<Biome> BAMBOO_GROVE = key("cavern_bamboo_grove");
    public static final ResourceKey<Biome> SULFUR_DEPTHS = key("cavern_sulfur_depths");
    public static final ResourceKey<Biome> LUSH_CAVES = key("cavern_lush_caves");
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = key("cavern_dripstone_caves");

    /**
     * Each field is read with fieldOf and has no default, so data missing any of the ten names
     * fails to decode. The group order has to match the constructor's parameter order, because
     * apply passes the values by position.
     */
    public static final MapCodec<CavernIslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Biome.CODEC.fieldOf("oak_forest")
                            .forGetter(source -> source.oakForest),
                    Biome.CODEC.fieldOf("birch_forest")
                            .forGetter(source -> source.birchForest),
                    Biome.CODEC.fieldOf("clearing").forGetter(source -> source.clearing),
                    Biome.CODEC.fieldOf("dry_woodland").forGetter(source -> source.dryWoodland),
                    Biome.CODEC.fieldOf("rocky_heath").forGetter(source -> source.rockyHeath),
                    Biome.CODEC.fieldOf("dark_grove").forGetter(source -> source.darkGrove),
                    Biome.CODEC.fieldOf("bamboo_grove").forGetter(source -> source.bambooGrove),
                    Biome.CODEC.fieldOf("sulfur_depths").forGetter(source -> source.sulfurDepths),
                    Biome.CODEC.fieldOf("lush_caves").forGetter(source -> source.lushCaves),
                    Biome.CODEC.fieldOf("dripstone_caves")
                            .forGetter(source -> source.dripstoneCaves)
            ).apply(instance, CavernIslandBiomeSource::new));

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

    /**
     * The holders are stored as given and are returned unchanged by both the codec getters and the
     * resolver.
     */
    public CavernIslandBiomeSource(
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
    protected MapCodec<CavernIslandBiomeSource> codec() {
        return CODEC;
    }

    /**
     * Has to list every holder the resolver can return, or the generator will not know about a
     * biome it is handed.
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
                sulfurDepths,
                lushCaves,
                dripstoneCaves);
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // Each quart coordinate is multiplied by 4 to get a block coordinate, so quartX 5 becomes
        // x 20.
        return (quartX, quartY, quartZ) -> {
            int x = quartX * 4;
            int y = quartY * 4;
            int z = quartZ * 4;
            // The temperature noise is used as a variation input rather than as heat. Sampling at
            // y 0 keeps the two climate values fixed down a column, so only y can change the
            // choice with depth.
            float variation = sampler.temperature().sampleValue(x, 0, z);
            float moisture = sampler.humidity().sampleValue(x, 0, z);
            // The switch has no default branch, so a new palette constant will not compile until
            // it is given a case here.
            return switch (CavernBiomePalette.select(y, variation, moisture)) {
                case OAK_FOREST -> oakForest;
                case BIRCH_FOREST -> birchForest;
                case CLEARING -> clearing;
                case DRY_WOODLAND -> dryWoodland;
                case ROCKY_HEATH -> rockyHeath;
                case DARK_GROVE -> darkGrove;
                case BAMBOO_GROVE -> bambooGrove;
                case SULFUR_DEPTHS -> sulfurDepths;
                case LUSH_CAVES -> lushCaves;
                case DRIPSTONE_CAVES -> dripstoneCaves;
            };
        };
    }

    /**
     * Keys are created in the BIOME registry under the id that SanctuaryMod.id builds from the
     * path.
     */
    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, SanctuaryMod.id(path));
    }
}
