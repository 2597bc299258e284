/*
 * Second expedition set, placed by the first set's planning logic with this list, plus a
 * threshold-based picker for cold biome names.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;

import java.util.List;

/**
 * Second expedition set; the northern expedition uses a boreal climate.
 */
public final class AncientExpeditions002 {
	public static final int VERSION = 2;
	public static final String JOURNAL_DIRECTORY = "sanctuary-world-beta002";
	public static final List<AncientExpeditions001.Expedition> EXPEDITIONS = List.of(
			new AncientExpeditions001.Expedition("noor_vigil", "north", "boreal", "peaks"),
			new AncientExpeditions001.Expedition("makena_embers", "east", "tropical", "volcano"),
			new AncientExpeditions001.Expedition("kai_efe_rift", "south", "arid", "canyon"),
			new AncientExpeditions001.Expedition("ari_waters", "west", "humid", "ocean")
	);

	private AncientExpeditions002() {
	}

	public static List<ExpansionIsland> plan(long seed, int diameter, AerialPlan24 aerial) {
		return AncientExpeditions001.plan(seed, diameter, aerial, EXPEDITIONS);
	}

	/** Picks a cold biome name from elevation, variation and moisture thresholds. */
	public static String borealBiome(double elevation, double variation, double moisture) {
		// Checks run in order and the first match wins. For example, elevation 250, variation 0.1
		// and moisture 0.0 fail the first three tests but pass the fourth (250 is above 244),
		// giving snowy_taiga.
		if (elevation > 262.0D && moisture > 0.05D) return "frozen_peaks";
		if (variation > 0.32D) return "ice_spikes";
		if (elevation > 225.0D && moisture < -0.35D) return "snowy_plains";
		if (elevation > 244.0D) return "snowy_taiga";
		// With no earlier match, variation below -0.2 picks grove and anything else picks taiga.
		return variation < -0.2D ? "grove" : "taiga";
	}
}
