/*
 * Chooses a woodland biome kind from block height and two climate values, testing the rules in
 * order so that the first match wins.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class WoodlandBiomePalette {
	public enum Kind {
		OAK_FOREST,
		BIRCH_FOREST,
		CLEARING,
		DRY_WOODLAND,
		ROCKY_HEATH,
		DARK_GROVE,
		BAMBOO_GROVE,
		SULFUR_DEPTHS
	}

	private WoodlandBiomePalette() {}

	public static Kind select(int blockY, float variation, float moisture) {
		// Higher variation and moisture lower the elevation; blockY 100, variation 0.7 and
		// moisture -0.5 give 100 - 11.2 + 5 = 93.8, which picks SULFUR_DEPTHS.
		final double elevation = blockY - Math.clamp(variation, -1.0F, 1.0F) * 16.0F
			- Math.clamp(moisture, -1.0F, 1.0F) * 10.0F;
		if (elevation < 112.0D && variation > 0.62F && moisture < -0.25F) return Kind.SULFUR_DEPTHS;
		if (variation > 0.48F) return Kind.ROCKY_HEATH;
		if (elevation < 214.0D) {
			if (variation < -0.45F && moisture > 0.40F) return Kind.BAMBOO_GROVE;
			// Below elevation 214 moisture gains a bonus that reaches its 0.55 cap at elevation
			// 126 or lower.
			final double shelteredMoisture = moisture + Math.min(0.55D,
				(214.0D - elevation) / 160.0D);
			if (shelteredMoisture > -0.08D) return Kind.DARK_GROVE;
		}
		if (moisture < -0.55F && variation > -0.25F) return Kind.DRY_WOODLAND;
		if (Math.abs(variation) < 0.09F && moisture < 0.35F) return Kind.CLEARING;
		if (variation < -0.33F) return Kind.BIRCH_FOREST;
		return Kind.OAK_FOREST;
	}
}
