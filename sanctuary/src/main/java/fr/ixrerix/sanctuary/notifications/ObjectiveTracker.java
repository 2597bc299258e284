/*
 * Stores the latest objectives of each source and compares each replacement with them to report
 * progress; the first replacement per source only records a baseline. Up to three keys can be
 * pinned in pin order, and advanced but incomplete objectives enter a two-slot NotificationFeed
 * that advance expires. shown lists live pins first, then recent entries that are not pinned. Pins
 * persist as strings through saved and restore.
 */
package fr.ixrerix.sanctuary.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Keyed quest snapshots, up to three pinned objectives, and a bounded ephemeral feed. */
public final class ObjectiveTracker<T> {
    public record Key(String source, String id) {
        public Key {
            if (source == null || id == null || !source.matches("[a-z0-9_.:-]{1,100}")
                    || !id.matches("[a-z0-9_.:/-]{1,256}")) {
                throw new IllegalArgumentException("Objective key");
            }
        }

        /**
         * Example: ("advancement", "story/mine_stone") saves as "story/mine_stone" and ("quests",
         * "a") as "quests|a". Neither part may contain '|', so read, which splits at the first
         * '|', restores the same key or throws on invalid text.
         */
        public String saved() {
            // Advancement keys are saved bare; other sources are prefixed with their name and '|'.
            return source.equals("advancement") ? id : source + "|" + id;
        }

        public static Key read(String saved) {
            int i = saved.indexOf('|');
            return i < 0 ? new Key("advancement", saved)
                    : new Key(saved.substring(0, i), saved.substring(i + 1));
        }
    }

    /**
     * The value must be non-null and the fraction finite and between 0 and 1.
     */
    public record Objective<T>(String id, T value, float fraction, boolean complete) {
        public Objective {
            Objects.requireNonNull(value);
            if (!Float.isFinite(fraction) || fraction < 0f || fraction > 1f) {
                throw new IllegalArgumentException("Objective fraction");
            }
        }
    }

    public record Change<T>(Key key, T value, boolean complete) {}

    private final Map<Key, Objective<T>> snapshots = new HashMap<>();
    private final Set<String> seeded = new HashSet<>();
    private final LinkedHashSet<Key> pinned = new LinkedHashSet<>();
    private final NotificationFeed<T> recent = new NotificationFeed<>(2);

    /** Replaces the objectives of one source and returns the advances to notify. */
    public List<Change<T>> replace(String source, List<Objective<T>> objectives,
                                   boolean notify, long duration) {
        if (objectives.size() > 4096) throw new IllegalArgumentException("Too many objectives");
        LinkedHashMap<Key, Objective<T>> next = new LinkedHashMap<>();
        for (Objective<T> o : objectives) {
            // A duplicate id throws before any tracker state has changed.
            if (next.put(new Key(source, o.id), o) != null) throw new IllegalArgumentException("Duplicate objective");
        }
        ArrayList<Change<T>> changes = new ArrayList<>();
        // True only on the first call for a source, so objectives that are already progressed on
        // login are not reported.
        boolean baseline = seeded.add(source);
        for (Map.Entry<Key, Objective<T>> entry : next.entrySet()) {
            Key key = entry.getKey();
            Objective<T> value = entry.getValue();
            Objective<T> old = snapshots.get(key);
            // Advanced means the fraction rose (a new objective is compared with 0), for example
            // 0.25 to 0.5, or the objective has just become complete.
            boolean advanced = !baseline && (value.fraction > (old == null ? 0f : old.fraction)
                    || value.complete && (old == null || !old.complete));
            if (advanced && notify) {
                changes.add(new Change<>(key, value.value, value.complete));
                // Completed advances are returned but not queued as recent. An unchanged value
                // keeps its existing feed entry and expiry.
                if (!value.complete) recent.offer(key.saved(), 0, value.value, duration);
            }
            // Completed or zero-progress objectives leave the recent feed, and completed ones are
            // also unpinned.
            if (value.complete || value.fraction == 0f) recent.remove(key.saved());
            if (value.complete) pinned.remove(key);
        }
        // Objectives that are missing from this source's new list are forgotten along with their
        // recent entries; other sources are untouched.
        snapshots.keySet().removeIf(k -> {
            if (k.source.equals(source) && !next.containsKey(k)) { recent.remove(k.saved()); return true; }
            return false;
        });
        snapshots.putAll(next);
        return List.copyOf(changes);
    }

    /**
     * Returns true when a pin was removed or added, and false for unknown or completed objectives.
     * A fourth pin evicts the oldest pin.
     */
    public boolean toggle(Key key) {
        if (pinned.remove(key)) return true;
        Objective<T> value = snapshots.get(key);
        if (value == null || value.complete) return false;
        if (pinned.size() >= 3) pinned.removeFirst();
        pinned.add(key);
        return true;
    }

    public boolean isPinned(Key key) {
        return pinned.contains(key);
    }

    public List<String> saved() {
        return pinned.stream().map(Key::saved).toList();
    }

    /**
     * Invalid strings are skipped and at most three keys are kept. Keys are not checked against
     * snapshots, and shown skips pins with no live objective.
     */
    public void restore(List<String> values) {
        pinned.clear();
        for (String value : values) {
            try {
                if (pinned.size() < 3) pinned.add(Key.read(value));
            } catch (RuntimeException ignored) {
                // Skip entries that are not valid keys.
            }
        }
    }

    public List<T> shown(boolean showPinned, boolean showRecent) {
        ArrayList<T> result = new ArrayList<>();
        if (showPinned) for (Key key : pinned) {
            Objective<T> value = snapshots.get(key);
            if (value != null && !value.complete) result.add(value.value);
        }
        if (showRecent) for (NotificationFeed.Entry<T> e : recent.entries()) {
            // Feed keys are saved forms, so read turns them back into Keys to skip objectives
            // already listed as pins.
            if (!pinned.contains(Key.read(e.key()))) result.add(e.value());
        }
        return List.copyOf(result);
    }

    public void advance(long elapsed) {
        recent.advance(elapsed);
    }

    public void clearRecent() {
        recent.clear();
    }

    /** Clears quest state but keeps the pins. */
    public void clearSnapshots() {
        snapshots.clear();
        seeded.clear();
        recent.clear();
    }

    public void reset() {
        clearSnapshots();
        pinned.clear();
    }
}
