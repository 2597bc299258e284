package fr.ixrerix.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.expansion.ExpansionBiomeSource;
import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.familiar.FamiliarCatalog;
import fr.ixrerix.sanctuary.familiar.FamiliarProfile;
import fr.ixrerix.sanctuary.gems.Gems;
import fr.ixrerix.sanctuary.progression.AtomicJson;
import fr.ixrerix.sanctuary.worldgen.CavernDecorationsFeature;
import fr.ixrerix.sanctuary.worldgen.CavernIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.IslandCapacity;
import fr.ixrerix.sanctuary.worldgen.LayeredIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.PopulationDecorationsFeature;
import fr.ixrerix.sanctuary.worldgen.PopulationIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.RiftIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuaryBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuarySpawn;
import fr.ixrerix.sanctuary.worldgen.WoodlandIslandBiomeSource;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialRenderer24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundStructures22;
import fr.ixrerix.sanctuary.worldgen.drained307.DryOcean307;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryStructures23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;
import fr.ixrerix.sanctuary.worldgen.underground306.Village306;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** The data the code asks the host for by key is shipped in the mod's resources and parses as JSON. */
class DataFilesTest {
    /**
     * Collects every path first and checks them all at the end. Each check uses the path as its
     * message, so a failure names the missing or malformed file.
     */
    @Test
    void everyKeyTheCodeBuildsHasAJsonFile() {
        List<String> paths = new ArrayList<>();
        // Structures: the KEY of every structure family.
        for (ResourceKey<?> key : List.of(LostCityStructures.KEY, LostCityUndergroundStructures22.KEY,
                RuinsStructures17.KEY, HeritageStructures19.KEY, TransitStructures21.KEY,
                MineralSanctuaryStructures23.KEY, Village306.KEY, DryOcean307.KEY, AerialStructures24.KEY)) {
            // A key maps to data/<namespace>/<registry path>/<path>.json. The registry path keeps
            // its folders, such as worldgen/.
            paths.add(path(key));
        }
        // Biomes: the constants of the island biome sources, and those SanctuaryBiomeSource requires.
        for (Class<?> source : List.of(PopulationIslandBiomeSource.class, CavernIslandBiomeSource.class,
                RiftIslandBiomeSource.class, WoodlandIslandBiomeSource.class, LayeredIslandBiomeSource.class)) {
            // constants() fails on a class with no static ResourceKey field, so a source that
            // loses its keys cannot pass by checking nothing.
            constants(source).forEach(key -> paths.add(path(key)));
        }
        paths.add(path(SanctuaryBiomeSource.SWAMP27));
        paths.add(path(ResourceKey.create(Registries.BIOME, SanctuaryMod.id("lost_city"))));
        // Origin island by player count (SanctuaryChunkGenerator.context and naturalMasses306), and
        // the settings ExpansionChunkGenerator.context reads for the other islands.
        for (IslandCapacity capacity : List.of(IslandCapacity.FIVE, IslandCapacity.TEN, IslandCapacity.TWENTY)) {
            // The file name comes from players(). A capacity with players() n needs
            // data/sanctuary/worldgen/noise_settings/unified_n.json and
            // data/sanctuary/worldgen/density_function/population_n.json.
            paths.add(path(ResourceKey.create(Registries.NOISE_SETTINGS, SanctuaryMod.id("unified_" + capacity.players()))));
            paths.add(path(ResourceKey.create(Registries.DENSITY_FUNCTION, SanctuaryMod.id("population_" + capacity.players()))));
        }
        paths.add(path(SanctuarySpawn.POPULATION_5_SETTINGS));
        paths.add(path(SanctuarySpawn.POPULATION_10_SETTINGS));
        // The geodes the decoration features look up.
        constants(CavernDecorationsFeature.class).forEach(key -> paths.add(path(key)));
        constants(PopulationDecorationsFeature.class).forEach(key -> paths.add(path(key)));
        // Gem ores: the placed feature of each family and the biome tag that selects it.
        for (Gems.Family family : Gems.FAMILIES) {
            paths.add(path(ResourceKey.create(Registries.PLACED_FEATURE, SanctuaryMod.id("ore_" + family.id()))));
            // A tag adds "tags/" after the namespace, giving
            // data/sanctuary/tags/worldgen/biome/has_ore/<family id>.json.
            paths.add(path(TagKey.create(Registries.BIOME, SanctuaryMod.id("has_ore/" + family.id()))));
        }
        // The chest loot table of every aerial site kind.
        for (AerialPlan24.Kind kind : AerialPlan24.Kind.values()) {
            // The loot table is asked of a built site, so each kind needs one site its constructor
            // accepts; site() supplies it.
            paths.add(path(AerialRenderer24.loot(site(kind))));
        }
        // World preset (SanctuaryWorldOptionsMixin), its overworld dimension type (SanctuarySky), and
        // the world preset tag that lists it.
        paths.add(path(ResourceKey.create(Registries.WORLD_PRESET, SanctuaryMod.id("sanctuary"))));
        // These are written as literal paths because no key constant for them is referenced here.
        paths.add("data/sanctuary/dimension_type/sanctuary_640.json");
        paths.add("data/minecraft/tags/worldgen/world_preset/normal.json");
        // The village start pool VillagePlanner306 writes into the re-encoded plains village.
        paths.add("data/sanctuary/worldgen/template_pool/underground306/zombie_plains_starts.json");
        // json() already fails on a missing resource; this assertion also rejects a null parse
        // result.
        for (String path : paths) {
            assertNotNull(json(path), path);
        }
    }

