/*
 * Reads and writes the structure census for one world seed as a single JSON file, converting
 * between StructureCensusMemory snapshots and the stored form. Chunks are stored as four-element
 * arrays of dimension, x, z and a flag integer; sites as objects with their key fields and a list
 * of six-integer piece boxes. load checks the schema number and seed and rejects malformed or
 * duplicate entries; save rebuilds the whole file and hands it to AtomicJson.write together with
 * the bytes last read or written.
 */
package fr.ixrerix.sanctuary.knowledge.structures;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The world's structure census evidence, stored as {@code census.json} for one world seed. */
public final class StructureCensusStore {
    /**
     * Size cap passed to AtomicJson for both reads and writes.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private final Path path;
    private final long seed;
    /** The bytes last read or written, handed to the next atomic write. */
    private byte[] previous;

    public StructureCensusStore(Path directory, long seed) {
        this.path = directory.resolve("census.json");
        this.seed = seed;
    }

    public Path path() {
        return path;
    }

    /** A missing file is an empty census; a damaged file or one of another seed fails the load. */
    public StructureCensusMemory.Snapshot load() throws IOException {
        byte[] bytes = AtomicJson.read(path, MAX_BYTES);
        if (bytes == null) {
            // No earlier bytes are kept for the next write when the file is missing.
            previous = null;
            return new StructureCensusMemory.Snapshot(Map.of(), Map.of());
        }
        try {
            var tree = AtomicJson.parse(new String(bytes, StandardCharsets.UTF_8));
            AtomicJson.fields(tree, "schema", "seed", "chunks", "sites");
            JsonObject root = tree.getAsJsonObject();
            // A file from another seed or schema version fails the load instead of being merged
            // into this world's census.
            if (root.get("schema").getAsInt() != 1 || root.get("seed").getAsLong() != seed)
                throw new IOException("Structure census identity/schema mismatch");
            Map<StructureCensusMemory.ChunkKey, Integer> chunks = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("chunks")) {
                JsonArray chunk = element.getAsJsonArray();
                // Each chunk must be exactly [dimension, x, z, flags]; a shorter or longer array
                // rejects the file.
                if (chunk.size() != 4) throw new IOException("Invalid structure census chunk");
                var key = new StructureCensusMemory.ChunkKey(chunk.get(0).getAsString(),
                        chunk.get(1).getAsInt(), chunk.get(2).getAsInt());
                // A second entry with the same dimension and coordinates rejects the file rather
                // than overwriting the first.
                if (chunks.put(key, chunk.get(3).getAsInt()) != null) throw new IOException("Duplicate structure census chunk");
            }
            Map<StructureCensusMemory.SiteKey, StructureCensusMemory.Site> sites = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("sites")) {
                AtomicJson.fields(element, "dimension", "id", "x", "y", "z", "feature", "pieces");
                JsonObject site = element.getAsJsonObject();
                // A site is keyed by dimension, structure id, position and the feature flag, so
                // the same id at the same spot with a different flag is a separate site.
                var key = new StructureCensusMemory.SiteKey(site.get("dimension").getAsString(),
                        site.get("id").getAsString(), site.get("x").getAsInt(), site.get("y").getAsInt(),
                        site.get("z").getAsInt(), site.get("feature").getAsBoolean());
                List<StructureCensusMemory.Bounds> pieces = new ArrayList<>();
                for (JsonElement piece : site.getAsJsonArray("pieces")) {
                    JsonArray box = piece.getAsJsonArray();
                    // Each box is min x, y, z then max x, y, z, the same order save writes.
                    if (box.size() != 6) throw new IOException("Invalid structure census piece");
                    pieces.add(new StructureCensusMemory.Bounds(box.get(0).getAsInt(), box.get(1).getAsInt(),
                            box.get(2).getAsInt(), box.get(3).getAsInt(), box.get(4).getAsInt(), box.get(5).getAsInt()));
                }
                if (sites.put(key, new StructureCensusMemory.Site(key, pieces)) != null)
                    throw new IOException("Duplicate structure census site");
            }
            var snapshot = new StructureCensusMemory.Snapshot(chunks, sites);
            // previous is set only after the whole file has validated, so a failed load leaves the
            // earlier value.
            previous = bytes;
            return snapshot;
        } catch (RuntimeException error) {
            // Parse and validation errors are reported as a failed load, like unreadable files.
            throw new IOException("Invalid structure census " + path, error);
        }
    }

    public void save(StructureCensusMemory.Snapshot snapshot) throws IOException {
        JsonArray chunks = new JsonArray();
        // The snapshot's maps are sorted, so an unchanged census writes the same bytes.
        snapshot.chunks().forEach((key, flags) -> {
            JsonArray chunk = new JsonArray();
            // Stored positionally to keep the many chunk records small; load reads the same four
            // positions back.
            chunk.add(key.dimension());
            chunk.add(key.x());
            chunk.add(key.z());
            chunk.add(flags);
            chunks.add(chunk);
        });
        JsonArray sites = new JsonArray();
        for (var site : snapshot.sites().values()) {
            var key = site.key();
            JsonObject value = new JsonObject();
            value.addProperty("dimension", key.dimension());
            value.addProperty("id", key.id());
            value.addProperty("x", key.x());
            value.addProperty("y", key.y());
            value.addProperty("z", key.z());
            value.addProperty("feature", key.feature());
            JsonArray pieces = new JsonArray();
            for (var box : site.pieces()) {
                JsonArray piece = new JsonArray();
                for (int coordinate : new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()})
                    piece.add(coordinate);
                pieces.add(piece);
            }
            value.add("pieces", pieces);
            sites.add(value);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.addProperty("seed", seed);
        root.add("chunks", chunks);
        root.add("sites", sites);
        // The returned bytes become previous and are handed to the following save.
        previous = AtomicJson.write(path, previous, root + "\n", MAX_BYTES);
    }
}
