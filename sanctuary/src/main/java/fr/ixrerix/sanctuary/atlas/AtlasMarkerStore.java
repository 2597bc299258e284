/*
 * Persistent per-owner store of up to 512 markers keyed by id, kept in insertion order and saved
 * as JSON through AtomicJson. If a file exists, the constructor loads it, requiring schema 1, a
 * matching owner and seed, and unique ids. Any parsing or validation error becomes an IOException.
 * put and remove mark the store dirty. save writes only when something changed, passing in the
 * last known bytes and keeping what the write returns.
 */
package fr.ixrerix.sanctuary.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AtlasMarkerStore {
    public static final int LIMIT = 512;
    /**
     * The 1 MiB cap is passed to both the read and the write.
     */
    private static final int MAX_BYTES = 1_048_576;

    private final Path path;
    private final UUID owner;
    private final long seed;
    private final Map<String, AtlasMarker> markers = new LinkedHashMap<>();
    /**
     * Bytes last read from or written to the file; passed into the next write.
     */
    private byte[] previous;
    private boolean dirty;

    public AtlasMarkerStore(Path path, UUID owner, long seed) throws IOException {
        this.path = path;
        this.owner = owner;
        this.seed = seed;
        previous = AtomicJson.read(path, MAX_BYTES);
        // A null read leaves the store empty.
        if (previous == null) return;
        try {
            JsonElement root = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
            AtomicJson.fields(root, "schema", "owner", "seed", "markers");
            JsonObject o = root.getAsJsonObject();
            if (o.get("schema").getAsInt() != 1 || !o.get("owner").getAsString().equals(owner.toString())
                    || o.get("seed").getAsLong() != seed || o.getAsJsonArray("markers").size() > LIMIT)
                throw new IOException("Marker identity/schema");
            for (JsonElement item : o.getAsJsonArray("markers")) {
                AtomicJson.fields(item, "id", "x", "y", "z", "kind", "sprite", "name");
                JsonObject m = item.getAsJsonObject();
                AtlasMarker marker = new AtlasMarker(m.get("id").getAsString(), m.get("x").getAsInt(),
                        m.get("y").isJsonNull() ? null : m.get("y").getAsInt(), m.get("z").getAsInt(),
                        m.get("kind").getAsString(), m.get("sprite").getAsString(), m.get("name").getAsString());
                // A repeated id fails the load instead of silently overwriting an earlier marker.
                if (markers.put(marker.id(), marker) != null) throw new IOException("Duplicate marker");
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid atlas markers", e);
        }
    }

    public List<AtlasMarker> all() { return List.copyOf(markers.values()); }

    public AtlasMarker get(String id) { return markers.get(id); }

    public boolean full() { return markers.size() >= LIMIT; }

    public boolean put(AtlasMarker marker) {
        // When the store is full, a new id is refused but an existing id can still be replaced.
        // For example, at 512 markers a new id returns false, while renaming an existing one
        // succeeds. An identical marker returns false and leaves the store clean.
        if ((!markers.containsKey(marker.id()) && full()) || marker.equals(markers.get(marker.id()))) return false;
        markers.put(marker.id(), marker); dirty = true; return true;
    }

    public boolean remove(String id) { if (markers.remove(id) == null) return false; dirty = true; return true; }

    public void save() throws IOException {
        if (!dirty) return;
        JsonObject root = new JsonObject(); root.addProperty("schema", 1);
        root.addProperty("owner", owner.toString()); root.addProperty("seed", seed);
        JsonArray entries = new JsonArray();
        for (AtlasMarker m : markers.values()) {
            JsonObject e = new JsonObject(); e.addProperty("id", m.id()); e.addProperty("x", m.x());
            // A missing y is written as an explicit JSON null, which the loader's isJsonNull
            // branch turns back into null.
            if (m.y() == null) e.add("y", JsonNull.INSTANCE); else e.addProperty("y", m.y());
            e.addProperty("z", m.z()); e.addProperty("kind", m.kind()); e.addProperty("sprite", m.sprite());
            e.addProperty("name", m.name()); entries.add(e);
        }
        root.add("markers", entries);
        // dirty is cleared only after the write returns, so a failed write leaves the changes
        // pending for the next save.
        previous = AtomicJson.write(path, previous, root.toString(), MAX_BYTES); dirty = false;
    }
}