    @Test
    void worldPresetIsListedAndGivesItsBiomeSourceEveryBiomeItRequires() {
        // contains() compares JSON elements, so the tag entry must be exactly the string
        // "sanctuary:sanctuary", the id of data/sanctuary/worldgen/world_preset/sanctuary.json.
        assertTrue(json("data/minecraft/tags/worldgen/world_preset/normal.json").getAsJsonObject()
                .getAsJsonArray("values").contains(new JsonPrimitive("sanctuary:sanctuary")));
        JsonArray listed = json("data/sanctuary/worldgen/world_preset/sanctuary.json").getAsJsonObject()
                .getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").getAsJsonObject("generator")
                .getAsJsonObject("biome_source").getAsJsonArray("biomes");
        // What the ExpansionBiomeSource and SanctuaryBiomeSource constructors look up.
        List<String> required = new ArrayList<>(ExpansionBiomeSource.REQUIRED_BIOMES);
        // BIOMES holds bare names, so the vanilla namespace is prefixed to match the preset's
        // "namespace:path" entries.
        ExpansionOcean23.BIOMES.forEach(name -> required.add("minecraft:" + name));
        constants(PopulationIslandBiomeSource.class).forEach(key -> required.add(key.identifier().toString()));
        required.add(SanctuaryBiomeSource.SWAMP27.identifier().toString());
        required.add(SanctuaryMod.id("lost_city").toString());
        for (String biome : required) {
            assertTrue(listed.contains(new JsonPrimitive(biome)), biome);
        }
    }

