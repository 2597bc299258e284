/*
 * Holds the validated progression settings and reads them from a JSON file, migrating older schema
 * numbers up to 5. load reads the file, writes and returns DEFAULT when the read yields nothing,
 * and otherwise hands the text to parse. parse rewrites the JSON tree one schema step at a time
 * before Gson builds the record. The compact constructor is the final gate: any value outside its
 * ranges aborts loading with IllegalArgumentException.
 */
package fr.ixrerix.sanctuary.progression;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record ProgressionConfig(int schema, boolean enableExistingWorlds, int initialColors, List<Integer> statCosts,
		int namesCost, int atlasCost, int sortingCost, int swimmingCost, int lyingCost, int restingCost, double deathXpFraction) {
	/**
	 * Used only in the schema 2 to 3 step: a stored list equal to this doubling sequence is
	 * swapped for the current defaults, whose last step is 48 instead of 64, while any customized
	 * list is kept.
	 */
	private static final List<Integer> LEGACY_COSTS = List.of(1, 2, 4, 8, 16, 32, 64);
	/**
	 * Written out and returned by load when no bytes are read; it already uses schema 5, so it
	 * passes the constructor's checks.
	 */
	public static final ProgressionConfig DEFAULT = new ProgressionConfig(5, false, 20, List.of(1, 2, 4, 8, 16, 32, 48), 4, 4, 4,
			4, 4, 4, .7);

	public ProgressionConfig {
		// Every cost must lie in 0 to 10,000, initialColors in 1 to 256, and statCosts must hold
		// exactly seven non-null entries; deathXpFraction must be finite within 0 to 1, and schema
		// must already be 5, so parse has to finish migrating before Gson builds the record.
		if (schema != 5 || initialColors < 1 || initialColors > 256 || statCosts == null || statCosts.size() != 7
				|| statCosts.stream().anyMatch(v -> v == null || v < 0 || v > 10_000) || restingCost < 0
				|| restingCost > 10_000 || lyingCost < 0 || lyingCost > 10_000 || swimmingCost < 0 || swimmingCost > 10_000
				|| sortingCost < 0 || sortingCost > 10_000 || atlasCost < 0 || atlasCost > 10_000 || namesCost < 0 || namesCost > 10_000
				|| !Double.isFinite(deathXpFraction) || deathXpFraction < 0 || deathXpFraction > 1)
			throw new IllegalArgumentException("Invalid Sanctuary progression config");
		// Copying after validation gives the record an immutable list, so callers cannot change
		// costs through the list they passed in.
		statCosts = List.copyOf(statCosts);
	}

	public static ProgressionConfig load(Path file) throws IOException {
		var gson = new GsonBuilder().setPrettyPrinting().create();
		var bytes = AtomicJson.read(file, 16 * 1024);
		if (bytes == null) {
			AtomicJson.write(file, null, gson.toJson(DEFAULT), 16 * 1024);
			return DEFAULT;
		}
		var json = new String(bytes, StandardCharsets.UTF_8);
		var config = parse(json);
		// Checks the stored schema, not the migrated one: a file at schema 3 is rewritten as
		// schema 5, while a current file is left exactly as read.
		if (AtomicJson.parse(json).getAsJsonObject().get("schema").getAsInt() < 5)
			AtomicJson.write(file, bytes, gson.toJson(config), 16 * 1024);
		return config;
	}

	public static ProgressionConfig parse(String json) {
		var gson = new GsonBuilder().create();
		var tree = AtomicJson.parse(json);
		// Migrate older schemas step by step up to the current one
		if (tree.isJsonObject() && tree.getAsJsonObject().has("schema") && tree.getAsJsonObject().get("schema")
				.getAsInt() == 1) {
			AtomicJson.fields(tree, "schema", "enableExistingWorlds", "initialColors", "statCosts", "namesCost", "deathXpFraction");
			tree.getAsJsonObject().addProperty("schema", 2);
			tree.getAsJsonObject().addProperty("atlasCost", 4);
		}
		if (tree.getAsJsonObject().get("schema").getAsInt() <= 3)
			AtomicJson.fields(tree, "schema", "enableExistingWorlds", "initialColors", "statCosts", "namesCost", "atlasCost",
					"deathXpFraction");
		// Steps run in ascending order and each one bumps schema, so a single call carries a
		// schema 1 file through every later step: it gains atlasCost 4, then sortingCost 4, then
		// the three aptitude costs at 4 on reaching 5.
		if (tree.getAsJsonObject().get("schema").getAsInt() == 2) {
			if (gson.toJsonTree(LEGACY_COSTS).equals(tree.getAsJsonObject().get("statCosts")))
				tree.getAsJsonObject().add("statCosts", gson.toJsonTree(DEFAULT.statCosts()));
			tree.getAsJsonObject().addProperty("schema", 3);
		}
		if (tree.getAsJsonObject().get("schema").getAsInt() == 3) {
			tree.getAsJsonObject().addProperty("schema", 4);
			tree.getAsJsonObject().addProperty("sortingCost", 4);
		}
		if (tree.getAsJsonObject().get("schema").getAsInt() == 4) {
			AtomicJson.fields(tree, "schema", "enableExistingWorlds", "initialColors", "statCosts", "namesCost", "atlasCost",
					"sortingCost", "deathXpFraction");
			tree.getAsJsonObject().addProperty("schema", 5);
			tree.getAsJsonObject().addProperty("swimmingCost", 4);
			tree.getAsJsonObject().addProperty("lyingCost", 4);
			tree.getAsJsonObject().addProperty("restingCost", 4);
		}
		AtomicJson.fields(tree, "schema", "enableExistingWorlds", "initialColors", "statCosts", "namesCost", "atlasCost", "sortingCost",
				"swimmingCost", "lyingCost", "restingCost", "deathXpFraction");
		// The three newest prices are checked here for being JSON numbers that fit an int exactly,
		// so a value such as 4.5 or 3000000000 throws before Gson converts it.
		for (var price : List.of("swimmingCost", "lyingCost", "restingCost")) {
			var value = tree.getAsJsonObject().get(price);
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Invalid aptitude price");
			// Rejects fractional or out-of-range numbers
			value.getAsBigDecimal().intValueExact();
		}
		// A null result from Gson becomes a NullPointerException rather than being returned.
		return Objects.requireNonNull(gson.fromJson(tree, ProgressionConfig.class));
	}
}
