/*
 * Plans one buried hidden-workshop network near an island's center for each family in the loop. Up
 * to six deterministic entrance sites are tried, and at each site three shaft depths build an
 * access shaft, then a corridor, then a workshop, in a straight chain. Every room passes through
 * certify, which checks overlap with earlier rooms, terrain cover and protected blocks, and adds
 * support piers down to rock. All terrain reads go through one Probe that caches column heights,
 * counts samples and throws BudgetExceeded at its limits, which ends that family's search.
 * Rejection reasons are tallied, optionally logged, and the plan returns the chosen networks with
 * the sample count.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class RuinsPlanner23 {
	/**
	 * Budgets for distinct surface columns read and for total terrain samples during one plan
	 * call.
	 */
	public static final int MAX_COLUMNS = 5_000;
	public static final int MAX_SAMPLES = 250_000;
	/**
	 * Sentinel from surface for columns outside the island disk or not owned by the terrain.
	 */
	private static final int INVALID = Integer.MIN_VALUE;
	private static final int[] DX = {0, 1, 0, -1};
	private static final int[] DZ = {-1, 0, 1, 0};

	private RuinsPlanner23() {
	}

	public static RuinsPlan17 plan(
			long seed,
			int centerX,
			int centerZ,
			int diameter,
			RuinsPlanner17.Terrain terrain) {
		// Accepted diameters are 64 to 1024 inclusive.
		if (diameter < 64 || diameter > 1024) {
			throw new IllegalArgumentException("Unsupported ruins island size");
		}
		Probe probe = new Probe(terrain, centerX, centerZ, diameter);
		List<RuinsPlan17.Network> chosen = new ArrayList<>();
		for (RuinsPlan17.Family family : List.of(RuinsPlan17.Family.MINE)) {
			int remaining = 0;
			// With remaining at 0 the limits equal the full budgets; each unit of remaining would
			// lower them by 1,666 columns and 83,333 samples.
			probe.columnLimit = MAX_COLUMNS - remaining * 1_666;
			probe.sampleLimit = MAX_SAMPLES - remaining * 83_333;
			RuinsPlan17.Network selected = null;
			try {
				attempts:
				for (int attempt = 0; attempt < 6; attempt++) {
					Site site = site(seed, family, attempt, centerX, centerZ, diameter, probe);
					if (site == null) {
						continue;
					}
					// A later candidate replaces the current one only with strictly more rooms, so
					// on a tie the shallower drop is kept.
					for (int drop : new int[]{14, 22, 30}) {
						RuinsPlan17.Network candidate = network(seed, family, site, drop, chosen, probe);
						if (candidate != null
								&& (selected == null
										|| candidate.rooms().size() > selected.rooms().size())) {
							selected = candidate;
						}
						// Three rooms is a complete network, since network returns null unless
						// both attachments succeed, so the first success ends the search.
						if (selected != null && selected.rooms().size() == 3) {
							break attempts;
						}
					}
				}
			} catch (BudgetExceeded exhausted) {
				// Exhausting the budget ends this family's search, but any network already
				// selected is still kept below.
				probe.reject(family.name().toLowerCase(Locale.ROOT) + "-budget");
			}
			if (selected != null) {
				chosen.add(selected);
			}
		}
		// Diagnostics are logged when either system property is set to true.
		if (Boolean.getBoolean("sanctuary.test.ruins17")
				|| Boolean.getBoolean("sanctuary.ruins.plannerDiagnostics")) {
			System.getLogger(RuinsPlanner23.class.getName()).log(
					System.Logger.Level.INFO,
					"Ruins23 seed=" + seed
							+ " diameter=" + diameter
							+ " networks=" + chosen.stream()
							.map(n -> n.family() + ":" + n.rooms().size())
							.toList()
							+ " columns=" + probe.columns.size()
							+ " samples=" + probe.samples
							+ " rejected=" + probe.rejections);
		}
		return new RuinsPlan17(chosen, probe.samples);
	}

	private static Site site(
			long seed,
			RuinsPlan17.Family family,
			int attempt,
			int cx,
			int cz,
			int diameter,
			Probe probe) {
		// The salt depends on seed, family and attempt; its low bit can turn the direction and it
		// seeds the rooms.
		long salt = mix(seed ^ (long) family.ordinal() * -7046029254386353131L
				^ (long) attempt * -3372029247567499371L ^ 0x1700L);
		// Base angle is random per seed, offset a third of a turn per family ordinal; attempts
		// swing it by up to 0.72 radians.
		double base = unit(mix(seed ^ 0x17ba5eL)) * Math.PI * 2.0 + family.ordinal() * Math.PI * 2.0 / 3.0;
		double angle = base + new double[]{0.0, 0.3, -0.3, 0.48, -0.48, 0.72}[attempt];
		// Example: diameter 512 gives 138.24, shrunk to about 99.5 on attempts 3 and 4; at
		// diameter 64 the radius is 17.28, so every site fails the 52-block check below.
		double radius = Math.min(diameter * 0.27, 216.0) * (attempt == 3 || attempt == 4 ? 0.72 : 1.0);
		int x = cx + (int) Math.round(Math.cos(angle) * radius);
		int z = cz + (int) Math.round(Math.sin(angle) * radius);
		if (Math.hypot(x - cx, z - cz) < 52.0) {
			return null;
		}
		// Start values sit outside the valid height range so the first sample sets both.
		int low = 384;
		int high = -1;
		// Samples the four corners of a 5x5 square and its center.
		for (int[] offset : new int[][]{{-2, -2}, {-2, 2}, {2, -2}, {2, 2}, {0, 0}}) {
			int px = x + offset[0];
			int pz = z + offset[1];
			int top = probe.surface(px, pz);
			if (top < 54 || top > 376 || !probe.solid(px, top, pz) || probe.protectedAt(px, top, pz)) {
				probe.reject("coarse-entrance");
				return null;
			}
			low = Math.min(low, top);
			high = Math.max(high, top);
		}
		// More than 4 blocks of height spread across the samples rejects the site.
		if (high - low > 4) {
			probe.reject("entrance-cliff");
			return null;
		}
		// Points from the site toward the center along the dominant axis: 0 is -z, 1 is +x, 2 is
		// +z, 3 is -x.
		int direction = Math.abs(x - cx) >= Math.abs(z - cz)
				? (x < cx ? 1 : 3) : (z < cz ? 2 : 0);
		// An odd salt turns it a quarter turn, +1 on even attempts and -1 on odd ones.
		if ((salt & 1L) != 0L) {
			direction = (direction + (attempt % 2 == 0 ? 1 : 3)) & 3;
		}
		return new Site(x, z, high, direction, salt);
	}

	private static RuinsPlan17.Network network(
			long seed,
			RuinsPlan17.Family family,
			Site site,
			int drop,
			List<RuinsPlan17.Network> previous,
			Probe probe) {
		// Raises top to the highest of the 25 columns; any column more than 4 from the site top,
		// INVALID included, rejects the network.
		int top = site.top();
		for (int z = site.z() - 2; z <= site.z() + 2; z++) {
			for (int x = site.x() - 2; x <= site.x() + 2; x++) {
				int height = probe.surface(x, z);
				if (height < site.top() - 4 || height > site.top() + 4) {
					probe.reject("entrance-surface");
					return null;
				}
				top = Math.max(top, height);
			}
		}
		// Example: top 80, drop 14 gives floor 66, and the access room starts at y 65 and is 18
		// blocks tall.
		int floor = top - drop;
		RuinsPlan17.Room access = new RuinsPlan17.Room(
				RuinsPlan17.Kind.ACCESS, site.x() - 2, floor - 1, site.z() - 2,
				5, drop + 4, 5, 0, mix(seed ^ site.seed() ^ drop), List.of());
		List<RuinsPlan17.Room> rooms = new ArrayList<>();
		access = certify(access, rooms, previous, probe);
		if (access == null) {
			return null;
		}
		rooms.add(access);
		// Both rooms attach in the site direction, corridor off the access room and workshop off
		// the corridor, so the chain runs straight.
		if (!attach(rooms, 0, RuinsPlan17.Kind.CORRIDOR, site.direction(),
				mix(site.seed() ^ drop ^ 0xc0L), previous, probe)) {
			return null;
		}
		if (!attach(rooms, 1, RuinsPlan17.Kind.WORKSHOP, site.direction(),
				mix(site.seed() ^ drop ^ 0xa1L), previous, probe)) {
			return null;
		}
		// Shifting by 4 gives the chunk coordinates, rounding down for negatives.
		return new RuinsPlan17.Network(
				"hidden_workshop", family, site.x() >> 4, site.z() >> 4, rooms);
	}

	private static boolean attach(
			List<RuinsPlan17.Room> rooms,
			int parentIndex,
			RuinsPlan17.Kind kind,
			int direction,
			long seed,
			List<RuinsPlan17.Network> previous,
			Probe probe) {
		RuinsPlan17.Room parent = rooms.get(parentIndex);
		// Corridors are 5 wide, 5 deep and 6 high; other kinds are 9 deep and 7 high, 13 wide for
		// a mine gallery and 9 otherwise.
		int width = kind == RuinsPlan17.Kind.CORRIDOR ? 5
				: kind == RuinsPlan17.Kind.MINE_GALLERY ? 13 : 9;
		int depth = kind == RuinsPlan17.Kind.CORRIDOR ? 5 : 9;
		int height = kind == RuinsPlan17.Kind.CORRIDOR ? 6 : 7;
		// Centers on the parent first, then one direction moves the room flush past the matching
		// parent face.
		int x = parent.centerX() - width / 2;
		int z = parent.centerZ() - depth / 2;
		if (direction == 0) {
			z = parent.minZ() - depth;
		}
		if (direction == 1) {
			x = parent.maxX() + 1;
		}
		if (direction == 2) {
			z = parent.maxZ() + 1;
		}
		if (direction == 3) {
			x = parent.minX() - width;
		}
		// The room shares the parent's floor level; its opening bit is the opposite face, back
		// toward the parent, e.g. direction 1 sets bit 8.
		RuinsPlan17.Room room = new RuinsPlan17.Room(
				kind, x, parent.minY(), z, width, height, depth,
				1 << (((direction + 2) & 3)), seed, List.of());
		room = certify(room, rooms, previous, probe);
		if (room == null) {
			return false;
		}
		// The parent's opening is recorded only after certify succeeds, so a failed attach leaves
		// the list unchanged.
		rooms.set(parentIndex, parent.withOpening(direction));
		rooms.add(room);
		return true;
	}

	private static RuinsPlan17.Room certify(
			RuinsPlan17.Room draft,
			List<RuinsPlan17.Room> siblings,
			List<RuinsPlan17.Network> previous,
			Probe probe) {
		// Overlap with siblings and earlier networks is checked before any terrain sampling.
		for (RuinsPlan17.Room room : siblings) {
			if (conflicts(room, draft)) {
				probe.reject("sibling-overlap");
				return null;
			}
		}
		for (RuinsPlan17.Network network : previous) {
			for (RuinsPlan17.Room room : network.rooms()) {
				if (conflicts(room, draft)) {
					probe.reject("network-overlap");
					return null;
				}
			}
		}
		// Each column must rise at least 5 above the floor; rooms other than the access shaft must
		// also be covered above their top, while the shaft may break the surface.
		for (int z = draft.minZ(); z <= draft.maxZ(); z++) {
			for (int x = draft.minX(); x <= draft.maxX(); x++) {
				int top = probe.surface(x, z);
				if (top == INVALID || top < draft.minY() + 5
						|| draft.kind() != RuinsPlan17.Kind.ACCESS
								&& top < draft.maxY() + 1) {
					probe.reject("room-exposed");
					return null;
				}
				for (int y = draft.minY(); y <= draft.maxY(); y++) {
					if (probe.protectedAt(x, y, z)) {
						probe.reject("room-protected");
						return null;
					}
				}
			}
		}
		List<RuinsPlan17.Support> supports = new ArrayList<>();
		// Footing is tested on a 3x3 grid inset one block from the walls.
		for (int z : new int[]{draft.minZ() + 1, draft.centerZ(), draft.maxZ() - 1}) {
			for (int x : new int[]{draft.minX() + 1, draft.centerX(), draft.maxX() - 1}) {
				int bottom = draft.minY() - 1;
				// Two solid blocks under the floor need no pier, but they must not be protected.
				if (probe.solid(x, bottom, z) && probe.solid(x, bottom - 1, z)) {
					if (probe.protectedAt(x, bottom, z) || probe.protectedAt(x, bottom - 1, z)) {
						probe.reject("footing-protected");
						return null;
					}
					continue;
				}
				int rock = -1;
				// Otherwise searches down at most 13 blocks below the floor, never under y 9, for
				// two stacked solid blocks.
				for (int y = bottom - 1; y >= Math.max(9, draft.minY() - 13); y--) {
					if (probe.solid(x, y, z) && probe.solid(x, y - 1, z)) {
						rock = y;
						break;
					}
				}
				if (rock < 0) {
					probe.reject("footing-void");
					return null;
				}
				for (int y = rock; y <= bottom; y++) {
					if (probe.protectedAt(x, y, z)) {
						probe.reject("pier-protected");
						return null;
					}
				}
				supports.add(new RuinsPlan17.Support(x, rock + 1, z, bottom));
			}
		}
		// Overlap is checked again because the piers reach below the room.
		RuinsPlan17.Room result = draft.withSupports(supports);
		for (RuinsPlan17.Room sibling : siblings) {
			if (conflicts(sibling, result)) {
				probe.reject("pier-sibling");
				return null;
			}
		}
		for (RuinsPlan17.Network network : previous) {
			for (RuinsPlan17.Room room : network.rooms()) {
				if (conflicts(room, result)) {
					probe.reject("pier-network");
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * Symmetric: each room's body, footing band and supports are tested against the other's.
	 */
	private static boolean conflicts(RuinsPlan17.Room a, RuinsPlan17.Room b) {
		if (protectsBounds(a, b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())
				|| protectsBounds(b, a.minX(), a.minY(), a.minZ(), a.maxX(), a.maxY(), a.maxZ())) {
			return true;
		}
		for (RuinsPlan17.Support support : b.supports()) {
			if (protectsBounds(a, support.x(), support.minY(), support.z(),
					support.x(), support.maxY(), support.z())) {
				return true;
			}
		}
		for (RuinsPlan17.Support support : a.supports()) {
			if (protectsBounds(b, support.x(), support.minY(), support.z(),
					support.x(), support.maxY(), support.z())) {
				return true;
			}
		}
		return false;
	}

	private static boolean protectsBounds(
			RuinsPlan17.Room room,
			int x0,
			int y0,
			int z0,
			int x1,
			int y1,
			int z1) {
		if (room.intersects(x0, y0, z0, x1, y1, z1)) {
			return true;
		}
		// A box overlapping in x and z that reaches from below into the two layers under the floor
		// conflicts, keeping the room's footing free.
		if (x0 <= room.maxX() && x1 >= room.minX()
				&& z0 <= room.maxZ() && z1 >= room.minZ()
				&& y0 < room.minY() && y1 >= room.minY() - 2) {
			return true;
		}
		// A box containing the rock block just under a support's base also conflicts.
		for (RuinsPlan17.Support support : room.supports()) {
			if (support.x() >= x0 && support.x() <= x1
					&& support.z() >= z0 && support.z() <= z1
					&& support.minY() - 1 >= y0 && support.minY() - 1 <= y1) {
				return true;
			}
		}
		return false;
	}

	private record Site(int x, int z, int top, int direction, long seed) {
	}

	private static final class BudgetExceeded extends RuntimeException {
	}

	private static final class Probe {
		final RuinsPlanner17.Terrain terrain;
		final int centerX;
		final int centerZ;
		/**
		 * Keeps probes 3 blocks inside the island's edge.
		 */
		final double radius;
		final Map<Long, Integer> columns = new HashMap<>();
		final Map<String, Integer> rejections = new TreeMap<>();
		int samples;
		int columnLimit;
		int sampleLimit;

		Probe(RuinsPlanner17.Terrain terrain, int centerX, int centerZ, int diameter) {
			this.terrain = Objects.requireNonNull(terrain);
			this.centerX = centerX;
			this.centerZ = centerZ;
			this.radius = diameter / 2.0 - 3.0;
		}

		int surface(int x, int z) {
			if (Math.hypot((double) x - centerX, (double) z - centerZ) > radius
					|| !terrain.owns(x, z)) {
				return INVALID;
			}
			// Packs x into the high 32 bits and z's unsigned bits into the low 32, one key per
			// column.
			long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
			Integer cached = columns.get(key);
			if (cached != null) {
				return cached;
			}
			// Only cache misses count against the column limit.
			if (columns.size() >= columnLimit) {
				throw new BudgetExceeded();
			}
			count();
			int top = terrain.surfaceY(x, z);
			columns.put(key, top);
			return top;
		}

		boolean solid(int x, int y, int z) {
			// Outside the height range or the island, solid reports false while protectedAt
			// reports true, so neither can support or admit a room.
			if (y < 0 || y >= 384 || surface(x, z) == INVALID) {
				return false;
			}
			count();
			return terrain.solid(x, y, z);
		}

		boolean protectedAt(int x, int y, int z) {
			if (y < 0 || y >= 384 || surface(x, z) == INVALID) {
				return true;
			}
			count();
			return terrain.protectedAt(x, y, z);
		}

		void count() {
			// Each terrain query counts one sample and throws once the limit is reached.
			if (samples >= sampleLimit) {
				throw new BudgetExceeded();
			}
			samples++;
		}

		void reject(String reason) {
			rejections.merge(reason, 1, Integer::sum);
		}
	}

	private static double unit(long value) {
		// Uses the top 53 bits scaled by 2^-53, giving a double in [0, 1).
		return (value >>> 11) * 0x1.0p-53;
	}

	/**
	 * Deterministically scrambles bits with xor-shifts and multiplications, so equal inputs give
	 * equal outputs.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}
}
