/*
 * Filters city proposals from LostCityPlanner21 so that only districts standing on dry natural
 * ground are kept, retrying with new seeds up to MAX_ATTEMPTS times. Every attempt plans against
 * one shared Probe, which caches ground columns, counts volume checks against fixed budgets and
 * tallies rejection reasons. A proposal is skipped if it has a forced reservation, an empty core
 * or core supports; otherwise every core district must pass validate. Satellite districts are then
 * appended one by one, and only if they pass the pier, ground and road checks. Running out of
 * budget ends the search, and when no attempt succeeds an empty result carrying the diagnostics is
 * returned.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Natural-ground proposals on retained islands, never forced supports. */
public final class LostCityPlanner22 {
    /**
     * Caps how many distinct ground columns the Probe may cache. Once the cap is reached, the next
     * uncached lookup throws Exhausted.
     */
    public static final int MAX_COLUMNS = 20_000;
    /**
     * Caps the total number of solid and protectedAt queries across all attempts, because the
     * Probe is never reset between attempts.
     */
    public static final int MAX_VOLUME_CHECKS = 1_120_000;
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Largest number of blocks a parcel floor may sit below the natural ground top. MAX_FILL is
     * the same limit for a floor sitting above it.
     */
    public static final int MAX_CUT = 2;
    public static final int MAX_FILL = 2;
    /**
     * Sentinel the Probe returns for columns the terrain does not own. Because it is not dry,
     * validate rejects it, and the Probe compares against it by identity.
     */
    private static final LostCityPlanner.Ground INVALID =
            new LostCityPlanner.Ground(0, 0, false, true);

    private LostCityPlanner22() {}

