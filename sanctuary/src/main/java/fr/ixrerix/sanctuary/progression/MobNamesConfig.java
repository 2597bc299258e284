/*
 * Holds custom mob names per entity type and validates every value in the record constructors, so
 * defaults, parsed text and loaded files all pass the same checks. load writes and returns DEFAULT
 * when AtomicJson.read gives null; otherwise it decodes the bytes as UTF-8 and hands them to
 * parse, which limits the length and passes the expected field names of the root and of each type
 * entry to AtomicJson.fields before Gson builds the record.
 */
package fr.ixrerix.sanctuary.progression;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record MobNamesConfig(int schema, boolean enabled, Map<String, Entry> types) {
    public static final MobNamesConfig DEFAULT = new MobNamesConfig(1, true,
            Map.of("minecraft:zombie", new Entry(true, List.of())));
    public static final int MAX_JSON = 60_000;

    public record Entry(boolean includeDefaults, List<String> names) {
        public Entry {
            // Checks run on the raw strings, so the 64-character limit includes surrounding
            // whitespace, and isBlank rules out names that would strip to empty.
            if (names == null || names.size() > 128 || names.stream().anyMatch(n -> n == null || n.isBlank()
                    || n.length() > 64 || n.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 0x00A7)))
                throw new IllegalArgumentException("Mob names: at most 128 plain names of 64 characters per type");
            // Stripping comes before distinct, so " Bob" and "Bob" collapse into one "Bob".
            names = names.stream().map(String::strip).distinct().toList();
        }
    }

    public MobNamesConfig {
        // Keys must parse as an Identifier such as "minecraft:zombie"; enabled is not checked.
        if (schema != 1 || types == null || types.size() > 256 || types.entrySet().stream().anyMatch(e ->
                e.getKey().length() > 256 || Identifier.tryParse(e.getKey()) == null || e.getValue() == null))
            throw new IllegalArgumentException("Invalid mob name configuration");
        types = Map.copyOf(types);
    }

    public String json() { return new GsonBuilder().create().toJson(this); }
    public static MobNamesConfig parse(String text) {
        if (text.length() > MAX_JSON) throw new IllegalArgumentException("Mob name configuration too large");
        JsonElement root = AtomicJson.parse(text);
        AtomicJson.fields(root, "schema", "enabled", "types");
        for (Map.Entry<String, JsonElement> t : root.getAsJsonObject().getAsJsonObject("types").entrySet())
            AtomicJson.fields(t.getValue(), "includeDefaults", "names");
        // requireNonNull turns a null result from fromJson into an exception.
        return Objects.requireNonNull(new GsonBuilder().create().fromJson(root, MobNamesConfig.class));
    }

    public static MobNamesConfig load(Path file) throws IOException {
        byte[] bytes = AtomicJson.read(file, MAX_JSON);
        if (bytes == null) {
            AtomicJson.write(file, null, new GsonBuilder().setPrettyPrinting().create()
                    .toJson(DEFAULT), MAX_JSON);
            return DEFAULT;
        }
        return parse(new String(bytes, StandardCharsets.UTF_8));
    }
}
