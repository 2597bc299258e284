/*
 * Decides whether a block lies inside a noise-shaped volume bounded by a vertical cylinder and by
 * Y from MIN_Y up to but excluding MAX_Y. contains rejects points outside that band or radius,
 * then adds two octaves of seeded value noise and compares the sum to a threshold that rises near
 * the band's top and bottom.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class Swamp27Volumes {
	public static final int MIN_Y = 72;
	public static final int MAX_Y = 188;

	private Swamp27Volumes() {}

	public static boolean contains(long seed, int diameter, int x, int y, int z) {
		if (y < MIN_Y || y >= MAX_Y || diameter <= 0) return false;
		final double radius = diameter * 0.46D;
		if ((double) x * x + (double) z * z > radius * radius) return false;
		// The edge factor climbs from 0 to 1 over 16 blocks at each end; at y = 80 it is min(1,
		// 0.5, 6.75) = 0.5, so the threshold becomes 0.25 + 0.35 = 0.60.
		final double verticalEdge = Math.min(1.0D, Math.min((y - MIN_Y) / 16.0D, (MAX_Y - y) / 16.0D));
		final double broad = noise(seed, x / 94.0D, y / 48.0D, z / 94.0D);
		final double detail = noise(seed ^ 0x7757A27L, x / 37.0D, y / 31.0D, z / 37.0D);
		return broad + detail * 0.22D > 0.25D + (1.0D - verticalEdge) * 0.70D;
	}

	private static double noise(long seed, double x, double y, double z) {
		final int ix = (int) Math.floor(x);
		final int iy = (int) Math.floor(y);
		final int iz = (int) Math.floor(z);
		final double u = fade(x - ix);
		final double v = fade(y - iy);
		final double w = fade(z - iz);
		final double low = lerp(w,
			lerp(u, point(seed, ix, iy, iz), point(seed, ix + 1, iy, iz)),
			lerp(u, point(seed, ix, iy, iz + 1), point(seed, ix + 1, iy, iz + 1)));
		final double high = lerp(w,
			lerp(u, point(seed, ix, iy + 1, iz), point(seed, ix + 1, iy + 1, iz)),
			lerp(u, point(seed, ix, iy + 1, iz + 1), point(seed, ix + 1, iy + 1, iz + 1)));
		return lerp(v, low, high);
	}

	private static double point(long seed, int x, int y, int z) {
		long h = seed ^ x * 7146057691288625177L ^ y * -7046029254386353131L ^ z * -7723592293110705685L;
		h = (h ^ (h >>> 30)) * -4658895280553007687L;
		h = (h ^ (h >>> 27)) * -7723592293110705685L;
		// Keeps the top 53 bits, scales them to [0, 1), then maps the result to [-1, 1).
		return (((h ^ (h >>> 31)) >>> 11) * 0x1.0p-53D) * 2.0D - 1.0D;
	}

	private static double fade(double t) { return t * t * (3.0D - 2.0D * t); }
	private static double lerp(double t, double a, double b) { return a + (b - a) * t; }
}
