/*
 * Keeps the familiar registry file as a JSON object of individuals keyed by UUID string, decoding
 * each entry only on first get and caching either the record or the failure. A broken entry reads
 * as null without affecting the others, and put refuses to replace it. Writes update the in-memory
 * JSON tree and mark the store dirty. flush then writes the whole registry through AtomicJson and
 * clears the flag.
 */
package fr.ixrerix.sanctuary.familiar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Registre individuellement récupérable: un mauvais compagnon ne fait pas perdre les autres liens. */
public final class FamiliarBondStore {
    /**
     * 32 MiB ceiling passed to AtomicJson for both reading and writing.
     */
    private static final int LIMIT = 32 * 1024 * 1024;
    private final Path file;
    /**
     * Bytes last read or written, handed back to AtomicJson.write on each flush.
     */
    private byte[] previous;
    /**
     * Entries stay as raw JSON, so an undecodable individual is still written back unchanged by
     * flush.
     */
    private final JsonObject entries;
    private final Map<UUID, FamiliarBond> decoded = new HashMap<>();
    private final Set<UUID> rejected = new HashSet<>();
    private boolean dirty;

    public FamiliarBondStore(Path file) throws IOException {
        this.file = file;
        previous = AtomicJson.read(file, LIMIT);
        // No bytes means no registry yet, so the store starts empty.
        if (previous == null) {
            entries = new JsonObject();
            return;
        }
        JsonElement root = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
        AtomicJson.fields(root, "schema", "individuals");
        // The envelope schema is 1, separate from the per-individual schema; intValueExact also
        // throws on a fractional or out-of-range number.
        if (root.getAsJsonObject().get("schema").getAsBigDecimal().intValueExact() != 1) {
            throw new IOException("Unknown familiar registry schema");
        }
        entries = root.getAsJsonObject().getAsJsonObject("individuals");
        if (entries.size() > 100000) throw new IOException("Oversized familiar registry");
        // Each key must parse as a UUID; a malformed key fails the whole load with
        // IllegalArgumentException instead of being skipped.
        for (String id : entries.keySet()) UUID.fromString(id);
    }

    public boolean contains(UUID id) {
        return entries.has(id.toString());
    }

    public FamiliarBond get(UUID id) {
        if (decoded.containsKey(id)) return decoded.get(id);
        if (rejected.contains(id)) return null;
        JsonElement entry = entries.get(id.toString());
        if (entry == null) return null;
        try {
            FamiliarBond value = parse(entry);
            // An entry whose stored id differs from its key is rejected as well.
            if (value == null || !id.equals(value.id())) throw new IllegalArgumentException();
            decoded.put(id, value);
            return value;
        } catch (RuntimeException error) {
            rejected.add(id);
            return null;
        }
    }

    /** Les fiches de schéma 1 sont promues en schéma 2 en mémoire avant d'être lues. */
    public static FamiliarBond parse(JsonElement entry) {
        // A deep copy keeps the upgrade fields added below out of the stored entries.
        JsonObject object = entry.deepCopy().getAsJsonObject();
        if (object.get("schema").getAsBigDecimal().intValueExact() == 1) {
            AtomicJson.fields(object, "schema", "id", "species", "health", "readyAt", "knockedOutUntil",
                    "combatUntil", "variant", "recalled", "temperament", "memories", "careAt", "controller");
            // After the schema 1 field check, the object is promoted so the common check below
            // sees the schema 2 layout, with storedXp starting at 0.
            object.addProperty("schema", 2);
            object.addProperty("storedXp", 0);
        }
        AtomicJson.fields(object, "schema", "id", "species", "health", "readyAt", "knockedOutUntil",
                "combatUntil", "variant", "recalled", "temperament", "memories", "careAt", "controller",
                "storedXp");
        for (String key : new String[]{"schema", "readyAt", "knockedOutUntil", "combatUntil", "careAt", "storedXp"}) {
            // longValueExact rejects fractions and values beyond the long range for the numeric
            // fields before conversion.
            object.get(key).getAsBigDecimal().longValueExact();
        }
        return FamiliarCatalog.JSON.fromJson(object, FamiliarBond.class);
    }

    public void put(FamiliarBond value) {
        // An existing entry that failed to decode cannot be replaced, so an unreadable individual
        // is kept.
        if (contains(value.id()) && get(value.id()) == null) {
            throw new IllegalStateException("Unknown individual retained");
        }
        // The 100000 cap applies only to new ids, matching the limit checked at load.
        if (!contains(value.id()) && entries.size() >= 100000) {
            throw new IllegalStateException("Familiar registry full");
        }
        JsonElement json = FamiliarCatalog.JSON.toJsonTree(value);
        // Comparing the serialised tree with the stored one skips writes that change nothing,
        // leaving dirty unset.
        if (!json.equals(entries.get(value.id().toString()))) {
            entries.add(value.id().toString(), json);
            decoded.put(value.id(), value);
            dirty = true;
        }
    }

    public void flush() throws IOException {
        if (!dirty) return;
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("individuals", entries);
        // The bytes AtomicJson.write returns become the new previous; dirty is cleared only if the
        // write did not throw.
        previous = AtomicJson.write(file, previous, FamiliarCatalog.JSON.toJson(root), LIMIT);
        dirty = false;
    }
}
