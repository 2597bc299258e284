/*
 * An ordered list of fully opaque colors, and a way to recolor a sculpture with it. apply ranks
 * the sculpture's colors by lightness between their darkest and lightest. It then gives each one
 * the palette entry at the same relative position.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public record SculpturePalette(List<Integer> colors) {
	public static final int MAX_COLORS = 256;

	/** Sorts the colors by lightness, then by value, so the order does not depend on input order. */
	public SculpturePalette {
		// Requires 1 to 256 colors, each non-null with alpha 255 in the top byte.
		if (colors == null || colors.isEmpty() || colors.size() > MAX_COLORS
				|| colors.stream().anyMatch(color -> color == null || color >>> 24 != 255)) {
			throw new IllegalArgumentException("sculpture_palette");
		}
		colors = colors.stream()
			.sorted(Comparator.comparingDouble(SculpturePalette::lightness).thenComparingInt(Integer::intValue)).toList();
	}

	public static double lightness(int color) { return StatueVoxelizer.colorSpace(color)[0]; }

	public VoxelSculpture apply(VoxelSculpture source) {
		if (source == null) return null;
		HashMap<Integer, Double> source_colors = new HashMap<>();
		// Lightness is computed once for each distinct source color.
		for (var cell : source.cells()) source_colors.computeIfAbsent(cell.color(), SculpturePalette::lightness);
		double min = source_colors.values().stream().mapToDouble(Double::doubleValue).min().orElse(0.0);
		double max = source_colors.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
		HashMap<Integer, Integer> matches = new HashMap<>();
		source_colors.forEach((color, lightness) -> {
			// A source with a single lightness maps to the middle. For example, with 5 colors a
			// fraction of 0.5 gives round(2.0) = 2, and a fraction of 0.74 gives round(2.96) = 3.
			double fraction = max - min < 1.0e-5 ? 0.5 : (lightness - min) / (max - min);
			matches.put(color, colors.get(Math.clamp((int) Math.round(fraction * (colors.size() - 1)), 0, colors.size() - 1)));
		});
		// Builds a new sculpture with the same id, name and size, where each cell keeps its
		// position but takes its matched color.
		return new VoxelSculpture(source.modelId(), source.name(), source.width(), source.height(), source.depth(),
			source.cells().stream().map(cell -> new VoxelSculpture.Cell(cell.x(), cell.y(), cell.z(), matches.get(cell.color()))).toList());
	}
}
