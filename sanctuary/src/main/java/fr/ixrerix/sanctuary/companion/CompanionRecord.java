/*
 * An immutable record of one player's companion state, checked by its constructor and stored as a
 * JSON string. parse checks each JSON field's kind and integer range before Gson builds the
 * record, and json writes it back. Each change method returns a new record through the same
 * constructor, so every instance meets the same bounds.
 */
package fr.ixrerix.sanctuary.companion;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public record CompanionRecord(int schema, boolean unlocked, int paid, long purchasedAt, long readyAt,
        long healReadyAt, long airReadyAt, boolean acceptAllies, Map<String, String> notes) {
    /**
     * Upper bound on serialized length, enforced on the text given to parse and by
     * CompanionService before saving.
     */
    public static final int MAX_JSON = 128 * 1024;
    /**
     * State for a player with nothing stored: locked, nothing paid, no cooldowns, allies accepted,
     * no notes; parse returns it for null text.
     */
    public static final CompanionRecord EMPTY = new CompanionRecord(1, false, 0, 0L, 0L, 0L, 0L, true, Map.of());
    private static final Gson JSON = new Gson();

    public CompanionRecord(int schema, boolean unlocked, int paid, long purchasedAt, long readyAt,
            long healReadyAt, long airReadyAt, boolean acceptAllies, Map<String, String> notes) {
        // A locked record must have paid 0 and purchasedAt 0, and an unlocked one needs
        // purchasedAt of at least 1. paid is capped at 10,000 and notes at 64 entries.
        if (schema != 1 || paid < 0 || paid > 10_000 || purchasedAt < 0L || readyAt < 0L || healReadyAt < 0L
                || airReadyAt < 0L || unlocked && purchasedAt < 1L || !unlocked && (paid != 0 || purchasedAt != 0L)
                || notes == null || notes.size() > 64) {
            throw new IllegalArgumentException("Invalid companion state");
        }
        for (Map.Entry<String, String> e : notes.entrySet()) {
            if (e.getKey() == null || e.getKey().length() > 128 || e.getValue() == null
                    || e.getValue().length() > 1024) {
                throw new IllegalArgumentException("Invalid companion note");
            }
        }
        this.schema = schema;
        this.unlocked = unlocked;
        this.paid = paid;
        this.purchasedAt = purchasedAt;
        this.readyAt = readyAt;
        this.healReadyAt = healReadyAt;
        this.airReadyAt = airReadyAt;
        this.acceptAllies = acceptAllies;
        // Map.copyOf makes the notes unmodifiable, so change methods copy them first, as note
        // does.
        this.notes = Map.copyOf(notes);
    }

    public static CompanionRecord parse(String text) {
        if (text == null) {
            return EMPTY;
        }
        if (text.length() > MAX_JSON) {
            throw new IllegalArgumentException("Oversized companion record");
        }
        JsonElement tree = AtomicJson.parse(text);
        AtomicJson.fields(tree, "schema", "unlocked", "paid", "purchasedAt", "readyAt", "healReadyAt",
                "airReadyAt", "acceptAllies", "notes");
        // Each numeric field must be a JSON number that fits its Java type exactly; for example,
        // 1.5 or 3000000000 for paid makes intValueExact throw ArithmeticException and fails the
        // whole parse.
        for (String key : List.of("schema", "paid", "purchasedAt", "readyAt", "healReadyAt", "airReadyAt")) {
            JsonElement value = tree.getAsJsonObject().get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("Expected number");
            }
            if (key.equals("schema") || key.equals("paid")) {
                value.getAsBigDecimal().intValueExact();
            } else {
                value.getAsBigDecimal().longValueExact();
            }
        }
        for (String key : List.of("unlocked", "acceptAllies")) {
            JsonElement value = tree.getAsJsonObject().get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Expected boolean");
            }
        }
        // getAsJsonObject throws if notes is not an object; each note value must then be a JSON
        // string.
        for (JsonElement value : tree.getAsJsonObject().getAsJsonObject("notes").asMap().values()) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Expected note text");
            }
        }
        return Objects.requireNonNull(JSON.fromJson(tree, CompanionRecord.class));
    }

    public String json() {
        return JSON.toJson(this);
    }

    /**
     * Only a locked record can be bought; a cost above 10,000 passes this check but the
     * constructor rejects it.
     */
    public CompanionRecord purchase(int cost, long now) {
        if (unlocked || cost < 0 || now < 1L) {
            throw new IllegalStateException("Invalid companion purchase");
        }
        return new CompanionRecord(1, true, cost, now, readyAt, healReadyAt, airReadyAt, acceptAllies, notes);
    }

    /**
     * Math.max means a shorter cooldown never replaces a longer one already pending.
     */
    public CompanionRecord cooldown(long until) {
        return new CompanionRecord(1, unlocked, paid, purchasedAt, Math.max(readyAt, until), healReadyAt,
                airReadyAt, acceptAllies, notes);
    }

    /**
     * air picks which timer moves: true extends airReadyAt, false extends healReadyAt, and the
     * other is kept.
     */
    public CompanionRecord recovery(boolean air, long until) {
        return new CompanionRecord(1, unlocked, paid, purchasedAt, readyAt,
                air ? healReadyAt : Math.max(healReadyAt, until),
                air ? Math.max(airReadyAt, until) : airReadyAt, acceptAllies, notes);
    }

    public CompanionRecord consent(boolean value) {
        return new CompanionRecord(1, unlocked, paid, purchasedAt, readyAt, healReadyAt, airReadyAt, value, notes);
    }

    /**
     * When 64 notes exist and key is new, the alphabetically first key not starting with seen_ is
     * dropped to make room. If all 64 start with seen_, none is removed and the constructor throws
     * on the 65-entry map.
     */
    public CompanionRecord note(String key, String value) {
        TreeMap<String, String> copy = new TreeMap<>(notes);
        if (!copy.containsKey(key) && copy.size() >= 64) {
            copy.keySet().stream()
                    .filter(value_ -> !value_.startsWith("seen_"))
                    .findFirst()
                    .ifPresent(copy::remove);
        }
        copy.put(key, value);
        return new CompanionRecord(1, unlocked, paid, purchasedAt, readyAt, healReadyAt, airReadyAt, acceptAllies, copy);
    }
}
