/*
 * Loads, checks and migrates the faction and cycle settings kept in a small JSON file. load reads
 * the file through AtomicJson with a 16 KiB limit and seeds it with DEFAULT when nothing is read;
 * otherwise it hands the text to parse, which moves schema 1 to 2 and schema 2 to 3. The compact
 * constructor accepts only schema 2 with an initial capacity of 1 or schema 3 with 2, and bounds
 * the other numbers.
 */
package fr.ixrerix.sanctuary.cycle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public record CycleConfig(int schema, int reward, int creationLevels, int initialCapacity, int expansionCost, int maxMembers, boolean keepXp) {
    public static final CycleConfig DEFAULT = new CycleConfig(3,1,10,2,1,100,false);
    public CycleConfig {
        // Each schema is tied to one starting capacity, and maxMembers must lie between
        // initialCapacity and 100, so a schema 3 config with maxMembers 1 is refused; keepXp is
        // not checked.
        if ((schema != 2 || initialCapacity != 1) && (schema != 3 || initialCapacity != 2)
                || reward < 1 || reward > 100
                || creationLevels < 1 || creationLevels > 100
                || expansionCost < 1 || expansionCost > 100
                || maxMembers < initialCapacity || maxMembers > 100)
            throw new IllegalArgumentException("Invalid cycle/faction configuration");
    }

    public static CycleConfig load(Path file) throws IOException {
        byte[] bytes = AtomicJson.read(file, 16*1024);
        // When AtomicJson.read returns null, the defaults are written out as JSON and returned, so
        // the next load finds a file.
        if (bytes == null) { AtomicJson.write(file, null, new Gson().toJson(DEFAULT), 16*1024); return DEFAULT; }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Parsing first means an invalid file throws before anything is rewritten; the stored
        // schema is then read from the raw text, because a migrated value no longer shows it.
        var value = parse(text);
        // Older schemas are rewritten in the current format
        if (AtomicJson.parse(text).getAsJsonObject().get("schema").getAsInt() < 3)
            AtomicJson.write(file, bytes, new Gson().toJson(value), 16*1024);
        return value;
    }

    public static CycleConfig parse(String text) {
        JsonObject object = AtomicJson.parse(text).getAsJsonObject();
        // Schema 1 is first migrated to schema 2, then schema 2 to schema 3 below
        if (object.get("schema").getAsInt() == 1) {
            AtomicJson.fields(object, "schema", "reward", "creationCost", "initialCapacity", "expansionCost", "maxMembers", "keepXp");
            int cost = object.get("creationCost").getAsInt();
            int capacity = object.get("initialCapacity").getAsInt();
            // Legacy values are checked even though they are then replaced: creationCost 5 with
            // initialCapacity 4 ends as creationLevels 10 and, after the step below,
            // initialCapacity 2.
            if (cost < 1 || cost > 100 || capacity < 2 || capacity > 100 || capacity > object.get("maxMembers").getAsInt())
                throw new IllegalArgumentException("Invalid legacy founding policy");
            object.remove("creationCost");
            object.addProperty("schema", 2);
            object.addProperty("creationLevels", 10);
            object.addProperty("initialCapacity", 1);
        }
        AtomicJson.fields(object, "schema", "reward", "creationLevels", "initialCapacity", "expansionCost", "maxMembers", "keepXp");
        var value = new Gson().fromJson(object, CycleConfig.class);
        // The schema 3 form needs capacity 2, so maxMembers is raised to at least 2 to keep the
        // constructor's lower bound: maxMembers 1 becomes 2, while 50 stays 50.
        if (value.schema() == 2)
            return new CycleConfig(3, value.reward(), value.creationLevels(), 2, value.expansionCost(), Math.max(2, value.maxMembers()), value.keepXp());
        return value;
    }
}
