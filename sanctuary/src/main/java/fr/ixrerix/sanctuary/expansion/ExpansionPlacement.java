/*
 * Validates a request to add an island next to a ready parent and lists possible positions for it.
 * Close placement and spatial generations are handed to other placement helpers. Otherwise the
 * search walks outward from the parent along one of eight stencil directions and keeps each
 * position whose island conflicts with no existing island. The existing list must be non-empty,
 * since its first entry supplies the generation.
 */
package fr.ixrerix.sanctuary.expansion;

import java.util.ArrayList;
import java.util.List;

/** Deterministic non-overlap placement over a fixed direction stencil. */
public final class ExpansionPlacement {
    public static final int MAX_ATTEMPTS = 32, MAX_DISTANCE = 100_000;
    /**
     * Unit offsets for each direction, indexed by the direction's position in
     * ExpansionIsland.DIRECTIONS; diagonals move one unit on both axes.
     */
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DZ = {-1, -1, 0, 1, 1, 1, 0, -1};

    private ExpansionPlacement() {}

    public static List<ExpansionIsland> candidates(long worldSeed, List<ExpansionIsland> existing, String id,
                                                   String parent, String direction, String climate, int diameter,
                                                   String relief, int distance) {
        // Defaults to the normal, non-close placement.
        return candidates(worldSeed, existing, id, parent, direction, climate, diameter, relief, distance, false);
    }

    /** Validates the request and lists conflict-free candidate positions in the requested direction. */
    public static List<ExpansionIsland> candidates(long worldSeed, List<ExpansionIsland> existing, String id,
            String parent, String direction, String climate, int diameter, String relief, int distance,
            boolean closePlacement) {
        if (id == null || parent == null || !id.matches("[a-z][a-z0-9_]{0,31}")
                || !parent.matches("[a-z][a-z0-9_]{0,31}")) throw new IllegalArgumentException("invalid_id");
        if (id.equals("sanctuary")) throw new IllegalArgumentException("reserved_id");
        if (direction == null || !ExpansionIsland.DIRECTIONS.contains(direction))
            throw new IllegalArgumentException("invalid_direction");
        if (climate == null || !ExpansionIsland.CLIMATES.contains(climate)) throw new IllegalArgumentException("invalid_climate");
        if (!ExpansionIsland.DIAMETERS.contains(diameter)) throw new IllegalArgumentException("invalid_diameter");
        // getFirst throws on an empty existing list; the first island's generation decides which
        // reliefs are allowed.
        if (relief == null || !ExpansionIsland.reliefs(existing.getFirst().generation()).contains(relief))
            throw new IllegalArgumentException("invalid_relief");
        validateDistance(distance);
        int spatialGeneration = existing.getFirst().generation();
        // Generations that are not spatial are placed with topology generation 12.
        int topologyGeneration = ExpansionIsland.spatialGeneration(spatialGeneration) ? spatialGeneration : 12;
        // The lost-city climate and the 1024 diameter require a spatial generation.
        if ((climate.equals("lost_city") || diameter == 1024) && !ExpansionIsland.spatialGeneration(topologyGeneration))
            throw new IllegalArgumentException("city_generation_required");
        ExpansionIsland parentIsland = existing.stream().filter(island -> island.id().equals(parent)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("unknown_island"));
        if (!parentIsland.status().equals("ready")) throw new IllegalArgumentException("parent_not_ready");
        int orientation = ExpansionIsland.DIRECTIONS.indexOf(direction);
        // The template at 0,0 carries the per-id seed and the reserved radius used for spacing;
        // every candidate reuses its seed.
        ExpansionIsland template = new ExpansionIsland(id, parent, direction, climate, diameter, 0, 0,
                ExpansionIsland.deriveSeed(worldSeed, id), relief, "reserved", topologyGeneration);
        if (closePlacement) return ExpansionClosePlacement001.candidates(existing, parentIsland, template, distance);
        if (ExpansionIsland.spatialGeneration(topologyGeneration))
            return ExpansionSpatialPlacement14.candidates(existing, parentIsland, template, distance);
        // Step outward from the larger of the reserve spacing and the requested distance (per axis on diagonals).
        int step = (parentIsland.reservedRadius() + template.reservedRadius() + 63) / 16 * 16;
        boolean diagonal = DX[orientation] != 0 && DZ[orientation] != 0;
        // Example: reserved radii 100 and 50 give a step of (150 + 63) / 16 * 16 = 208. A diagonal
        // distance of 300 gives ceil(300 / 1.414 / 16) * 16 = 224 per axis, so attempts start at
        // 224 and advance by 208.
        int requestedComponent = (int) Math.ceil(distance / (diagonal ? Math.sqrt(2.0) : 1.0) / 16.0) * 16;
        int start = Math.max(step, requestedComponent);
        List<ExpansionIsland> accepted = new ArrayList<>();
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            // Long arithmetic keeps the offset from overflowing before the bounds check.
            long component = start + (long) step * attempt;
            long x = parentIsland.centerX() + DX[orientation] * component;
            long z = parentIsland.centerZ() + DZ[orientation] * component;
            // Offsets only grow, so once one axis passes MAX_DISTANCE every later attempt would
            // too.
            if (Math.abs(x) > MAX_DISTANCE || Math.abs(z) > MAX_DISTANCE) break;
            // Both coordinates are within MAX_DISTANCE here, so the int casts keep their values.
            ExpansionIsland candidate = new ExpansionIsland(id, parent, direction, climate, diameter, (int) x,
                    (int) z, template.seed(), relief, "reserved", topologyGeneration);
            if (existing.stream().noneMatch(candidate::conflicts)) accepted.add(candidate);
        }
        // Returns an unmodifiable list, empty when every attempt conflicts or the first is already
        // out of range.
        return List.copyOf(accepted);
    }

    /** Rejects distances outside 0..MAX_DISTANCE. */
    public static void validateDistance(int distance) {
        if (distance < 0 || distance > MAX_DISTANCE) throw new IllegalArgumentException("invalid_distance");
    }

    public static double distanceFromParent(ExpansionIsland candidate, ExpansionIsland parent) {
        // Widening to long before subtracting keeps the coordinate difference from overflowing
        // int.
        return Math.hypot(candidate.centerX() - (long) parent.centerX(), candidate.centerZ() - (long) parent.centerZ());
    }
}
