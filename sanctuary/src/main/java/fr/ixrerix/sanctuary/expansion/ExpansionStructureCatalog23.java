package fr.ixrerix.sanctuary.expansion;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The vanilla structures that generation 23 and 24 islands may host, each with its family (the
 * name used for weights, priorities and the census), where it sits and where it can exist.
 */
public final class ExpansionStructureCatalog23 {
    /** Where a structure is placed on an island. */
    public enum Habitat { SURFACE, SHORE, OCEAN, UNDERGROUND }

    /** Where a structure can exist at all; only OVERWORLD entries are placed on islands. */
    public enum Availability { OVERWORLD, NETHER_ONLY, END_ONLY, CAVERNS_ONLY }

    /**
     * id is the namespaced structure id; several ids share one family, and ruined_portal and
     * shipwreck each appear under more than one habitat, so the family alone does not fix the
     * habitat.
     */
    public record Entry(String id, String family, Habitat habitat, Availability availability) {}

    /** Suffixes of the abandoned camps, one per biome that has one. */
    private static final List<String> CAMPS = List.of(
            "forest", "birch_forest", "old_growth_birch_forest", "old_growth_pine_taiga", "old_growth_spruce_taiga",
            "pale_garden", "savanna", "dappled_forest", "snowy_taiga", "cherry_grove", "swamp", "sparse_jungle",
            "meadow", "wooded_badlands", "flower_forest", "windswept_forest", "taiga", "bamboo_jungle");

    /**
     * Built once when the class loads. The list is unmodifiable, so entries() can return it
     * directly.
     */
    private static final List<Entry> ENTRIES = build();

    private ExpansionStructureCatalog23() {}

    public static List<Entry> entries() { return ENTRIES; }

    /** The first entry with this structure id, or null for a structure outside the catalog. */
    public static Entry entry(String structureId) {
        // The ids built below are all distinct, so the first match is the only match.
        for (Entry entry : ENTRIES) if (entry.id().equals(structureId)) return entry;
        return null;
    }

    /** The family of a structure id; an id outside the catalog is its own family. */
    public static String family(String id) {
        Entry entry = entry(id);
        return entry == null ? id : entry.family();
    }

    private static List<Entry> build() {
        List<Entry> entries = new ArrayList<>();
        overworld(entries, "buried_treasure", Habitat.SHORE, "buried_treasure");
        // One entry per CAMPS suffix, in the order of that list, all sharing the camp family.
        overworld(entries, "camp", Habitat.SURFACE, CAMPS.stream().map(suffix -> "abandoned_camp_" + suffix).toArray(String[]::new));
        overworld(entries, "desert_pyramid", Habitat.SURFACE, "desert_pyramid");
        overworld(entries, "igloo", Habitat.SURFACE, "igloo");
        overworld(entries, "jungle_pyramid", Habitat.SURFACE, "jungle_pyramid");
        overworld(entries, "mansion", Habitat.SURFACE, "mansion");
        overworld(entries, "mineshaft", Habitat.UNDERGROUND, "mineshaft", "mineshaft_mesa");
        overworld(entries, "monument", Habitat.OCEAN, "monument");
        overworld(entries, "ocean_ruin", Habitat.OCEAN, "ocean_ruin_cold", "ocean_ruin_warm");
        overworld(entries, "ruined_portal", Habitat.SURFACE, "ruined_portal", "ruined_portal_desert",
                "ruined_portal_jungle", "ruined_portal_swamp", "ruined_portal_mountain");
        // The ocean portal is listed apart from the surface portals so that planning reads its
        // biome at water depth.
        overworld(entries, "ruined_portal", Habitat.OCEAN, "ruined_portal_ocean");
        overworld(entries, "shipwreck", Habitat.OCEAN, "shipwreck");
        overworld(entries, "shipwreck", Habitat.SHORE, "shipwreck_beached");
        overworld(entries, "stronghold", Habitat.UNDERGROUND, "stronghold");
        overworld(entries, "swamp_hut", Habitat.SURFACE, "swamp_hut");
        overworld(entries, "trail_ruins", Habitat.SURFACE, "trail_ruins");
        overworld(entries, "trial_chambers", Habitat.UNDERGROUND, "trial_chambers");
        overworld(entries, "village", Habitat.SURFACE, "village_plains", "village_desert", "village_savanna",
                "village_snowy", "village_taiga");
        // Ancient cities need the deep dark, which only the deep overworld caverns have.
        add(entries, "ancient_city", Habitat.UNDERGROUND, Availability.CAVERNS_ONLY, "ancient_city");
        // The nether portal shares the ruined_portal family name but is NETHER_ONLY, so it is
        // never placed on an island.
        add(entries, "ruined_portal", Habitat.SURFACE, Availability.NETHER_ONLY, "ruined_portal_nether");
        add(entries, "fortress", Habitat.UNDERGROUND, Availability.NETHER_ONLY, "fortress");
        add(entries, "bastion_remnant", Habitat.SURFACE, Availability.NETHER_ONLY, "bastion_remnant");
        add(entries, "nether_fossil", Habitat.SURFACE, Availability.NETHER_ONLY, "nether_fossil");
        add(entries, "end_city", Habitat.SURFACE, Availability.END_ONLY, "end_city");
        // The result is unmodifiable, so callers cannot change the catalog.
        return List.copyOf(entries);
    }

    private static void overworld(List<Entry> entries, String family, Habitat habitat, String... paths) {
        add(entries, family, habitat, Availability.OVERWORLD, paths);
    }

    private static void add(List<Entry> entries, String family, Habitat habitat, Availability availability, String... paths) {
        // Every path gets the "minecraft:" namespace; an empty paths array adds nothing.
        Stream.of(paths).forEach(path -> entries.add(new Entry("minecraft:" + path, family, habitat, availability)));
    }
}
