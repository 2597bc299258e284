/*
 * Holds at most capacity entries keyed by string, each with a priority and an expiry on an
 * internal clock that only advance moves. A full feed evicts its lowest-priority, oldest entry for
 * a new one of equal or higher priority, and refuses lower ones. Entries keep arrival order.
 */
package fr.ixrerix.sanctuary.notifications;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Capacity-bounded notification queue whose time is owned by the caller. */
public final class NotificationFeed<T> {
    public record Entry<T>(String key, int priority, T value, long born, long expires) {}

    private final int capacity;
    private final LinkedHashMap<String, Entry<T>> entries = new LinkedHashMap<>();
    private long clock;

    public NotificationFeed(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    /** An equal re-offer never extends its life or disturbs arrival order. */
    public void offer(String key, int priority, T value, long duration) {
        Entry<T> old = entries.get(key);
        if (old != null && Objects.equals(old.value(), value)) return;
        // Removing first means a changed value goes to the end of the order and gets a fresh birth
        // time and expiry.
        entries.remove(key);
        if (entries.size() >= capacity) {
            // Example: with capacity 2 holding priority 0 born at 5 and priority 0 born at 9, an
            // offer at priority 0 evicts the one born at 5; an offer at priority -1 is dropped.
            Entry<T> least = entries.values().stream()
                    .min(Comparator.comparingInt(Entry<T>::priority).thenComparingLong(Entry<T>::born))
                    .orElseThrow();
            if (least.priority() > priority) return;
            entries.remove(least.key());
        }
        // A duration of at least 1 keeps the entry past the current clock until an advance of 1 or
        // more.
        entries.put(key, new Entry<>(key, priority, value, clock, clock + Math.max(1, duration)));
    }

    /** Advances the clock by at most 1000 per call and drops expired entries. */
    public void advance(long elapsed) {
        // Negative elapsed values count as 0 and large ones as 1000, so one long pause expires at
        // most 1000 units of lifetime.
        clock += Math.max(0, Math.min(1000, elapsed));
        entries.values().removeIf(e -> e.expires() <= clock);
    }

    public List<Entry<T>> entries() {
        return List.copyOf(entries.values());
    }

    public long remaining(Entry<T> entry) {
        return Math.max(0, entry.expires() - clock);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