    public static LostCityPlanner21.Result plan(long seed, int cx, int cz, int diameter,
            boolean origin, LostCityPlanner16.Terrain terrain) {
        // Origin islands need a diameter of at least 512. Every island must also be within 64 to
        // 1024.
        if (diameter < 64 || diameter > 1_024 || origin && diameter < 512)
            throw new IllegalArgumentException("Unsupported natural city island size");
        // One Probe serves all attempts, so its cache, check count and diagnostics accumulate, and
        // the budgets limit the whole call rather than each attempt.
        Probe probe = new Probe(terrain);
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            probe.reject("proposal-attempt");
            // The first attempt uses the seed unchanged. Attempt 1 mixes seed ^ 2277749 and
            // attempt 2 mixes seed ^ 4555498, giving each retry an unrelated proposal.
            long proposalSeed = attempt == 0 ? seed : mix(seed ^ (long)attempt * 2277749L);
            try {
                LostCityPlanner21.Result proposal = LostCityPlanner21.plan(proposalSeed,
                        cx, cz, diameter, origin, probe);
                // A non-null reservation means the planner forced the core onto reserved ground,
                // which this planner never accepts.
                if (proposal.reservation() != null) {
                    probe.reject("forced-reservation-rejected");
                    continue;
                }
                if (proposal.core().surface().isEmpty()) {
                    probe.reject("no-natural-core");
                    continue;
                }
                if (!proposal.core().supports().isEmpty()) {
                    probe.reject("core-pier-rejected");
                    continue;
                }
                // One failing core district discards the whole proposal. validate has already
                // recorded its own reason, so none is added here.
                boolean valid = true;
                for (LostCityPlan.District district : proposal.core().surface().districts())
                    if (!validate(district, probe)) {
                        valid = false;
                        break;
                    }
                if (!valid)
                    continue;
                // Core districts take the first indexes. Each accepted satellite is appended, and
                // its connection is renumbered to the index it receives here.
                var districts = new ArrayList<>(proposal.core().surface().districts());
                var connections = new ArrayList<LostCityPlanner21.Connection>();
                for (LostCityPlanner21.Connection connection : proposal.connections()) {
                    try {
                        // districtIndex refers to the proposal's full surface, not to the
                        // districts list being built.
                        LostCityPlan.District district = proposal.surface()
                                .districts().get(connection.districtIndex());
                        // A satellite is treated as resting on a pier when any proposed support
                        // starts in the same chunk as the district's start chunk.
                        if (proposal.supports().stream().anyMatch(s ->
                                s.startChunkX() == district.startChunkX() &&
                                s.startChunkZ() == district.startChunkZ())) {
                            probe.reject("satellite-pier-rejected");
                            continue;
                        }
                        if (!validate(district, probe))
                            continue;
                        // The road is checked against the accepted districts plus this candidate,
                        // so it may run over earlier satellites but never over rejected ones.
                        var retained = new ArrayList<>(districts);
                        retained.add(district);
                        if (!connected(connection.path(), retained)) {
                            probe.reject("satellite-depends-on-rejected-road");
                            continue;
                        }
                        connections.add(new LostCityPlanner21.Connection(districts.size(),
                                connection.path()));
                        districts.add(district);
                    } catch (Exhausted exhausted) {
                        probe.reject("satellite-budget");
                        break;
                    }
                }
                // This is recorded even when no satellite survives, since the core alone is a
                // valid result.
                probe.reject("natural-core-accepted");
                return result(proposal.core(), new LostCityPlan(districts), connections, probe);
            } catch (Exhausted exhausted) {
                probe.reject("natural-search-budget");
                break;
            } catch (IllegalArgumentException rejectedReservation) {
                String message = rejectedReservation.getMessage();
                if (!"Starter terrain does not own a central 49x49 city envelope"
                        .equals(message) && !"Starter city reservation crosses another island's ownership"
                        .equals(message))
                    throw rejectedReservation;
                probe.reject("unowned-reservation-rejected");
            }
        }
        return result(new LostCityPlanner16.Result(LostCityPlan.EMPTY, List.of(), 0, 0),
                LostCityPlan.EMPTY, List.of(), probe);
    }

    /**
     * Supports are always returned empty because no pier survives filtering. The column count is
     * the size of the Probe cache.
     */
    private static LostCityPlanner21.Result result(LostCityPlanner16.Result core, LostCityPlan surface,
            List<LostCityPlanner21.Connection> connections, Probe probe) {
        return new LostCityPlanner21.Result(core, surface, List.of(), probe.columns.size(),
                probe.checks, connections, probe.diagnostics);
    }

    /**
     * Checks every column of every parcel and stops at the first failure, recording a single
     * reason. Any bridge parcel fails at once because it is suspended.
     */
    private static boolean validate(LostCityPlan.District district, Probe probe) {
        for (LostCityPlan.Parcel parcel : district.parcels()) {
            if (parcel.kind() == LostCityPlan.Kind.BRIDGE) {
                probe.reject("suspended-bridge-rejected");
                return false;
            }
            for (int z = parcel.minZ(); z <= parcel.maxZ(); z++)
                for (int x = parcel.minX(); x <= parcel.maxX(); x++) {
                    var ground = probe.ground(x, z);
                    // The column must be dry, unprotected and at least 4 blocks deep in solid
                    // material. Unowned columns get INVALID and fail here.
                    if (!ground.dry() || ground.protectedTerrain() || ground.solidDepth() < 4) {
                        probe.reject("not-dry-natural-ground");
                        return false;
                    }
                    int floor = parcel.surfaceY(x - parcel.minX(), z - parcel.minZ());
                    // With the ground top at 70, a floor at 67 is a cut of 3 and is rejected,
                    // while a floor at 72 is a fill of 2 and passes.
                    if (ground.top() - floor > MAX_CUT || floor - ground.top() > MAX_FILL) {
                        probe.reject("excess-cut-or-fill");
                        return false;
                    }
                    // Every block from two below the foundation up to the lower of floor-1 and the
                    // ground top must be solid, so fill above the ground is not required. For
                    // example, floor 70 with depth 3 and ground top 69 checks y 65 to 69.
                    int bottom = floor - parcel.foundationDepth();
                    for (int y = bottom - 2; y <= Math.min(floor - 1, ground.top()); y++)
                        if (!probe.solid(x, y, z)) {
                            probe.reject("incomplete-natural-bearing");
                            return false;
                        }
                    // The construction volume is checked from the same lower bound up to the
                    // parcel's maxY, so protected blocks above the floor also reject the district.
                    for (int y = bottom - 2; y <= parcel.maxY(); y++)
                        if (probe.protectedAt(x, y, z)) {
                            probe.reject("protected-construction-volume");
                            return false;
                        }
                }
        }
        return true;
    }

    /**
     * Each path point must lie inside the x/z bounds of some STREET parcel whose surface height at
     * that offset equals the point's floorY. An empty path counts as connected.
     */
    private static boolean connected(List<LostCityPlanner21.Point> path,
            List<LostCityPlan.District> retained) {
        for (LostCityPlanner21.Point point : path) {
            boolean found = false;
            for (LostCityPlan.District district : retained)
                for (LostCityPlan.Parcel parcel : district.parcels())
                    if (parcel.kind() == LostCityPlan.Kind.STREET
                            && point.x() >= parcel.minX() && point.x() <= parcel.maxX()
                            && point.z() >= parcel.minZ() && point.z() <= parcel.maxZ()
                            && parcel.surfaceY(point.x() - parcel.minX(),
                                    point.z() - parcel.minZ()) == point.floorY())
                        found = true;
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * Three xor-shift steps with two 64-bit multiplications spread every input bit across the
     * result, so seeds that differ by little still diverge.
     */
    private static long mix(long v) {
        v = (v ^ v >>> 30) * -4658895280553007687L;
        v = (v ^ v >>> 27) * -7723592293110705685L;
        return v ^ v >>> 31;
    }

    /**
     * Unchecked signal the Probe throws when a budget runs out. plan catches it either around one
     * satellite or around the whole attempt.
     */
    private static final class Exhausted extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Wraps the real terrain: it caches ground columns, treats unowned columns as invalid and
     * protected, enforces both budgets and counts rejection reasons.
     */
    private static final class Probe implements LostCityPlanner16.Terrain {
        final LostCityPlanner16.Terrain terrain;
        final Map<Long, LostCityPlanner.Ground> columns = new HashMap<>();
        final Map<String, Integer> diagnostics = new LinkedHashMap<>();
        int checks;

        Probe(LostCityPlanner16.Terrain terrain) {
            this.terrain = Objects.requireNonNull(terrain);
        }

        @Override public boolean owns(int x, int z) { return terrain.owns(x, z); }

        @Override public LostCityPlanner.Ground ground(int x, int z) {
            if (!owns(x, z))
                return INVALID;
            // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
            // sign-extending over x.
            long key = ((long)x << 32) ^ ((long)z & 0xFFFFFFFFL);
            var cached = columns.get(key);
            if (cached != null)
                return cached;
            // The cap is only checked on a cache miss, so columns that are already cached stay
            // readable after the limit is reached.
            if (columns.size() >= MAX_COLUMNS)
                throw new Exhausted();
            var result = Objects.requireNonNull(terrain.ground(x, z));
            columns.put(key, result);
            return result;
        }

        @Override public boolean solid(int x, int y, int z) {
            count();
            // The check is counted before the ownership test, so queries on unowned columns also
            // use up budget. An unowned column is never solid.
            return ground(x, z) != INVALID && terrain.solid(x, y, z);
        }

        @Override public boolean protectedAt(int x, int y, int z) {
            count();
            // Any query outside owned ground counts as protected, which keeps construction inside
            // the island.
            return ground(x, z) == INVALID || terrain.protectedAt(x, y, z);
        }

        void count() {
            // Throws before incrementing, so checks never exceeds MAX_VOLUME_CHECKS.
            if (checks >= MAX_VOLUME_CHECKS)
                throw new Exhausted();
            checks++;
        }

        void reject(String reason) {
            // Increments the count for this reason, starting from 1. The LinkedHashMap keeps
            // reasons in the order they first occurred.
            diagnostics.merge(reason, 1, Integer::sum);
        }
    }
}
