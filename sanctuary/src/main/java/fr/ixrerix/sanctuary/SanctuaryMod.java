/*
 * Sets up the mod when Fabric calls onInitialize once at startup. It runs each gameplay service's
 * static register hook in a fixed sequence and installs the demeure eligibility check. It then
 * binds the mod's world-generation codecs and feature types into the game's built-in registries.
 * Every entry is named through ID and id, so each registered key reads "sanctuary:<path>".
 * Built-in registries stop accepting entries after startup, so these writes have to stay inside
 * the initializer.
 */
package fr.ixrerix.sanctuary;

import fr.ixrerix.demeure.DemeureService;
import fr.ixrerix.sanctuary.atlas.AtlasService;
import fr.ixrerix.sanctuary.boats.ChickenBoat;
import fr.ixrerix.sanctuary.boats.CrewBoats;
import fr.ixrerix.sanctuary.building.ColoredBricks;
import fr.ixrerix.sanctuary.cosmetics.AccessoryService;
import fr.ixrerix.sanctuary.expansion.ExpansionBiomeSource;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionCommands;
import fr.ixrerix.sanctuary.expansion.ExpansionDensity;
import fr.ixrerix.sanctuary.expansion.ExpansionRuntime;
import fr.ixrerix.sanctuary.food.FoodKnowledgeService;
import fr.ixrerix.sanctuary.food.FoodSync;
import fr.ixrerix.sanctuary.gems.Gems;
import fr.ixrerix.sanctuary.grave.GraveService;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeNetworking;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;
import fr.ixrerix.sanctuary.knowledge.census.WorldCensusService;
import fr.ixrerix.sanctuary.knowledge.history.MaterialActivityHistory;
import fr.ixrerix.sanctuary.knowledge.structures.StructureCensusService;
import fr.ixrerix.sanctuary.loading.PreloadProgress;
import fr.ixrerix.sanctuary.multiblock.Multiblocks;
import fr.ixrerix.sanctuary.notifications.DiscoveryNotifications;
import fr.ixrerix.sanctuary.operator.OperatorService;
import fr.ixrerix.sanctuary.plans.PlanService;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;
import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;
import fr.ixrerix.sanctuary.progression.ZoomService;
import fr.ixrerix.sanctuary.realtime.RealtimeService;
import fr.ixrerix.sanctuary.recipes.RecipeService;
import fr.ixrerix.sanctuary.sky.VortexClouds;
import fr.ixrerix.sanctuary.stars.ConstellationService;
import fr.ixrerix.sanctuary.stars.StarInspectionService;
import fr.ixrerix.sanctuary.stars.StarService;
import fr.ixrerix.sanctuary.weather.WeatherService;
import fr.ixrerix.sanctuary.worldgen.CavernDecorationsFeature;
import fr.ixrerix.sanctuary.worldgen.CavernGrovesFeature;
import fr.ixrerix.sanctuary.worldgen.CavernIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.CavernShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.LayeredIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.LayeredShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.LowerTerraceVegetationFeature;
import fr.ixrerix.sanctuary.worldgen.MainIslandDensity;
import fr.ixrerix.sanctuary.worldgen.NaturalShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.PopulationDecorationsFeature;
import fr.ixrerix.sanctuary.worldgen.PopulationGrovesFeature;
import fr.ixrerix.sanctuary.worldgen.PopulationIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.PopulationIslandDensity;
import fr.ixrerix.sanctuary.worldgen.PopulationShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.RiftGrovesFeature;
import fr.ixrerix.sanctuary.worldgen.RiftIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.RiftIslandDensity;
import fr.ixrerix.sanctuary.worldgen.RiftShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.SanctuaryBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.ShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.Swamp27Decoration;
import fr.ixrerix.sanctuary.worldgen.TemperateIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.WoodlandGrovesFeature;
import fr.ixrerix.sanctuary.worldgen.WoodlandIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.WoodlandShoreSugarCaneFeature;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundStructures22;
import fr.ixrerix.sanctuary.worldgen.drained307.DryOcean307;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageCommands19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryStructures23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;
import fr.ixrerix.sanctuary.worldgen.underground306.Village306;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SanctuaryMod implements ModInitializer {
    /**
     * Namespace for every identifier built by id, and the logger's name. Changing it renames every
     * registered entry, so data files and saved worlds that refer to "sanctuary:..." ids would no
     * longer resolve.
     */
    public static final String ID = "sanctuary";
    /**
     * Public and static so other classes can log through the same logger, tagged with the mod ID.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(ID);

    /**
     * Prefixes a path with the mod namespace, e.g. id("island_v13") gives sanctuary:island_v13.
     * The path must follow the game's identifier character rules (lowercase letters, digits and a
     * few punctuation marks). Otherwise the factory throws, which during onInitialize would stop
     * mod loading.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(ID, path);
    }

    @Override
    public void onInitialize() {
        // These hooks run one after another on the loading thread in exactly this order. A hook
        // that reads another service's state while registering needs that service placed above it.
        ColoredBricks.register();
        Gems.register();
        VortexClouds.register();
        PreloadProgress.register();
        SanctuaryGameplay.register();
        AccessoryService.register();
        ProgressionService.register();
        OperatorService.register();
        StarService.register();
        ConstellationService.register();
        StarInspectionService.register();
        ChickenBoat.register();
        CrewBoats.register();
        ZoomService.register();
        // A player is eligible for a demeure only with a healthy progression session and progress effects.
        DemeureService.setEligibility(player -> {
            var session = ProgressionService.session(player.level().getServer());
            // Short-circuit order matters: session is checked for null before its healthy field is
            // read, and ProgressEffects.get runs only for a healthy session. Traced: no session
            // gives false; a healthy session with no effects for this player gives false; both
            // present gives true.
            return session != null && session.healthy
                    && ProgressEffects.get(player) != null;
        });
        AtlasService.register();
        WorldCensusService.register();
        StructureCensusService.register();
        MaterialActivityHistory.register();
        BlockKnowledgeService.register();
        BlockKnowledgeNetworking.register();
        RecipeService.register();
        DiscoveryNotifications.register();
        RealtimeService.register();
        WeatherService.register();
        PlanService.register();
        Statuary.register();
        FoodSync.register();
        FoodKnowledgeService.register();
        GraveService.register();
        // The chunk generator and biome source share the path expansion_lab, which works because
        // each registry keeps its own key set. Within one registry a path may appear only once.
        // These ids are what the "type" field of generator and biome source data refers to.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("expansion_lab"), ExpansionChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("expansion_lab"), ExpansionBiomeSource.CODEC);
        // World data whose density function "type" is sanctuary:expansion_island is decoded
        // through ExpansionDensity.CODEC.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, id("expansion_island"), ExpansionDensity.CODEC);
        ExpansionRuntime.register();
        ExpansionCommands.register();
        HeritageCommands19.register();
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, id("main_island"), MainIslandDensity.CODEC);
        // Each island_vNN id is written twice, once as a chunk generator and once as a biome
        // source. Each pairs a SanctuaryChunkGenerator codec with the SanctuaryBiomeSource codec
        // of the same suffix, e.g. CITY15_CODEC on both sides for island_v15.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v13"), SanctuaryChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v13"), SanctuaryBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v14"), SanctuaryChunkGenerator.CITY_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v14"), SanctuaryBiomeSource.CITY_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v15"), SanctuaryChunkGenerator.CITY15_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v15"), SanctuaryBiomeSource.CITY15_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v16"), SanctuaryChunkGenerator.CITY16_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v16"), SanctuaryBiomeSource.CITY16_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v17"), SanctuaryChunkGenerator.RUINS17_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v17"), SanctuaryBiomeSource.RUINS17_CODEC);
        LostCityStructures.register();
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v19"), SanctuaryChunkGenerator.HERITAGE19_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v19"), SanctuaryBiomeSource.HERITAGE19_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v20"), SanctuaryChunkGenerator.ARCHITECTURE20_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v20"), SanctuaryBiomeSource.ARCHITECTURE20_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v21"), SanctuaryChunkGenerator.NETWORK21_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v21"), SanctuaryBiomeSource.NETWORK21_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v22"), SanctuaryChunkGenerator.SELECTIVE22_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v22"), SanctuaryBiomeSource.SELECTIVE22_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v23"), SanctuaryChunkGenerator.SECRETS23_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v23"), SanctuaryBiomeSource.SECRETS23_CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("island_v24"), SanctuaryChunkGenerator.AERIAL24_CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("island_v24"), SanctuaryBiomeSource.AERIAL24_CODEC);
        AerialStructures24.register();
        Village306.register();
        DryOcean307.register();
        MineralSanctuaryStructures23.register();
        TransitStructures21.register();
        LostCityUndergroundStructures22.register();
        HeritageStructures19.register();
        RuinsStructures17.register();
        // The island families below (population, temperate, layered, woodland, rift, cavern)
        // register under descriptive ids instead of version numbers. A family need not provide
        // every kind: temperate_island, for instance, only adds a biome source here, while
        // rift_island adds a density function, a biome source and two features.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, id("population_island"), PopulationIslandDensity.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("population_island"), PopulationIslandBiomeSource.CODEC);
        // Feature ids are what configured-feature data names as its feature, so renaming
        // swamp27_decoration or any other path here breaks that data.
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("swamp27_decoration"), Swamp27Decoration.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("population_groves"), PopulationGrovesFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("population_decorations"), PopulationDecorationsFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("population_shore_sugar_cane"), PopulationShoreSugarCaneFeature.CODEC);
        // shore_sugar_cane and natural_shore_sugar_cane are separate ids backed by separate
        // classes. The family-specific sugar cane features are likewise distinct entries, not
        // aliases.
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("shore_sugar_cane"), ShoreSugarCaneFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("natural_shore_sugar_cane"), NaturalShoreSugarCaneFeature.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("temperate_island"), TemperateIslandBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("layered_shore_sugar_cane"), LayeredShoreSugarCaneFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("lower_terrace_vegetation"), LowerTerraceVegetationFeature.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("layered_island"), LayeredIslandBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("woodland_island"), WoodlandIslandBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("woodland_shore_sugar_cane"), WoodlandShoreSugarCaneFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("woodland_groves"), WoodlandGrovesFeature.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, id("rift_island"), RiftIslandDensity.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("rift_island"), RiftIslandBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("rift_groves"), RiftGrovesFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("rift_shore_sugar_cane"), RiftShoreSugarCaneFeature.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("cavern_island"), CavernIslandBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("cavern_groves"), CavernGrovesFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("cavern_decorations"), CavernDecorationsFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id("cavern_shore_sugar_cane"), CavernShoreSugarCaneFeature.CODEC);
        Multiblocks.register();
        // Reached only if every call above returned normally. An exception from any register step
        // propagates out of onInitialize and skips this line.
        LOGGER.info("Sanctuary initialized: the Sanctuary world preset is available.");
    }
}
