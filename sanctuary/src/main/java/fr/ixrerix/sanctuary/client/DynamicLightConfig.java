/*
 * Loads dynamic light settings from sanctuary-dynamic-lights.json in the Fabric config directory,
 * writing a pretty-printed default file when none exists. Loaded numbers are clamped into fixed
 * ranges, and a null override map becomes an empty one. Any read, write or parse failure logs a
 * warning and returns defaults, and so does a file that parses to null.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class DynamicLightConfig {
	public boolean enabled = true;
	public int updateIntervalTicks = 4;
	public int dropClusterSize = 4;
	public int maxSources = 32;
	public int range = 48;
	public int sectionUpdatesPerTick = 12;
	/**
	 * Maps item id strings to light levels; DynamicLightClient parses and clamps these when it
	 * registers.
	 */
	public Map<String, Integer> itemOverrides = new HashMap<>();

	public static DynamicLightConfig load() {
		Path path = FabricLoader.getInstance().getConfigDir().resolve("sanctuary-dynamic-lights.json");
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			if (!Files.exists(path)) {
				DynamicLightConfig config = new DynamicLightConfig();
				Files.writeString(path, gson.toJson(config) + "\n");
				return config;
			}
			DynamicLightConfig config = gson.fromJson(Files.readString(path), DynamicLightConfig.class);
			if (config == null) {
				throw new IllegalArgumentException("null config");
			}
			// An interval of 0 becomes 2 and a range of 200 becomes 96, which keeps the tick
			// modulo in DynamicLightClient away from zero.
			config.updateIntervalTicks = clamp(config.updateIntervalTicks, 2, 20);
			config.dropClusterSize = clamp(config.dropClusterSize, 2, 16);
			config.maxSources = clamp(config.maxSources, 1, 128);
			config.range = clamp(config.range, 16, 96);
			config.sectionUpdatesPerTick = clamp(config.sectionUpdatesPerTick, 1, 48);
			if (config.itemOverrides == null) {
				config.itemOverrides = new HashMap<>();
			}
			return config;
		} catch (Exception e) {
			SanctuaryMod.LOGGER.warn("Cannot read dynamic lights configuration; using defaults", e);
			return new DynamicLightConfig();
		}
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}
}
