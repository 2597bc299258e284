/*
 * Computes a terrain density for one island centred on the origin. Points outside the terrain
 * limit, or at or beyond the world's bottom and top, return -1. Other points return the
 * noise-driven terrain value minus an erosion sum. That sum grows toward the rim, below a
 * noise-shifted floor, above a height cap and near the world's bottom and top.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class PopulationIslandShape {
	private PopulationIslandShape() {}

	public static float raisedDensity(
		int blockX,
		int y,
		int blockZ,
		float terrain,
		float rimDistortion,
		float relief,
		float ridges,
		float underside,
		int seaLevel,
		int maxY,
		IslandCapacity capacity
	) {
		// Passes the height relative to sea level, so the upper cap and the valley term use the
		// same height.
		return raisedDensity(
			blockX,
			y,
			blockZ,
			terrain,
			rimDistortion,
			relief,
			ridges,
			underside,
			seaLevel,
			maxY,
			capacity,
			(double) y - seaLevel
		);
	}

	public static float raisedDensity(
		int blockX,
		int y,
		int blockZ,
		float terrain,
		float rimDistortion,
		float relief,
		float ridges,
		float underside,
		int seaLevel,
		int maxY,
		IslandCapacity capacity,
		double upperLocalY
	) {
		double dx = blockX;
		double dz = blockZ;
		double horizontalDistance = Math.hypot(dx, dz);
		if (!(horizontalDistance >= capacity.terrainLimit()) && y > 0 && y < maxY) {
			double localY = (double) y - seaLevel;
			double erosion = rimErosion(horizontalDistance, localY, rimDistortion, relief, ridges, capacity);
			// With all noise at zero the floor is at -24. Then lower is 1 at localY -24, fading to
			// 0 at localY 48.
			double valleyDepth = -24.0 + Math.clamp(underside, -1.0F, 1.0F) * 16.0
				+ Math.clamp(relief, -1.0F, 1.0F) * 8.0
				+ Math.clamp(ridges, -1.0F, 1.0F) * 4.0;
			double lower = Math.clamp((valleyDepth + 72.0 - localY) / 72.0, 0.0, 1.0);
			erosion += 2.0 * lower * lower * lower * lower;
			// The upper cap uses the caller-supplied height, which may differ from localY
			erosion += 2.0 * smoothstep((upperLocalY - 224.0) / 32.0);
			// At y 0 this adds 2, enough to force any clamped density to -1. It adds nothing from
			// y 24 upward.
			erosion += 2.0 * smoothstep((24.0 - y) / 24.0);
			erosion += 2.0 * smoothstep((y - (maxY - 24.0)) / 24.0);
			return bounded(terrain, erosion);
		}
		return -1.0F;
	}

	private static double rimErosion(
		double horizontalDistance,
		double localY,
		float rimDistortion,
		float relief,
		float ridges,
		IslandCapacity capacity
	) {
		double rimNoise = Math.clamp(rimDistortion, -1.0F, 1.0F);
		double horizontalNoise = Math.clamp(relief, -1.0F, 1.0F);
		double verticalNoise = Math.clamp(ridges, -1.0F, 1.0F);
		double transitionEnd = Math.min(
			capacity.terrainLimit(),
			capacity.radius() + rimNoise * 16.0 + horizontalNoise * 28.0 + verticalNoise * 8.0
		);
		double rimStart = capacity.radius() - 128.0;
		// This is 0 at 128 blocks inside the radius and reaches 1 at the noise-shifted transition
		// end.
		double rim = Math.clamp((horizontalDistance - rimStart) / (transitionEnd - rimStart), 0.0, 1.0);
		double erosion = 2.0 * rim * rim * rim * rim;
		double shoulderY = 104.0 + horizontalNoise * 20.0;
		double shoulderRange = 88.0;
		double shoulder = (localY - shoulderY) / shoulderRange;
		// Erosion grows with distance from a shoulder height near localY 104, and only near the
		// rim.
		erosion += 8.0 * rim * rim * shoulder * shoulder;
		double sculpt = smoothstep(rim);
		erosion += sculpt * (0.10 * (horizontalNoise + 1.0) * 0.5 + 0.04 * (verticalNoise + 1.0) * 0.5);
		return erosion;
	}

	private static float bounded(float density, double erosion) {
		// The density is clamped first, so total erosion of 2 or more always yields -1.
		return (float) Math.clamp(Math.clamp(density, -1.0F, 1.0F) - erosion, -1.0, 1.0);
	}

	private static double smoothstep(double value) {
		double t = Math.clamp(value, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}
}
