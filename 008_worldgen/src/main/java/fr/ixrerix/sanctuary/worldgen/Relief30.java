package fr.ixrerix.sanctuary.worldgen;

/**
 * A seeded three-lobe relief field in world coordinates.
 */
public final class Relief30 {
	private Relief30() {
	}

	/**
	 * Returns the strongest of three seed-rotated elliptical lobes at the column,
	 * in [0, 1]. The field is a pure function of the absolute column, so every
	 * chunk sees the same values.
	 */
	public static double influence(long seed, int x, int z, double radius) {
		// The seed is mixed so that only a rotation angle in [0, 2π) is drawn from it. The top 53
		// bits scaled by 2^-53 give a fraction in [0, 1).
		long mixed = seed ^ 0x30_badc0ffeeL;
		mixed = (mixed ^ (mixed >>> 30)) * -4_658_895_280_553_007_687L;
		double rotation = (mixed >>> 11) * 0x1.0p-53 * Math.PI * 2.0;
		double strongest = 0.0;
		for (int i = 0; i < 3; i++) {
			// The lobes are spaced 120° apart, each centred at 0.52·radius from the origin.
			double angle = rotation + i * Math.PI * 2.0 / 3.0;
			double cx = Math.cos(angle) * radius * 0.52;
			double cz = Math.sin(angle) * radius * 0.52;
			double dx = x - cx;
			double dz = z - cz;
			// The ellipse axes are 0.47·radius along the lobe direction and 0.34·radius across it.
			double along = (dx * Math.cos(angle) + dz * Math.sin(angle)) / (radius * 0.47);
			double across = (-dx * Math.sin(angle) + dz * Math.cos(angle)) / (radius * 0.34);
			double distance = Math.hypot(along, across);
			// The value is 1 inside 0.3 of the normalized distance and fades with a smoothstep to
			// 0 at distance 1. For example, distance 0.65 gives t=0.5 and a value of 0.5.
			double t = Math.clamp((1.0 - distance) / 0.7, 0.0, 1.0);
			strongest = Math.max(strongest, t * t * (3.0 - 2.0 * t));
		}
		return strongest;
	}
}
