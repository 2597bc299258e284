/*
 * Validated key for one material activity, ordered by action, then registry, then material id,
 * which fixes entry order in sorted maps and in saved history.
 */
package fr.ixrerix.sanctuary.knowledge.history;

import java.util.Comparator;

/** One kind of material activity: an action (mined, dropped, placed) on a registry entry. */
public record MaterialActivity(String action, String registry, String materialId) implements Comparable<MaterialActivity> {
	private static final Comparator<MaterialActivity> ORDER = Comparator.comparing(MaterialActivity::action)
			.thenComparing(MaterialActivity::registry).thenComparing(MaterialActivity::materialId);

	public MaterialActivity {
		// Action and registry allow 1 to 32 lowercase letters or underscores; the material id must
		// be namespace:path, at most 256 characters.
		if (action == null || !action.matches("[a-z_]{1,32}") || registry == null || !registry.matches("[a-z_]{1,32}")
				|| materialId == null || materialId.length() > 256 || !materialId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
			throw new IllegalArgumentException("Invalid material activity");
	}

	@Override
	public int compareTo(MaterialActivity other) {
		return ORDER.compare(this, other);
	}
}
