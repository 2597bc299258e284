/*
 * Holds one player's food-knowledge receipt: the set of tasted food item ids plus an optional
 * study purchase that makes every food known at once. Records are immutable, so taste and buy
 * return new records. json writes a record through Gson, and parse rebuilds one from that text, so
 * the compact constructor enforces every limit on both paths.
 */
package fr.ixrerix.sanctuary.food;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

/**
 * Versioned, size-bounded receipt for which food items one sentient has tasted.
 */
public record FoodKnowledge(int schema, Set<String> tasted, int paid, long purchasedAt) {
	public static final int COST = 4, MAX_FOODS = 512, MAX_JSON = 96_000;
	public static final FoodKnowledge EMPTY = new FoodKnowledge(1, Set.of(), 0, 0);

	/**
	 * Payment is all-or-nothing: paid and purchasedAt are either both zero, or paid equals COST
	 * and purchasedAt is positive. A half-set pair such as paid 4 with purchasedAt 0 is rejected.
	 */
	public FoodKnowledge {
		if (schema != 1 || tasted == null || tasted.size() > MAX_FOODS
				|| ((paid != 0 || purchasedAt != 0) && (paid != COST || purchasedAt <= 0)))
			throw new IllegalArgumentException("Invalid food knowledge");
		for (String id : tasted) if (id == null || id.length() > 128 || Identifier.tryParse(id) == null || !id.contains(":"))
			throw new IllegalArgumentException("Invalid tasted food");
		// Copying into a fresh TreeSet means later changes to the caller's set cannot reach the
		// stored set, which also iterates in sorted order.
		tasted = Collections.unmodifiableSortedSet(new TreeSet<>(tasted));
	}

	public boolean studied() { return paid == COST; }
	public boolean knows(String food) { return studied() || tasted.contains(food); }
	public FoodKnowledge taste(String food) {
		// Returns this unchanged for a known food or once 512 entries are stored, so callers can
		// detect a change with equals.
		if (tasted.contains(food) || tasted.size() >= MAX_FOODS) return this;
		TreeSet<String> next = new TreeSet<>(tasted); next.add(food);
		return new FoodKnowledge(1, next, paid, purchasedAt);
	}
	public FoodKnowledge buy(long now) {
		if (studied()) throw new IllegalStateException("Already studied");
		// Math.max keeps purchasedAt at 1 or more, so a zero or negative clock still satisfies the
		// constructor's positive-timestamp rule.
		return new FoodKnowledge(1, tasted, COST, Math.max(1, now));
	}
	public String json() { return new Gson().toJson(this); }
	public static FoodKnowledge parse(String raw) {
		if (raw == null) return EMPTY;
		if (raw.length() > MAX_JSON) throw new IllegalArgumentException("Oversized food knowledge");
		JsonElement tree = AtomicJson.parse(raw); AtomicJson.fields(tree, "schema", "tasted", "paid", "purchasedAt");
		JsonObject object = tree.getAsJsonObject();
		for (String key : List.of("schema", "paid", "purchasedAt")) {
			JsonElement value = object.get(key);
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Invalid food receipt");
			// longValueExact throws on fractional or out-of-range numbers; the result is discarded
			// because the call only validates.
			value.getAsBigDecimal().longValueExact();
		}
		JsonArray array = object.getAsJsonArray("tasted"); TreeSet<String> values = new TreeSet<>();
		for (JsonElement value : array) {
			// Members must be distinct strings.
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || !values.add(value.getAsString()))
				throw new IllegalArgumentException("Invalid tasting list");
		}
		return new FoodKnowledge(object.get("schema").getAsBigDecimal().intValueExact(), values,
				object.get("paid").getAsBigDecimal().intValueExact(), object.get("purchasedAt").getAsLong());
	}
}
