/*
 * Maintains the current set of moving light sources and the queue of 16-block sections whose
 * lighting must be recomputed. A Collector gathers sources for one pass, merging dropped items per
 * grid cell and keeping the brightest, then finish picks the nearest up to a limit. update
 * compares that list with the previous Snapshot and queues every section reached by a removed,
 * added or changed source; drain then hands out queued sections in bounded batches. Snapshot bins
 * sources by section so apply only scans sources that can reach the sampled point.
 */
package fr.ixrerix.sanctuary.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

/**
 * Clusters dynamic light sources and tracks which 16-block sections need relighting when they change.
 */
public final class DynamicLightField {
    /**
     * For drops the value is the grid cell key, otherwise the entity id, and the flag keeps the
     * two key spaces from colliding.
     */
    public record Id(boolean drop, long value) {}
    public record Source(Id id, double x, double y, double z, int light, int color) {
        public Source(Id id, double x, double y, double z, int light) {
            this(id, x, y, z, light, 0xffffff);
        }
        /**
         * Rejects light outside 1 to 15 and any position whose coordinate sum is not finite, which
         * catches NaN or infinite coordinates.
         */
        public Source {
            if (!Double.isFinite(x + y + z) || light < 1 || light > 15) throw new IllegalArgumentException("light source");
        }
        public double distanceSquared(double px, double py, double pz) {
            double dx = x - px, dy = y - py, dz = z - pz;
            return dx * dx + dy * dy + dz * dz;
        }
    }
    public static final class Collector {
        private final Map<Id, Source> sources = new HashMap<>();
        private final int cellSize;

        /**
         * A cell size below 1 is raised to 1, which keeps the cell division well defined.
         */
        public Collector(int cellSize) { this.cellSize = Math.max(1, cellSize); }
        public void add(long entity, boolean drop, double x, double y, double z, int light) {
            add(entity, drop, x, y, z, light, 0xffffff);
        }
        public void add(long entity, boolean drop, double x, double y, double z, int light,
                int lightColor) {
            // Zero or negative light is dropped before a Source is built, so the constructor's
            // lower bound never fails here; the upper bound is met by clamping to 15.
            if (light <= 0) return;
            // Drops are merged per grid cell; other entities keep their own id.
            long value = drop
                    ? sectionKey(floor(x / cellSize), floor(y / cellSize), floor(z / cellSize))
                    : entity;
            Id id = new Id(drop, value);
            // Positions are rounded to the nearest half block, e.g. 3.3 becomes floor(7.1) * 0.5 =
            // 3.5 and 3.2 becomes floor(6.9) * 0.5 = 3.0, so small movement often leaves the
            // Source equal.
            Source candidate = new Source(id, snap(x), snap(y), snap(z), Math.min(15, light),
                    lightColor);
            // Two candidates with the same id resolve to the brighter one, ties going to the
            // lowest x, then y, then z, so the choice does not depend on add order.
            sources.merge(id, candidate, (left, right) ->
                    compareRepresentative(left, right) <= 0 ? left : right);
        }
        /**
         * The priority entity sorts first because its key of -1 is below any squared distance; the
         * rest go nearest first, entities before drops at equal distance, then by id value, and a
         * negative limit yields an empty list.
         */
        public List<Source> finish(int limit, double x, double y, double z, long priorityEntity) {
            return sources.values().stream().sorted(Comparator
                    .comparingDouble((Source source) -> !source.id.drop && source.id.value == priorityEntity
                            ? -1d : source.distanceSquared(x, y, z))
                    .thenComparing(source -> source.id.drop).thenComparingLong(source -> source.id.value))
                    .limit(Math.max(0, limit)).toList();
        }
        public int clusterCount() { return sources.size(); }

        private static int compareRepresentative(Source left, Source right) {
            int result = Integer.compare(right.light, left.light);
            if (result == 0) result = Double.compare(left.x, right.x);
            if (result == 0) result = Double.compare(left.y, right.y);
            if (result == 0) result = Double.compare(left.z, right.z);
            return result;
        }
    }
    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(List.of());
        private final Map<Id, Source> sources;
        private final Long2ObjectOpenHashMap<Source[]> bins = new Long2ObjectOpenHashMap<>();

