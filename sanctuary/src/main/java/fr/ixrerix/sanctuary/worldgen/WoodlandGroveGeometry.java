/*
 * Geometry checks for placing grove features against a density sampler, where any sample above
 * zero counts as solid. highestSurface scans a column top-down, naturalFootprint and treeRoom test
 * ground and clearance, and seed derives a per-position random seed.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class WoodlandGroveGeometry {
	private WoodlandGroveGeometry() {}

	@FunctionalInterface
	public interface Sampler { float sample(int x, int y, int z); }

	public static int highestSurface(Sampler sampler, int x, int z) {
		return highestSurfaceBelow(sampler, x, z, 383);
	}

	public static int highestSurfaceBelow(Sampler sampler, int x, int z, int ceiling) {
		// Ceilings above 383 are capped; returns the first solid Y found scanning down to 24, or
		// -1.
		for (int y = Math.min(383, ceiling); y >= 24; y--) if (sampler.sample(x, y, z) > 0.0F) return y;
		return -1;
	}

	public static boolean naturalFootprint(Sampler sampler, int x, int bedY, int z, int width) {
		if (bedY < 32 || bedY > 360) return false;
		for (int dx = 0; dx < width; dx++) {
			for (int dz = 0; dz < width; dz++) {
				// Each cell needs solid blocks from bedY - 2 to bedY and air at bedY + 1; a width
				// of 0 or less skips the loops and returns true.
				for (int dy = -2; dy <= 0; dy++) {
					if (sampler.sample(x + dx, bedY + dy, z + dz) <= 0.0F) return false;
				}
				if (sampler.sample(x + dx, bedY + 1, z + dz) > 0.0F) return false;
			}
		}
		return true;
	}

	public static boolean treeRoom(Sampler sampler, int x, int baseY, int z,
			int width, int radius, int height) {
		if (baseY + height >= 384) return false;
		for (int y = baseY; y <= baseY + height; y++) {
			// The lowest three layers check the width-by-width trunk square starting at x, z, and
			// higher layers check a centred square of side 2 × radius + 1.
			final int from = y < baseY + 3 ? 0 : -radius;
			final int to = y < baseY + 3 ? width - 1 : radius;
			for (int dx = from; dx <= to; dx++) {
				for (int dz = from; dz <= to; dz++) {
					if (sampler.sample(x + dx, y, z + dz) > 0.0F) return false;
				}
			}
		}
		return true;
	}

	public static long seed(long worldSeed, int x, int y, int z, long salt) {
		long value = worldSeed ^ (((long) x) << 32) ^ (z & 0xFFFFFFFFL)
			^ (y * -7046029254386353131L) ^ salt;
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}
}
