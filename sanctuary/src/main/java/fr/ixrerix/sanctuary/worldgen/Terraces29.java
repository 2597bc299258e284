/*
 * Reshapes terrain above START_Y into stepped terraces by shifting the Y at which density is read.
 * weight ramps from 0 at y 214 to the full deformationWeight at y 244, and sourceY applies it.
 */
package fr.ixrerix.sanctuary.worldgen;

public final class Terraces29 {
	public static final double MAX_OFFSET = 2.5D;
	public static final int START_Y = 214;

	private Terraces29() {}

	public static double weight(int y, double deformationWeight) {
		return smooth((y - START_Y) / 30.0D) * deformationWeight;
	}

	public static double sourceY(double originalY, float coarse, float detail, double weight) {
		if (weight <= 0.0D) return originalY;
		final double period = 7.5D + 1.5D * Math.tanh(coarse * 0.9D);
		final double phase = 7.0D * Math.tanh(coarse * 0.7D)
			+ 2.0D * Math.tanh(detail * 0.65D);
		final double band = (originalY + phase) / period;
		final double fraction = band - Math.floor(band);
		// Fractions below 0.3 map to 0 and those above 0.7 map to 1; with fraction 0.2 and period
		// 8, the offset is -0.2 × 8 × 0.9 = -1.44.
		final double shaped = smooth((fraction - 0.3D) / 0.4D);
		final double offset = Math.clamp((shaped - fraction) * period * 0.9D, -MAX_OFFSET, MAX_OFFSET);
		return originalY + offset * Math.clamp(weight, 0.0D, 1.0D);
	}

	private static double smooth(double value) {
		final double t = Math.clamp(value, 0.0D, 1.0D);
		return t * t * (3.0D - 2.0D * t);
	}
}
