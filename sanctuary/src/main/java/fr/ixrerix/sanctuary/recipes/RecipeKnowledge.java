/*
 * Holds what one player knows of recipes: a catalogue payment, the time it was made, and sorted
 * sets of item, recipe and collection ids. parse rebuilds it from schema-1 JSON and rejects
 * anything malformed. json writes the same shape back, and add is the size-capped way other code
 * grows the sets.
 */
package fr.ixrerix.sanctuary.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

public final class RecipeKnowledge {

    public static final int COST = 4;
    public static final int MAX_IDS = 8192;

    /**
     * Once parsed, paid is 0 or COST, and learned is true only at COST.
     */
    public int paid;
    public long purchasedAt;
    public final Set<String> items = new TreeSet<>();
    public final Set<String> recipes = new TreeSet<>();
    public final Set<String> collections = new TreeSet<>();

    public boolean learned() { return paid == COST; }

    public static RecipeKnowledge parse(String raw) {
        var result = new RecipeKnowledge();
        // Null input gives an empty record with nothing paid.
        if (raw == null) return result;
        if (raw.length() > 1_000_000) throw new IllegalArgumentException("Recipe knowledge too large");
        var tree = AtomicJson.parse(raw);
        AtomicJson.fields(tree, "schema", "paid", "purchasedAt", "items", "recipes", "collections");
        JsonObject obj = tree.getAsJsonObject();
        if (integer(obj, "schema") != 1) throw new IllegalArgumentException("Unsupported recipe schema");
        result.paid = Math.toIntExact(integer(obj, "paid"));
        result.purchasedAt = integer(obj, "purchasedAt");
        // The receipt must be unpaid with purchasedAt 0, or fully paid with a positive
        // purchasedAt; a partial payment such as 2 is rejected.
        if (result.paid != 0 && result.paid != COST || (result.paid == 0 ? result.purchasedAt != 0 : result.purchasedAt <= 0)) {
            throw new IllegalArgumentException("Invalid catalogue receipt");
        }
        for (String name : List.of("items", "recipes", "collections")) {
            JsonArray arr = obj.get(name).getAsJsonArray();
            if (arr.size() > MAX_IDS) throw new IllegalArgumentException("Too many recipe identifiers");
            // Each array fills its own set, and a duplicate fails because TreeSet.add returns
            // false.
            Set<String> target = name.equals("items") ? result.items
                    : name.equals("recipes") ? result.recipes : result.collections;
            for (JsonElement entry : arr) {
                if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("Invalid recipe identifier");
                }
                String id = entry.getAsString();
                if (!validId(id) || !target.add(id)) {
                    throw new IllegalArgumentException("Invalid or duplicate recipe identifier");
                }
            }
        }
        return result;
    }

    private static long integer(JsonObject obj, String key) {
        var primitive = obj.get(key).getAsJsonPrimitive();
        if (!primitive.isNumber()) throw new IllegalArgumentException(key);
        // longValueExact rejects fractions and values outside long, so 1.5 or 1e30 throw instead
        // of being truncated.
        return primitive.getAsBigDecimal().longValueExact();
    }

    public static boolean validId(String id) {
        // Requiring a colon refuses a bare path even though it would parse.
        return id.length() <= 256 && id.contains(":") && Identifier.tryParse(id) != null;
    }

    public static boolean add(Set<String> ids, String id) {
        // Returns false when the id is invalid, the set already holds MAX_IDS entries, or the id
        // is already present.
        return validId(id) && ids.size() < MAX_IDS && ids.add(id);
    }

    public String json() {
        JsonObject obj = new JsonObject();
        obj.addProperty("schema", 1);
        obj.addProperty("paid", paid);
        obj.addProperty("purchasedAt", purchasedAt);
        // Map.of gives no key order, so field order in the output can vary, while the arrays come
        // out sorted from the TreeSets.
        for (var entry : Map.of("items", items, "recipes", recipes, "collections", collections).entrySet()) {
            JsonArray arr = new JsonArray();
            entry.getValue().forEach(arr::add);
            obj.add(entry.getKey(), arr);
        }
        return obj.toString();
    }
}
