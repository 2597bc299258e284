/*
 * Keeps the daily weather journal as a small JSON file. The constructor reads and validates it, or
 * writes a first entry when reading yields nothing. After that, state mirrors what was last read
 * or successfully written. mode flips real-time mode, select records an operator choice for a day,
 * and refresh rolls to a new day; each writes only when the state actually changes.
 */
package fr.ixrerix.sanctuary.weather;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

/** Size-limited weather journal holding the current day, its weather and the mode. */
public final class WeatherStore {
    private final Path path;
    /**
     * Current file contents. They are handed to AtomicJson.write with each new text and replaced
     * by what it returns.
     */
    private byte[] bytes;
    private State state;

    public record State(int schema, boolean realtime, long date, DailyWeather.Kind weather) {
        public State {
            if (schema != 1 || weather == null) throw new IllegalArgumentException("Invalid weather contract");
            // Called only for its check: ofEpochDay throws when the day is outside LocalDate's
            // supported range.
            LocalDate.ofEpochDay(date);
        }
    }

    /**
     * Computes the day's kind from the seed with DailyWeather.at and takes the mode from the
     * config.
     */
    public WeatherStore(Path path, long seed, LocalDate date, WeatherConfig config) throws Exception {
        this(path, date, config.enabled(), DailyWeather.at(seed, date, config));
    }

    public WeatherStore(Path path, LocalDate date, boolean enabled, DailyWeather.Kind forecast) throws Exception {
        this.path = path;
        bytes = AtomicJson.read(path, 16 * 1024);
        if (bytes == null) {
            write(new State(1, enabled, date.toEpochDay(), forecast));
            return;
        }
        JsonElement json = AtomicJson.parse(new String(bytes, StandardCharsets.UTF_8));
        AtomicJson.fields(json, "schema", "realtime", "date", "weather");
        JsonObject o = json.getAsJsonObject();
        // Both numbers must be exact integers that fit a long, and schema must also fit an int. A
        // value such as 1.5 or an oversized schema is therefore rejected instead of truncated.
        for (String key : List.of("schema", "date")) {
            if (!o.get(key).isJsonPrimitive() || !o.getAsJsonPrimitive(key).isNumber()) {
                throw new IllegalArgumentException("Expected weather number");
            }
            o.get(key).getAsBigDecimal().longValueExact();
        }
        o.get("schema").getAsBigDecimal().intValueExact();
        if (!o.get("realtime").isJsonPrimitive() || !o.getAsJsonPrimitive("realtime").isBoolean()) {
            throw new IllegalArgumentException("Expected mode boolean");
        }
        state = new Gson().fromJson(json, State.class);
    }

    public State state() {
        return state;
    }

    public void mode(boolean realtime) throws Exception {
        if (state.realtime() != realtime) write(new State(1, realtime, state.date(), state.weather()));
    }

    public void select(LocalDate date, DailyWeather.Kind weather) throws Exception {
        // A selection always switches to real-time mode and replaces the day's weather. An
        // identical selection writes nothing.
        State next = new State(1, true, date.toEpochDay(), weather);
        if (!state.equals(next)) write(next);
    }

    public void refresh(long seed, LocalDate date, WeatherConfig config) throws Exception {
        refresh(date, DailyWeather.at(seed, date, config));
    }

    public void refresh(LocalDate date, DailyWeather.Kind forecast) throws Exception {
        // Only a change of day writes. The mode is kept and the weather becomes the new day's
        // forecast, which also ends a selection made for the previous day.
        if (state.date() != date.toEpochDay()) {
            write(new State(1, state.realtime(), date.toEpochDay(), forecast));
        }
    }

    private void write(State next) throws Exception {
        // state is updated only after the write returns, so a failed write leaves the previous
        // state in memory.
        bytes = AtomicJson.write(path, bytes, new Gson().toJson(next) + "\n", 16 * 1024);
        state = next;
    }
}