        /**
         * Each source is added to the bin of every section its light plus one block can reach, so
         * a lookup needs only the sampled point's own section.
         */
        public Snapshot(List<Source> input) {
            Map<Id, Source> byId = new HashMap<>();
            Long2ObjectOpenHashMap<List<Source>> lists = new Long2ObjectOpenHashMap<>();
            for (Source source : input) {
                byId.put(source.id, source);
                affected(source, key -> lists.computeIfAbsent(key, ignored -> new ArrayList<>()).add(source));
            }
            sources = Map.copyOf(byId);
            lists.long2ObjectEntrySet().forEach(entry ->
                    bins.put(entry.getLongKey(), entry.getValue().toArray(Source[]::new)));
        }
        public int size() { return sources.size(); }
        public Collection<Source> sources() { return sources.values(); }
        public int sectionCount() { return bins.size(); }
        /**
         * Counts sources binned in the point's section, including ones too far from the point
         * itself to add light.
         */
        public int sampleCount(double x, double y, double z) {
            Source[] near = bins.get(sectionKey(floor(x) >> 4, floor(y) >> 4, floor(z) >> 4));
            return near == null ? 0 : near.length;
        }
        /**
         * The low byte holds block light in sixteenths of a level, so 240 is level 15 and already
         * cannot be raised.
         */
        public int apply(int packed, double x, double y, double z) {
            if ((packed & 0xff) >= 240) return packed;
            Source[] near = bins.get(sectionKey(floor(x) >> 4, floor(y) >> 4, floor(z) >> 4));
            if (near == null) return packed;
            int block = packed & 0xff;
            for (Source source : near) {
                double distanceSquared = source.distanceSquared(x, y, z);
                if (distanceSquared >= (double) source.light * source.light) continue;
                // A source adds (light - distance) * 16, e.g. light 10 at distance 3 gives 112,
                // and the higher of that and the existing value wins; since light is at most 15
                // the result stays within 0 to 240.
                block = Math.max(block, (int) ((source.light - Math.sqrt(distanceSquared)) * 16.0));
            }
            return (packed & ~0xff) | block;
        }
    }
    private Snapshot snapshot = Snapshot.EMPTY;
    private final LinkedHashSet<Long> pending = new LinkedHashSet<>();

    public Snapshot snapshot() { return snapshot; }
    public int pendingCount() { return pending.size(); }
    public boolean update(List<Source> sources) {
        Map<Id, Source> current = new HashMap<>();
        for (Source source : sources) current.put(source.id, source);
        // An unchanged set queues nothing and keeps the old snapshot, returning false.
        if (current.equals(snapshot.sources)) return false;
        // Old sections are queued for sources removed or changed, new ones for sources added or
        // changed, so light is cleared where a source left and set where it arrived.
        for (Source old : snapshot.sources.values()) if (!old.equals(current.get(old.id))) affected(old, pending::add);
        for (Source next : current.values()) if (!next.equals(snapshot.sources.get(next.id))) affected(next, pending::add);
        snapshot = new Snapshot(sources);
        return true;
    }
    /**
     * Removes up to budget sections in the order first queued, leaving the rest for later calls; a
     * budget of zero or less hands out nothing.
     */
    public int drain(int budget, LongConsumer dirty) {
        int count = 0;
        Iterator<Long> iterator = pending.iterator();
        while (count < budget && iterator.hasNext()) {
            long key = iterator.next();
            iterator.remove();
            dirty.accept(key);
            count++;
        }
        return count;
    }
    private static void affected(Source source, LongConsumer visit) {
        // The extra block matches Snapshot binning, e.g. x = 30 with light 15 spans floor(14) >> 4
        // = 0 to floor(46) >> 4 = 2.
        double radius = source.light + 1d;
        for (int sx = floor(source.x - radius) >> 4; sx <= floor(source.x + radius) >> 4; sx++)
            for (int sy = floor(source.y - radius) >> 4; sy <= floor(source.y + radius) >> 4; sy++)
                for (int sz = floor(source.z - radius) >> 4; sz <= floor(source.z + radius) >> 4; sz++)
                    visit.accept(sectionKey(sx, sy, sz));
    }
    private static double snap(double value) { return Math.floor(value * 2d + 0.5d) * 0.5d; }
    private static int floor(double value) { return (int) Math.floor(value); }
    /**
     * Packs x into the top 22 bits, z into the middle 22 and y into the low 20, so x and z keep
     * values from -2097152 to 2097151 and y from -524288 to 524287.
     */
    public static long sectionKey(int x, int y, int z) {
        return (((long) x & 0x3fffffL) << 42) | (((long) z & 0x3fffffL) << 20) | ((long) y & 0xfffffL);
    }
    public static int sectionX(long key) { return (int) (key >> 42); }
    /**
     * Shifting the field to the top and back sign-extends it, restoring negative coordinates.
     */
    public static int sectionY(long key) { return (int) (key << 44 >> 44); }
    public static int sectionZ(long key) { return (int) (key << 22 >> 42); }
}
