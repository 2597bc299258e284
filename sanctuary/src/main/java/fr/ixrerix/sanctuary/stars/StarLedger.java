/*
 * Keeps an append-only list of sky events and persists it as JSON through AtomicJson. When no file
 * exists, loading starts empty with a random world UUID and marks the ledger dirty. Otherwise
 * loading checks field names, schema 1, the matching seed, the event count and duplicate keys. add
 * only changes memory, and save writes the whole list when something changed. Once a save fails,
 * the ledger refuses all further adds and saves.
 */
package fr.ixrerix.sanctuary.stars;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;
import fr.ixrerix.sanctuary.progression.InhabitantStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class StarLedger {
    public static final int MAX_EVENTS = 100_000;
    /**
     * This caps reads and writes at 32 MiB, which is 33,554,432 bytes.
     */
    private static final int LIMIT = 32 * 1024 * 1024;

    private final Path file;
    private final long seed;
    private final UUID world;
    private final LinkedHashMap<String, Event> events = new LinkedHashMap<>();
    /**
     * These are the bytes last read or written, handed back to AtomicJson on each write.
     */
    private byte[] previous;
    private boolean dirty;
    private boolean failed;

    public record Event(
            String key, String kind, UUID actor, String name, String source, String at, int stars) {
        public Event {
            Objects.requireNonNull(actor);
            // An unparsable timestamp throws here, so every stored event has an at value that
            // inspection can later parse without checking.
            Instant.parse(at);
            if (key == null
                    || key.isBlank()
                    || key.length() > 256
                    || name == null
                    || name.length() > 128
                    || source == null
                    || source.length() > 256
                    || !Set.of("arrival", "advancement", "prestige", "faction").contains(kind)
                    || stars < 1
                    || stars > 5) {
                throw new IllegalArgumentException("Invalid stellar event");
            }
        }
    }

    private record Data(int schema, long seed, UUID world, List<Event> events) {}

    public StarLedger(Path file, long seed) throws IOException {
        this.file = file;
        this.seed = seed;
        previous = AtomicJson.read(file, LIMIT);
        if (previous == null) {
            world = UUID.randomUUID();
            dirty = true;
            return;
        }
        JsonElement json = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
        AtomicJson.fields(json, "schema", "seed", "world", "events");
        // Each event object is checked against its seven field names before Gson binds the data.
        for (JsonElement e : json.getAsJsonObject().getAsJsonArray("events")) {
            AtomicJson.fields(e, "key", "kind", "actor", "name", "source", "at", "stars");
        }
        Data data = new Gson().fromJson(json, Data.class);
        if (data.schema() != 1
                || data.seed() != seed
                || data.world() == null
                || data.events() == null
                || data.events().size() > MAX_EVENTS) {
            throw new IOException("Invalid stellar ledger");
        }
        world = data.world();
        for (Event e : data.events()) {
            // A key that appears twice in the file rejects the whole load rather than letting one
            // copy win.
            if (events.put(e.key(), e) != null) throw new IOException("Duplicate stellar event");
        }
    }

    public List<Event> events() {
        return List.copyOf(events.values());
    }

    public UUID world() {
        return world;
    }

    /**
     * Events are only ever added, so every successful add raises this count. Inspection uses it as
     * a cache version.
     */
    public int revision() {
        return events.size();
    }

    public int starCount() {
        return events.values().stream().mapToInt(Event::stars).sum();
    }

    public boolean add(Event event) {
        if (failed) throw new IllegalStateException("Stellar ledger failed earlier");
        // A repeated key returns false and leaves dirty untouched, whereas a full ledger throws.
        if (events.containsKey(event.key())) return false;
        if (events.size() >= MAX_EVENTS) throw new IllegalStateException("Stellar ledger full");
        events.put(event.key(), event);
        dirty = true;
        return true;
    }

    public void save() throws IOException {
        if (failed) throw new IOException("Stellar ledger failed earlier");
        if (!dirty) return;
        try {
            previous = AtomicJson.write(
                    file, previous, new Gson().toJson(new Data(1, seed, world, events())), LIMIT);
            dirty = false;
        } catch (IOException | RuntimeException e) {
            // The failure flag is never cleared, so every later add or save throws.
            failed = true;
            throw e;
        }
    }

    /**
     * Starts from both halves of the world UUID and mixes in each key character. The same key
     * therefore yields a different seed, and a different sky position, in each world.
     */
    public long positionSeed(Event event) {
        long hash = world.getMostSignificantBits() ^ world.getLeastSignificantBits();
        for (int i = 0; i < event.key().length(); i++) {
            hash = InhabitantStore.mix(hash ^ event.key().charAt(i));
        }
        return hash;
    }

    public static String pairKey(UUID first, UUID second) {
        // The two UUIDs are put in order, so pairKey(a, b) and pairKey(b, a) produce the same key.
        if (first.equals(second)) throw new IllegalArgumentException("Two distinct inhabitants required");
        return first.compareTo(second) < 0
                ? "faction:" + first + ":" + second
                : "faction:" + second + ":" + first;
    }

    public static double angle(long millis) {
        // 604,800,000 ms is one week. floorMod keeps negative times in range, and 3.5 days maps to
        // π.
        return Math.floorMod(millis, 604_800_000L) * (2.0 * Math.PI / 604_800_000.0);
    }
}