    @Test
    void everyIslandFeatureTheModRegistersIsPlacedByABiome() throws IOException {
        // The feature type registry is read below, so the host has to be started first.
        Launcher.start();
        Set<String> placed = new HashSet<>();
        // Lists the biome folder through the file system, so the test resources must be an
        // unpacked directory and not a jar.
        try (Stream<Path> biomes = Files.list(Path.of(DataFilesTest.class.getResource("/data/sanctuary/worldgen/biome").getPath()))) {
            for (Path biome : biomes.toList()) {
                // "features" holds one array per generation step, each listing placed feature ids.
                for (JsonElement step : json("data/sanctuary/worldgen/biome/" + biome.getFileName()).getAsJsonObject().getAsJsonArray("features")) {
                    for (JsonElement id : step.getAsJsonArray()) {
                        // Two hops: the placed feature's "feature" names a configured feature,
                        // whose "type" is the registered feature type. An inline object in place
                        // of an id would fail getAsString().
                        String feature = json(path(ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(id.getAsString()))))
                                .getAsJsonObject().get("feature").getAsString();
                        placed.add(json(path(ResourceKey.create(Registries.FEATURE, Identifier.parse(feature))))
                                .getAsJsonObject().get("type").getAsString());
                    }
                }
            }
        }
        // Nothing but a biome's feature list runs these types (SanctuaryMod registers them only). gem_ore goes in
        // through Gems' biome modification, and the two plain shore canes serve the vanilla biomes of their islands.
        for (Identifier type : BuiltInRegistries.FEATURE_TYPE.keySet()) {
            // Only the mod's own types are required; vanilla types are never checked.
            if (type.getNamespace().equals("sanctuary")
                    && !List.of("gem_ore", "shore_sugar_cane", "natural_shore_sugar_cane").contains(type.getPath())) {
                assertTrue(placed.contains(type.toString()), type.toString());
            }
        }
    }

    @Test
    void everyBlockTheModRegistersHasItsLootTableUnlessBuiltWithNone() {
        Launcher.start();
        for (Map.Entry<ResourceKey<Block>, Block> block : BuiltInRegistries.BLOCK.entrySet()) {
            // Vanilla blocks are skipped. A block with no loot table gives an empty Optional and
            // is not checked.
            if (block.getKey().identifier().getNamespace().equals(SanctuaryMod.ID)) {
                // blocks/<id>, which the block reads its drops from unless it was built with noLootTable().
                block.getValue().getLootTable().ifPresent(key -> assertItemsRegistered(json(path(key))));
            }
        }
    }

    @Test
    void familiarCatalogueLoadsWithAFamiliarForEveryCompanionType() {
        FamiliarCatalog catalog = FamiliarCatalog.bundled();
        // The starter draw offers every companion type with an egg, and a power needs its familiar; FamiliarBrain
        // (flanking and the creaking's freeze) and FamiliarActions (the bat's marks) name some of them by id.
        for (CompanionType type : CompanionType.values()) {
            // The profile id is "sanctuary:" plus the type id, and its entity must be the vanilla
            // entity with that same id.
            FamiliarProfile profile = catalog.get("sanctuary:" + type.id());
            assertNotNull(profile, type.id());
            assertEquals("minecraft:" + type.id(), profile.entity());
            // Locale.ROOT keeps the lower-casing independent of the default locale, so a constant
            // named RARE must read "rare".
            assertEquals(type.rarity.name().toLowerCase(Locale.ROOT), profile.rarity(), type.id());
        }
    }

    /** Where the host reads an entry of a data registry: data/namespace/registry/path.json. */
    private static String path(ResourceKey<?> key) {
        // For example, sanctuary:lost_city in the biome registry gives
        // data/sanctuary/worldgen/biome/lost_city.json.
        return "data/" + key.identifier().getNamespace() + "/" + key.registry().getPath() + "/" + key.identifier().getPath() + ".json";
    }

    private static String path(TagKey<?> tag) {
        // The world preset tag sanctuary... minecraft:normal gives
        // data/minecraft/tags/worldgen/world_preset/normal.json, the same literal path used above.
        return "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().identifier().getPath() + "/" + tag.location().getPath() + ".json";
    }

    /** Every static ResourceKey constant of the class, private ones included. */
    private static List<ResourceKey<?>> constants(Class<?> type) {
        List<ResourceKey<?>> keys = new ArrayList<>();
        // Only fields declared by this class count, not inherited ones. setAccessible lets private
        // constants be read, and get(null) is valid because the field is static.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    field.setAccessible(true);
                    keys.add((ResourceKey<?>) field.get(null));
                } catch (IllegalAccessException error) {
                    throw new AssertionError(error);
                }
            }
        }
        assertFalse(keys.isEmpty(), type.getName());
        return keys;
    }

    /** A site of the kind that AerialPlan24.Site accepts (merchants have a fixed 11 by 28 by 18 gabarit). */
    private static AerialPlan24.Site site(AerialPlan24.Kind kind) {
        // The two merchant kinds get their fixed dimensions; every other kind gets a 40 by 28 by
        // 40 box.
        boolean merchant = kind == AerialPlan24.Kind.MERCHANT_PROVISIONS || kind == AerialPlan24.Kind.MERCHANT_TOOLS;
        return merchant ? new AerialPlan24.Site("site", kind, 0, 100, 0, 11, 18, 28, 0, 0L, 0, 100, 0, false)
                : new AerialPlan24.Site("site", kind, 0, 100, 0, 40, 28, 40, 0, 0L, 0, 100, 0, false);
    }

    /** Every item entry of a loot table names an item the mod or the game registers. */
    private static void assertItemsRegistered(JsonElement element) {
        // Walks the whole tree. Primitives are ignored; arrays and objects are searched at any
        // depth.
        if (element.isJsonArray()) element.getAsJsonArray().forEach(DataFilesTest::assertItemsRegistered);
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("type") && object.get("type").getAsString().equals("minecraft:item")) {
                assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.parse(object.get("name").getAsString())), object.toString());
            }
            // Children are visited even after a match, so entries nested inside other entries are
            // checked too.
            object.entrySet().forEach(entry -> assertItemsRegistered(entry.getValue()));
        }
    }

    /** Strict parse, as the mod's own stores read JSON: anything lenient or trailing fails. */
    private static JsonElement json(String path) {
        // The leading slash resolves from the classpath root, not from this class's package.
        try (InputStream input = DataFilesTest.class.getResourceAsStream("/" + path)) {
            assertNotNull(input, "missing " + path);
            // Decodes as UTF-8 explicitly, whatever the platform charset.
            return AtomicJson.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            // Turns an I/O failure into a test failure that carries the path.
            throw new AssertionError(path, error);
        }
    }
}
