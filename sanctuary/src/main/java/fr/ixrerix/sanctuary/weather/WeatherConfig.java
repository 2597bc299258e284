/*
 * Holds the administrator's percentages for the non-clear weather kinds and loads them from a JSON
 * file. When reading yields nothing, the file is written with DEFAULT and DEFAULT is returned. The
 * compact constructor enforces the ranges, so DEFAULT and every loaded config pass the same check.
 */
package fr.ixrerix.sanctuary.weather;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/** Immutable administrator-owned baseline for the complete daily weather cycle. */
public record WeatherConfig(
        boolean enabled,
        int overcastPercent,
        int fogPercent,
        int showersPercent,
        int rainPercent,
        int thunderPercent) {
    /**
     * These percentages add up to 35, which is within the limit of 100.
     */
    public static final WeatherConfig DEFAULT = new WeatherConfig(true, 15, 5, 10, 3, 2);

    public WeatherConfig {
        // Each value must lie in 0 to 100 and the sum may not exceed 100. For example, 50, 30 and
        // 25 are each valid but fail on the total of 105.
        int total = 0;
        for (int value : new int[] {overcastPercent, fogPercent, showersPercent, rainPercent, thunderPercent}) {
            if (value < 0 || value > 100) throw new IllegalArgumentException("Invalid weather percentage");
            total += value;
        }
        if (total > 100) throw new IllegalArgumentException("Weather percentages must fit in 100");
    }

    public String json() {
        // Pretty-printed Gson output of the record components with a trailing newline; this is the
        // text written for a fresh file.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this) + "\n";
    }

    public static WeatherConfig load(Path path) throws Exception {
        // Reads with the same 16 KiB limit that is used when the default is written.
        byte[] bytes = AtomicJson.read(path, 16 * 1024);
        if (bytes == null) {
            AtomicJson.write(path, null, DEFAULT.json(), 16 * 1024);
            return DEFAULT;
        }
        JsonElement json = AtomicJson.parse(new String(bytes, StandardCharsets.UTF_8));
        // Key presence is checked before the typed reads below. Each number must then be an exact
        // int: 2.5 or 3e10 throws from intValueExact instead of being rounded or truncated.
        AtomicJson.fields(json, "enabled", "overcastPercent", "fogPercent", "showersPercent", "rainPercent",
                "thunderPercent");
        JsonObject o = json.getAsJsonObject();
        if (!o.get("enabled").isJsonPrimitive() || !o.getAsJsonPrimitive("enabled").isBoolean()) {
            throw new IllegalArgumentException("Expected enabled boolean");
        }
        for (String key : List.of("overcastPercent", "fogPercent", "showersPercent", "rainPercent", "thunderPercent")) {
            if (!o.get(key).isJsonPrimitive() || !o.getAsJsonPrimitive(key).isNumber()) {
                throw new IllegalArgumentException("Expected percentage number");
            }
        }
        return new WeatherConfig(
                o.get("enabled").getAsBoolean(),
                o.get("overcastPercent").getAsBigDecimal().intValueExact(),
                o.get("fogPercent").getAsBigDecimal().intValueExact(),
                o.get("showersPercent").getAsBigDecimal().intValueExact(),
                o.get("rainPercent").getAsBigDecimal().intValueExact(),
                o.get("thunderPercent").getAsBigDecimal().intValueExact());
    }
}
