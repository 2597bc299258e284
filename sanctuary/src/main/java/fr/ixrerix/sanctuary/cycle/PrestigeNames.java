package fr.ixrerix.sanctuary.cycle;

/** Roman-numeral prestige suffixes for inhabitant names and star labels. */
public final class PrestigeNames {
	private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

	private PrestigeNames() {}

	/**
	 * The name followed by a space and the numeral, e.g. ("", 4) gives " IV". Only 1 to 3999 have
	 * a numeral; anything else is refused.
	 */
	public static String display(String name, int n) {
		if (n < 1 || n > 3999) throw new IllegalArgumentException("Prestige out of numeral range: " + n);
		StringBuilder result = new StringBuilder(name).append(' ');
		for (int i = 0; i < VALUES.length; i++) {
			// Greedy subtraction from the largest value down, e.g. 1994 gives M, CM, XC, IV, so
			// "MCMXCIV".
			for (; n >= VALUES[i]; n -= VALUES[i]) result.append(NUMERALS[i]);
		}
		return result.toString();
	}
}
