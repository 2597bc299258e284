/*
 * Collects light sources, bins them by 16-block section and raises the low byte of packed light
 * values near them. A Collector keys entities by id and merges drops sharing a grid cell into one
 * brightest source, then finish sorts and caps the list. update compares that list with the
 * current Snapshot, queues each section a changed source touches, and swaps in a new Snapshot.
 * drain hands the queued section keys out in budgeted batches.
 */
package fr.ixrerix.sanctuary.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

/** Deterministic, bounded CPU light field built from collected dynamic light sources. */
public final class DynamicLightField {
    /**
     * For drops, value is a packed cell key rather than an entity id, so all drops in one cell
     * share an Id.
     */
    public record Id(boolean drop, long value) {}

    public record Source(Id id, double x, double y, double z, int light) {
        public Source {
            if (!Double.isFinite(x + y + z) || light < 1 || light > 15)
                throw new IllegalArgumentException("light source");
        }

        public double distanceSquared(double px, double py, double pz) {
            double dx = x - px, dy = y - py, dz = z - pz;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    public static final class Collector {
        private final Map<Id, Source> sources = new HashMap<>();
        private final int cellSize;

        public Collector(int cellSize) { this.cellSize = Math.max(1, cellSize); }

        /**
         * Light of zero or below is ignored and anything above 15 is clamped to 15; positions are
         * snapped to the half-block grid before merging.
         */
        public void add(long entity, boolean drop, double x, double y, double z, int light) {
            if (light <= 0) return;
            Id id = new Id(drop, drop
                    ? sectionKey(floor(x / cellSize), floor(y / cellSize), floor(z / cellSize)) : entity);
            Source candidate = new Source(id, snap(x), snap(y), snap(z), Math.min(15, light));
            // When two candidates share an Id the brighter one is kept, with ties going to the
            // smaller x, then y, then z, so add order does not matter.
            sources.merge(id, candidate, (a, b) -> compareRepresentative(a, b) <= 0 ? a : b);
        }

        /**
         * The priority entity gets a key of -1, so it sorts ahead of every distance; then come
         * non-drops before drops and lower ids first. A negative limit yields an empty list.
         */
        public List<Source> finish(int limit, double x, double y, double z, long priorityEntity) {
            return sources.values().stream()
                    .sorted(Comparator
                            .comparingDouble((Source s) -> !s.id.drop
                                    && s.id.value == priorityEntity ? -1D : s.distanceSquared(x, y, z))
                            .thenComparing(s -> s.id.drop).thenComparingLong(s -> s.id.value))
                    .limit(Math.max(0, limit)).toList();
        }

        public int clusterCount() { return sources.size(); }

        private static int compareRepresentative(Source a, Source b) {
            int c = Integer.compare(b.light, a.light);
            if (c == 0) c = Double.compare(a.x, b.x);
            if (c == 0) c = Double.compare(a.y, b.y);
            if (c == 0) c = Double.compare(a.z, b.z);
            return c;
        }
    }

    /**
     * Built once and not changed afterwards; each source sits in the array of every section within
     * its reach, so a query reads a single bin.
     */
    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(List.of());
        private final Map<Id, Source> sources;
        private final Long2ObjectOpenHashMap<Source[]> bins = new Long2ObjectOpenHashMap<>();

        public Snapshot(List<Source> input) {
            var byId = new HashMap<Id, Source>();
            var lists = new Long2ObjectOpenHashMap<List<Source>>();
            for (Source source : input) {
                byId.put(source.id, source);
                affected(source, key -> lists.computeIfAbsent(key, k -> new ArrayList<>()).add(source));
            }
            sources = Map.copyOf(byId);
            lists.long2ObjectEntrySet().forEach(e -> bins.put(e.getLongKey(), e.getValue().toArray(Source[]::new)));
        }

        public int size() { return sources.size(); }
        public int sectionCount() { return bins.size(); }

        public int sampleCount(double x, double y, double z) {
            var near = bins.get(sectionKey(floor(x) >> 4, floor(y) >> 4, floor(z) >> 4));
            return near == null ? 0 : near.length;
        }

        /**
         * Only the low byte changes, and only upward; at 240 or more the value is returned as is.
         * Each source strictly closer than its light sets at least (light - distance) * 16, e.g.
         * light 10 at distance 3 gives 112.
         */
        public int apply(int packed, double x, double y, double z) {
            int vanilla = packed & 0xFF;
            if (vanilla >= 240) return packed;
            var near = bins.get(sectionKey(floor(x) >> 4, floor(y) >> 4, floor(z) >> 4));
            if (near == null) return packed;
            int block = vanilla;
            for (Source source : near) {
                double square = source.distanceSquared(x, y, z);
                if (square >= source.light * source.light) continue;
                block = Math.max(block, (int) ((source.light - Math.sqrt(square)) * 16D));
            }
            return (packed & ~0xFF) | block;
        }
    }

    private Snapshot snapshot = Snapshot.EMPTY;
    private final LinkedHashSet<Long> pending = new LinkedHashSet<>();

    public Snapshot snapshot() { return snapshot; }
    public int pendingCount() { return pending.size(); }

    /**
     * Returns false when the new list maps to exactly the current sources. Otherwise it queues
     * both the old and the new position of each changed source, so sections a source has left are
     * refreshed too.
     */
    public boolean update(List<Source> sources) {
        var current = new HashMap<Id, Source>();
        for (Source s : sources) current.put(s.id, s);
        if (current.equals(snapshot.sources)) return false;
        for (Source old : snapshot.sources.values())
            if (!old.equals(current.get(old.id))) affected(old, pending::add);
        for (Source next : current.values())
            if (!next.equals(snapshot.sources.get(next.id))) affected(next, pending::add);
        snapshot = new Snapshot(sources);
        return true;
    }

    /**
     * Removes and reports up to budget keys, oldest first; a budget of zero or less reports none.
     */
    public int drain(int budget, LongConsumer dirty) {
        Iterator<Long> iterator = pending.iterator();
        int count = 0;
        while (count < budget && iterator.hasNext()) {
            long key = iterator.next();
            iterator.remove();
            dirty.accept(key);
            count++;
        }
        return count;
    }

    /**
     * Covers a cube of half-width light + 1; e.g. x = 30 with light 15 spans blocks 14 to 46,
     * which is sections 0 to 2 on that axis.
     */
    private static void affected(Source s, LongConsumer visit) {
        double radius = s.light + 1D;
        for (int x = floor(s.x - radius) >> 4; x <= floor(s.x + radius) >> 4; x++)
        for (int y = floor(s.y - radius) >> 4; y <= floor(s.y + radius) >> 4; y++)
        for (int z = floor(s.z - radius) >> 4; z <= floor(s.z + radius) >> 4; z++)
            visit.accept(sectionKey(x, y, z));
    }

    /**
     * Rounds to the nearest multiple of 0.5, e.g. 1.3 becomes 1.5.
     */
    private static double snap(double v) { return Math.floor(v * 2D + 0.5D) * 0.5D; }
    private static int floor(double v) { return (int) Math.floor(v); }
    /**
     * x and z take 22 bits each and y the low 20; values outside those signed ranges wrap, and the
     * accessors below restore the sign by shifting.
     */
    public static long sectionKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }
    public static int sectionX(long key) { return (int) (key >> 42); }
    public static int sectionY(long key) { return (int) ((key << 44) >> 44); }
    public static int sectionZ(long key) { return (int) ((key << 22) >> 42); }
}
