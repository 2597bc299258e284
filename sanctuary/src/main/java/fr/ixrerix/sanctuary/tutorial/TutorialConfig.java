/*
 * Loads tutorial settings from a JSON file, creating the file with defaults when none is read, and
 * checks both the raw JSON and the resulting record before use.
 */
package fr.ixrerix.sanctuary.tutorial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

/** Tutorial settings: whether it is enabled and the XP granted per step. */
public record TutorialConfig(int schema, boolean enabled, int xpPerStep) {
	public static final TutorialConfig DEFAULT = new TutorialConfig(1, true, 8);

	/**
	 * Only schema 1 and an XP per step from 0 to 10,000 are accepted; any other value makes
	 * construction fail.
	 */
	public TutorialConfig {
		if (schema != 1 || xpPerStep < 0 || xpPerStep > 10_000)
			throw new IllegalArgumentException("Invalid tutorial config");
	}

	public static TutorialConfig load(Path path) throws IOException {
		Gson json = new GsonBuilder().setPrettyPrinting().create();
		byte[] bytes = AtomicJson.read(path, 4096);
		// A null read counts as no file: the defaults are written out and returned.
		if (bytes == null) {
			AtomicJson.write(path, null, json.toJson(DEFAULT), 4096);
			return DEFAULT;
		}
		JsonElement tree = AtomicJson.parse(new String(bytes, StandardCharsets.UTF_8));
		// Field names are checked before Gson reads them, and integer rejects a schema or
		// xpPerStep that is not a number or not an exact integer.
		AtomicJson.fields(tree, "schema", "enabled", "xpPerStep");
		TutorialProgress.integer(tree.getAsJsonObject().get("schema"));
		TutorialProgress.integer(tree.getAsJsonObject().get("xpPerStep"));
		if (!tree.getAsJsonObject().get("enabled").isJsonPrimitive()
				|| !tree.getAsJsonObject().getAsJsonPrimitive("enabled").isBoolean())
			throw new IllegalArgumentException("Expected tutorial enabled flag");
		return Objects.requireNonNull(json.fromJson(tree, TutorialConfig.class));
	}
}
