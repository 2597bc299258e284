/*
 * Keeps one atlas layer for one player as a map of 256-byte colour tiles keyed by x and z, loaded
 * from and saved to a JSON file. The constructor reads the file and checks it against the owner
 * and world seed. observe merges newly sampled tiles into the map and marks it dirty, and save
 * rewrites the whole file only when something changed. Tiles are copied on the way in and out, so
 * callers never share the stored arrays.
 */
package fr.ixrerix.sanctuary.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class AtlasStore {
    /**
     * Cap on stored tiles; files listing more are rejected, and observe stops adding new keys once
     * the cap is reached.
     */
    public static final int MAX_TILES = 16_384;
    /**
     * Largest file size passed to AtomicJson for both reads and writes, 12 MiB.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    private final Path path;
    private final UUID owner;
    private final long seed;
    public record Key(int x, int z) {
        public Key {
            // Widening to long before abs keeps Integer.MIN_VALUE from passing as a negative
            // value; any coordinate beyond 1,875,000 either way throws.
            if (Math.abs((long) x) > 1_875_000 || Math.abs((long) z) > 1_875_000)
                throw new IllegalArgumentException("Atlas coordinates");
        }
    }
    public record Tile(int x, int z, byte[] colors) {
        public Tile {
            // The Key is built only to apply its coordinate check.
            new Key(x, z);
            if (colors.length != 256) throw new IllegalArgumentException("Atlas tile size");
            // Both the constructor and the accessor copy the array, so a Tile can't be changed
            // through a kept reference.
            colors = colors.clone();
        }
        public byte[] colors() { return colors.clone(); }
    }
    /**
     * Insertion order is kept, so save writes tiles in the order they were first loaded or
     * observed.
     */
    private final Map<Key, byte[]> tiles = new LinkedHashMap<>();
    /**
     * Bytes last read from or written to the file, passed back to AtomicJson.write on the next
     * save.
     */
    private byte[] previous;
    private boolean dirty;

    public AtlasStore(Path path, UUID owner, long seed) throws IOException {
        this.path = path;
        this.owner = owner;
        this.seed = seed;
        previous = AtomicJson.read(path, MAX_BYTES);
        // A missing file gives an empty store that is not dirty.
        if (previous == null) return;
        var tree = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
        AtomicJson.fields(tree, "schema", "owner", "seed", "tiles");
        var root = tree.getAsJsonObject();
        int schema = root.get("schema").getAsInt();
        // Any mismatch throws IOException, so AtlasService marks the atlas failed and never
        // overwrites this file.
        if (schema != 1 && schema != 2
                || !root.get("owner").getAsString().equals(owner.toString())
                || root.get("seed").getAsLong() != seed
                || root.getAsJsonArray("tiles").size() > MAX_TILES)
            throw new IOException("Atlas identity/schema mismatch");
        for (var entry : root.getAsJsonArray("tiles")) {
            AtomicJson.fields(entry, "x", "z", "colors");
            var object = entry.getAsJsonObject();
            var tile = new Tile(object.get("x").getAsInt(), object.get("z").getAsInt(),
                    Base64.getDecoder().decode(object.get("colors").getAsString()));
            var colors = tile.colors();
            // Schema 1 files: colour values below 4 are remapped to 1
            if (schema == 1) for (int i = 0; i < colors.length; i++)
                if (Byte.toUnsignedInt(colors[i]) < 4) colors[i] = 1;
            // Repeated coordinates make the whole file invalid rather than letting one entry
            // replace the other.
            if (tiles.put(new Key(tile.x(), tile.z()), colors) != null)
                throw new IOException("Duplicate atlas tile");
        }
        // A schema 1 file is marked dirty, so the next save rewrites it as schema 2 with the
        // remapped colours.
        dirty = schema == 1;
    }

    public int size() { return tiles.size(); }
    public boolean full() { return tiles.size() >= MAX_TILES; }
    public boolean dirty() { return dirty; }
    public boolean contains(int x, int z) { return tiles.containsKey(new Key(x, z)); }
    public Tile get(int x, int z) {
        byte[] data = tiles.get(new Key(x, z));
        return data == null ? null : new Tile(x, z, data);
    }
    public void observe(Tile tile) {
        var key = new Key(tile.x(), tile.z());
        // When full, tiles already stored still update but new coordinates are ignored.
        if (!tiles.containsKey(key) && full()) return;
        var colors = tile.colors();
        var old = tiles.get(key);
        boolean known = false;
        // Unknown pixels (0) keep the previously stored colour
        for (int i = 0; i < colors.length; i++) {
            // For example, old colours [5, 7] and new [0, 9] merge to [5, 9].
            if (colors[i] == 0 && old != null) colors[i] = old[i];
            known |= colors[i] != 0;
        }
        // A tile with no known pixel after merging is not stored, so all-zero samples never create
        // entries.
        if (!known) return;
        // Only a real change marks the store dirty, so repeated identical observations cause no
        // writes.
        if (!Arrays.equals(old, colors)) {
            tiles.put(key, colors);
            dirty = true;
        }
    }
    public void save() throws IOException {
        // Files are always written as schema 2, and only when something changed since the last
        // load or save.
        if (!dirty) return;
        var root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("owner", owner.toString());
        root.addProperty("seed", seed);
        var entries = new JsonArray();
        tiles.forEach((key, colors) -> {
            var object = new JsonObject();
            object.addProperty("x", key.x());
            object.addProperty("z", key.z());
            object.addProperty("colors", Base64.getEncoder().encodeToString(colors));
            entries.add(object);
        });
        root.add("tiles", entries);
        previous = AtomicJson.write(path, previous, root.toString(), MAX_BYTES);
        dirty = false;
    }
}
