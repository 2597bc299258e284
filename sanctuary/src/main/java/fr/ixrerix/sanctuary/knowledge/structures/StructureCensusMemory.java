/*
 * Records which world-generation passes have been seen in each chunk and which structure sites
 * were found, and turns that record into queryable snapshots. observe ORs a chunk's
 * STARTS/FEATURES/FULL bits into the chunk map and stores that chunk's start sites, while
 * observeFeature stores block-positioned feature sites. Both methods report whether anything
 * changed and throw once the chunk or site cap would be passed. snapshot() copies both maps into
 * sorted read-only maps that answer coverage, generation and lookup questions. Every key and
 * record validates identifiers, coordinate ranges and sizes in its constructor, so malformed
 * evidence is rejected as soon as it is built.
 */
package fr.ixrerix.sanctuary.knowledge.structures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class StructureCensusMemory {
    /**
     * Bit flags: a chunk's stored value is the union of every pass observed for it, so values
     * range from 1 to 7.
     */
    public static final int STARTS = 1;
    public static final int FEATURES = 2;
    public static final int FULL = 4;
    public static final int MAX_CHUNKS = 500_000;
    public static final int MAX_SITES = 100_000;
    public static final String MONSTER_ROOM = "minecraft:monster_room";
    /**
     * Limit for chunk coordinates and for native site keys, which are stored in chunk units.
     */
    private static final int GENERATION_RANGE = 2_000_000;
    /**
     * Cap on the number of chunk columns a site's pieces may span in total, which bounds the loop
     * in Snapshot.generated.
     */
    private static final int FEATURE_INSPECTION_CHUNK_BUDGET = 65_536;

    /**
     * Stored values are never 0, because validateFlags rejects 0 and OR with a positive value
     * stays positive.
     */
    private final Map<ChunkKey, Integer> chunks = new HashMap<>();
    private final Map<SiteKey, Site> sites = new HashMap<>();

    public StructureCensusMemory() {
    }

    /**
     * Copies the read-only snapshot maps into mutable ones; the Snapshot constructor has already
     * checked the limits and flags.
     */
    public StructureCensusMemory(Snapshot saved) {
        chunks.putAll(saved.chunks());
        sites.putAll(saved.sites());
    }

    /**
     * Every start is checked against the chunk before anything is stored, so a mismatched start
     * leaves the memory untouched. For example, a chunk holding STARTS (1) that receives FEATURES
     * (2) becomes 3 and counts as a change.
     */
    public boolean observe(ChunkKey chunk, int flags, List<Site> starts) {
        validateFlags(flags);
        for (Site site : starts) {
            if (!site.key().chunk().equals(chunk) || site.key().feature()) {
                throw new IllegalArgumentException("Start evidence belongs to a different chunk");
            }
        }

        int before = chunks.getOrDefault(chunk, 0);
        int after = before | flags;
        // The cap applies only to new chunks, so existing chunks can still gain flags when the map
        // is full.
        if (chunks.size() >= MAX_CHUNKS && !chunks.containsKey(chunk)) {
            throw new IllegalStateException("Structure census chunk limit");
        }
        boolean changed = before != after;
        chunks.put(chunk, after);
        for (Site site : starts) {
            // A site-limit exception here leaves the chunk flags and any earlier sites from this
            // call already stored.
            changed |= observeSite(site);
        }
        return changed;
    }

    /**
     * Stores only the site; no chunk flags are touched.
     */
    public boolean observeFeature(Site site) {
        if (!site.key().feature()) throw new IllegalArgumentException("Not a feature observation");
        return observeSite(site);
    }

    /**
     * An equal site returns false. A different site under an existing key replaces it without a
     * limit check, and only new keys count toward MAX_SITES.
     */
    private boolean observeSite(Site site) {
        Site previous = sites.get(site.key());
        if (previous != null) {
            if (previous.equals(site)) return false;
        } else if (sites.size() >= MAX_SITES) {
            throw new IllegalStateException("Structure census site limit");
        }
        sites.put(site.key(), site);
        return true;
    }

    /**
     * The Snapshot constructor copies both maps, so later observations do not change a snapshot
     * that was already returned.
     */
    public Snapshot snapshot() {
        return new Snapshot(chunks, sites);
    }

    public record ChunkKey(String dimension, int x, int z) implements Comparable<ChunkKey> {
        public ChunkKey {
            identifier(dimension);
            coordinate(x, GENERATION_RANGE);
            coordinate(z, GENERATION_RANGE);
        }

        /**
         * Orders keys by dimension, then x, then z; this is the order of the TreeMap in Snapshot.
         */
        @Override
        public int compareTo(ChunkKey other) {
            int comparison = dimension.compareTo(other.dimension);
            if (comparison == 0) comparison = Integer.compare(x, other.x);
            return comparison == 0 ? Integer.compare(z, other.z) : comparison;
        }
    }

    /**
     * Native keys (feature false) hold chunk coordinates and must have y set to 0. Feature keys
     * hold block coordinates up to ±32,000,000, and y is limited to ±4,096 in both cases.
     */
    public record SiteKey(String dimension, String id, int x, int y, int z, boolean feature)
            implements Comparable<SiteKey> {
        public SiteKey {
            identifier(dimension);
            identifier(id);
            coordinate(x, feature ? 32_000_000 : GENERATION_RANGE);
            coordinate(z, feature ? 32_000_000 : GENERATION_RANGE);
            coordinate(y, 4_096);
            if (!feature && y != 0) {
                throw new IllegalArgumentException("Native structure key uses its departure chunk");
            }
        }

        /**
         * Feature block coordinates are floor-divided by 16, so x = -1 falls in chunk -1 and x =
         * 31 in chunk 1; native keys are already chunk coordinates.
         */
        public ChunkKey chunk() {
            return new ChunkKey(dimension, feature ? Math.floorDiv(x, 16) : x,
                    feature ? Math.floorDiv(z, 16) : z);
        }

        @Override
        public int compareTo(SiteKey other) {
            int comparison = dimension.compareTo(other.dimension);
            if (comparison == 0) comparison = id.compareTo(other.id);
            if (comparison == 0) comparison = Boolean.compare(feature, other.feature);
            if (comparison == 0) comparison = Integer.compare(x, other.x);
            if (comparison == 0) comparison = Integer.compare(y, other.y);
            return comparison == 0 ? Integer.compare(z, other.z) : comparison;
        }
    }

    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Bounds {
            coordinate(minX, 32_000_000);
            coordinate(maxX, 32_000_000);
            coordinate(minZ, 32_000_000);
            coordinate(maxZ, 32_000_000);
            coordinate(minY, 4_096);
            coordinate(maxY, 4_096);
            // Both X and Z spans are limited to 4,096 blocks and computed in long, while Y is
            // limited only by the ±4,096 coordinate range.
            if (minX > maxX || minY > maxY || minZ > maxZ
                    || (long) maxX - minX > 4_096 || (long) maxZ - minZ > 4_096) {
                throw new IllegalArgumentException("Invalid structure evidence bounds");
            }
        }
    }

    /**
     * Pieces are copied into an immutable list and must number from 1 to 4,096; a feature site
     * must be a monster room with exactly one piece.
     */
    public record Site(SiteKey key, List<Bounds> pieces) {
        public Site {
            Objects.requireNonNull(key);
            pieces = List.copyOf(pieces);
            if (pieces.isEmpty() || pieces.size() > 4_096) {
                throw new IllegalArgumentException("Invalid structure piece evidence");
            }
            if (key.feature() && (!key.id().equals(MONSTER_ROOM) || pieces.size() != 1)) {
                throw new IllegalArgumentException("Unsupported placed feature evidence");
            }
            long chunkChecks = 0L;
            for (Bounds piece : pieces) {
                // Adds the chunk columns each piece covers; a piece spanning x 0..31 and z 0..15
                // counts 2 × 1 = 2. Overlapping pieces are counted again.
                chunkChecks += (long) (Math.floorDiv(piece.maxX(), 16)
                        - Math.floorDiv(piece.minX(), 16) + 1)
                        * (Math.floorDiv(piece.maxZ(), 16)
                        - Math.floorDiv(piece.minZ(), 16) + 1);
                if (chunkChecks > FEATURE_INSPECTION_CHUNK_BUDGET) {
                    throw new IllegalArgumentException("Structure evidence footprint exceeds its inspection budget");
                }
            }
        }
    }

    /**
     * After its checks, the constructor stores sorted, read-only copies, so iteration follows the
     * compareTo order of the keys.
     */
    public record Snapshot(Map<ChunkKey, Integer> chunks, Map<SiteKey, Site> sites) {
        public Snapshot {
            if (chunks.size() > MAX_CHUNKS || sites.size() > MAX_SITES) {
                throw new IllegalArgumentException("Structure census exceeds limits");
            }
            chunks.forEach((key, flags) -> {
                Objects.requireNonNull(key);
                validateFlags(flags);
            });
            sites.forEach((key, site) -> {
                if (!key.equals(site.key())) throw new IllegalArgumentException("Mismatched structure evidence key");
            });
            chunks = Collections.unmodifiableMap(new TreeMap<>(chunks));
            sites = Collections.unmodifiableMap(new TreeMap<>(sites));
        }

        /**
         * expectedChunks is the scope size, and duplicate entries are counted again. For a scope
         * whose stored flags are 1, 3, 7 and absent, the result is 3 starts, 2 feature-pass chunks
         * and 1 full chunk.
         */
        public Coverage coverage(List<ChunkKey> scope) {
            int starts = 0;
            int features = 0;
            int full = 0;
            for (ChunkKey key : scope) {
                int flags = chunks.getOrDefault(key, 0);
                if ((flags & STARTS) != 0) starts++;
                if ((flags & FEATURES) != 0) features++;
                if ((flags & FULL) != 0) full++;
            }
            return new Coverage(scope.size(), starts, features, full);
        }

        /**
         * Feature sites always count as generated. A native site needs FEATURES or FULL on every
         * chunk under every piece; a piece spanning x -1..16 checks chunk columns -1, 0 and 1.
         */
        public boolean generated(Site site) {
            if (site.key().feature()) {
                return true;
            }
            // Every chunk touched by a piece must have passed feature or full generation.
            for (Bounds box : site.pieces()) {
                for (int x = Math.floorDiv(box.minX(), 16);
                        x <= Math.floorDiv(box.maxX(), 16); x++) {
                    for (int z = Math.floorDiv(box.minZ(), 16);
                            z <= Math.floorDiv(box.maxZ(), 16); z++) {
                        if ((chunks.getOrDefault(new ChunkKey(
                                site.key().dimension(), x, z), 0) & (FEATURES | FULL)) == 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Scans every stored site. The result is immutable and follows the sorted key order;
         * feature sites match the chunk that contains their block position.
         */
        public List<Site> inChunks(Set<ChunkKey> scope) {
            ArrayList<Site> found = new ArrayList<>();
            for (Site site : sites.values()) {
                if (scope.contains(site.key().chunk())) found.add(site);
            }
            return List.copyOf(found);
        }
    }

    public record Coverage(int expectedChunks, int startsChunks, int featurePassChunks,
                           int fullChunks) {
        /**
         * An empty scope is never reported as complete.
         */
        public boolean startsComplete() { return expectedChunks > 0 && startsChunks == expectedChunks; }
        public boolean featuresComplete() { return expectedChunks > 0 && featurePassChunks == expectedChunks; }
    }

    /**
     * Accepts only the values 1 to 7; 0, negative values and any other bit are rejected.
     */
    private static void validateFlags(int flags) {
        if (flags > 0 && (flags & ~(STARTS | FEATURES | FULL)) == 0) return;
        throw new IllegalArgumentException("Invalid structure census coverage flags");
    }

    /**
     * Requires a lowercase namespace:path identifier of at most 256 characters, such as
     * "minecraft:overworld"; null is rejected.
     */
    private static void identifier(String value) {
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) {
            throw new IllegalArgumentException("Invalid registry identifier in structure census");
        }
    }

    private static void coordinate(int value, int max) {
        // The absolute value is taken in long, so Integer.MIN_VALUE is rejected instead of
        // wrapping to a negative number.
        if (Math.abs((long) value) > max) throw new IllegalArgumentException("Structure evidence coordinate out of range");
    }
}
