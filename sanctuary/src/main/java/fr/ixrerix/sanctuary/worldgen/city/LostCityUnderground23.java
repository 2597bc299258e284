/*
 * Picks one underground network for a circular island. The network is a 7×7 access shaft sunk from
 * a flat surface patch, an expansion hall beside it joined by a passage, and optionally a sewer
 * wing off the hall. plan walks a spiral of candidate points and tries several depths and four
 * facings at each. A module is admitted only after coarse and then full checks through a Probe,
 * which caches surface heights and counts every terrain query. attach appends the room and its
 * passage and sets the parent's opening bit only when every check passes. When either budget runs
 * out, BudgetExceeded ends that phase and is logged as a rejection reason.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bounded undercroft placement that probes only its candidate network. */
public final class LostCityUnderground23 {
	/**
	 * Cap on distinct surface columns a Probe may cache; asking for one more uncached column
	 * throws BudgetExceeded.
	 */
	public static final int MAX_COLUMNS = 6000;
	/**
	 * Cap on total counted terrain queries (surface, solid and protection lookups together),
	 * enforced in Probe.count.
	 */
	public static final int MAX_SAMPLES = 420_000;

	/**
	 * Step vectors indexed by facing 0..3: z−1, x+1, z+1, x−1; facing+2&3 is always the opposite
	 * side.
	 */
	private static final int[] DX = { 0, 1, 0, -1 };
	private static final int[] DZ = { -1, 0, 1, 0 };

	private LostCityUnderground23() {
	}

	public static LostCityUnderground16.Plan plan(long seed, int cx, int cz, int diameter,
			LostCityUnderground22.Terrain terrain) {
		// Only these three island diameters are accepted, and the check runs before any terrain is
		// probed.
		if (!List.of(512, 724, 1024).contains(diameter))
			throw new IllegalArgumentException("Unsupported undercroft island size");
		Probe probe = new Probe(terrain, cx, cz, diameter);
		List<LostCityUnderground16.Module> network = null;
		long networkSeed = seed;
		try {
			search: for (int attempt = 0; attempt < 40; attempt++) {
			// The top 53 mixed bits give a fraction in [0,1) that fixes a per-seed start angle;
			// each attempt then turns by about 137.5 degrees, so successive candidates spread
			// around the ring instead of bunching.
			double angle = (mix(seed ^ 0x22a11L) >>> 11) * 0x1p-53 * Math.PI * 2.0 + attempt * 2.399963229728653;
			// Three rings, e.g. for diameter 1024 attempts 0–11 sit 153.6 blocks out, 12–25 at
			// 235.52 and 26–39 at 317.44.
			double radius = diameter * (attempt < 12 ? 0.15 : attempt < 26 ? 0.23 : 0.31);
			int x = cx + (int) Math.round(Math.cos(angle) * radius);
			int z = cz + (int) Math.round(Math.sin(angle) * radius);
			// Points that round to within 56 blocks of the island centre are skipped.
			if (Math.hypot(x - cx, z - cz) < 56.0)
				continue;
			int crown = accessHeight(x, z, probe);
			if (crown < 0)
				continue;
			// Depths are tried shallowest first, and any depth that would put y below 24 is
			// skipped. With minY y−1 and height drop+4, the shaft reaches from one block under y
			// up past the crown.
			for (int drop : new int[] { 22, 32, 46, 62, 86, 110 }) {
				int y = crown - drop;
				if (y < 24)
					continue;
				long candidateSeed = mix(seed ^ ((long) x << 32) ^ z ^ drop);
				for (int turn = 0; turn < 4; turn++) {
					// Each candidate starts from its own seeded facing and then tries all four in
					// turn.
					int facing = Math.floorMod(candidateSeed + turn, 4);
					LostCityUnderground16.Module access = new LostCityUnderground16.Module(
							LostCityUnderground16.Kind.ACCESS, x - 3, y - 1, z - 3, 7, drop + 4, 7, 1 << facing,
							candidateSeed, List.of());
					LostCityUnderground16.Module room = attached(access, LostCityUnderground16.Kind.EXPANSION_HALL, facing,
							mix(candidateSeed + 1));
					// The hall's cheap sampled check runs before the shaft's full volume scan, so
					// hopeless orientations cost few samples.
					if (!coarse(room, probe))
						continue;
					List<LostCityUnderground16.Module> accepted = new ArrayList<>();
					access = certify(access, probe);
					if (access == null)
						continue;
					accepted.add(access);
					// Index 0 is the access shaft; on success the hall and its passage follow at
					// indices 1 and 2.
					if (attach(accepted, 0, room, facing, probe)) {
						network = accepted;
						networkSeed = candidateSeed;
						break search;
					}
				}
			}
		}
		} catch (BudgetExceeded exhausted) {
			// Reached only when a budget runs out mid-search; network stays null, so the plan
			// carries no networks.
			probe.reject("required-search-budget");
		}
		if (network != null) {
			// The access shaft has exactly one opening bit, so its trailing-zero count recovers
			// the facing the hall was placed in.
			int facing = Integer.numberOfTrailingZeros(network.getFirst().openings());
			try {
				// The sewer is tried on the two sides perpendicular to the access–hall axis, e.g.
				// facing 1 tries 2 then 0. The first wing that fits is kept, and a failure leaves
				// the required network as it was.
				for (int wing : new int[] { facing + 1 & 3, facing + 3 & 3 }) {
					if (attach(network, 1,
							attached(network.get(1), LostCityUnderground16.Kind.SEWER, wing, mix(networkSeed + 2)), wing,
							probe))
						break;
				}
			} catch (BudgetExceeded exhausted) {
				probe.reject("optional-wing-budget");
			}
		}
		// The network is keyed by the chunk holding the access shaft's centre (block coordinate >>
		// 4).
		List<LostCityUnderground16.Network> networks = network == null ? List.of()
				: List.of(new LostCityUnderground16.Network(network.getFirst().centerX() >> 4,
						network.getFirst().centerZ() >> 4, networkSeed, network));
		System.getLogger(LostCityUnderground23.class.getName()).log(System.Logger.Level.INFO,
				"Independent undercroft23 seed=" + seed + " networks=" + networks.size() + " columns="
						+ probe.columns.size() + " samples=" + probe.samples + " kinds="
						+ (network == null ? List.of()
								: network.stream().map(LostCityUnderground16.Module::kind).toList())
						+ " admission=" + probe.rejections);
		return new LostCityUnderground16.Plan(networks, probe.samples);
	}

	/**
	 * Every one of the 49 surface columns must be owned, lie between 64 and 365, be solid at the
	 * surface and unprotected, with at most 2 blocks of relief. It returns the highest surface or
	 * -1, e.g. heights 70–72 give 72, while 70–73 are rejected.
	 */
	private static int accessHeight(int cx, int cz, Probe probe) {
		int minimum = 384;
		int maximum = -1;
		for (int z = cz - 3; z <= cz + 3; z++) {
			for (int x = cx - 3; x <= cx + 3; x++) {
				int y = probe.surface(x, z);
				if (y < 64 || y > 365 || !probe.solid(x, y, z) || probe.protectedAt(x, y, z))
					return probe.rejectHeight("dry-access");
				minimum = Math.min(minimum, y);
				maximum = Math.max(maximum, y);
				if (maximum - minimum > 2)
					return probe.rejectHeight("access-relief");
			}
		}
		return maximum;
	}

	/**
	 * Places the module one stem out from the parent's centre, where stem is 8 plus both
	 * half-sizes along the travel axis. For example, an access width of 7 and a hall of 25 heading
	 * along x give 8+3+12 = 23. Its minY sits one block under the parent floor (five for a pool
	 * room), and its one opening faces back toward the parent.
	 */
	private static LostCityUnderground16.Module attached(LostCityUnderground16.Module parent,
			LostCityUnderground16.Kind kind, int facing, long seed) {
		int width = kind == LostCityUnderground16.Kind.POOLROOM ? 57
				: kind == LostCityUnderground16.Kind.EXPANSION_HALL ? 25 : 9;
		int depth = kind == LostCityUnderground16.Kind.POOLROOM ? 31 : width;
		int height = kind == LostCityUnderground16.Kind.POOLROOM ? 13
				: kind == LostCityUnderground16.Kind.EXPANSION_HALL ? 10 : 7;
		int stem = 8
				+ (DX[facing] == 0 ? parent.depth() / 2 + depth / 2 : parent.width() / 2 + width / 2);
		int x = parent.centerX() + DX[facing] * stem;
		int z = parent.centerZ() + DZ[facing] * stem;
		return new LostCityUnderground16.Module(kind, x - width / 2,
				parent.floorY() - (kind == LostCityUnderground16.Kind.POOLROOM ? 5 : 1), z - depth / 2, width, height,
				depth, 1 << (facing + 2 & 3), seed, List.of());
	}

	/**
	 * Every rejection returns before the list is modified, so a false result leaves the network
	 * untouched. Room and passage are appended, and the parent's opening recorded, only after
	 * overlap, coarse, certification and support-conflict checks all pass.
	 */
	private static boolean attach(List<LostCityUnderground16.Module> network, int parentIndex,
			LostCityUnderground16.Module room, int facing, Probe probe) {
		LostCityUnderground16.Module parent = network.get(parentIndex);
		// On the travel axis the passage begins one block past the far face of whichever module
		// lies on the lower-coordinate side. Across that axis it is 5 wide and starts 2 before the
		// parent's centre line.
		int x = DX[facing] == 0 ? parent.centerX() - 2 : facing == 1 ? parent.maxX() + 1 : room.maxX() + 1;
		int z = DZ[facing] == 0 ? parent.centerZ() - 2 : facing == 2 ? parent.maxZ() + 1 : room.maxZ() + 1;
		LostCityUnderground16.Module passage = new LostCityUnderground16.Module(
				LostCityUnderground16.Kind.PASSAGE, x, parent.floorY() - 1, z, DX[facing] == 0 ? 5 : 7, 6,
				DZ[facing] == 0 ? 5 : 7, (1 << facing) | (1 << (facing + 2 & 3)), mix(room.seed()), List.of());
		for (LostCityUnderground16.Module existing : network) {
			if (overlaps(room, existing) || overlaps(passage, existing)) {
				probe.reject("wing-collision");
				return false;
			}
		}
		if (!coarse(room, probe) || !coarse(passage, probe))
			return false;
		room = certify(room, probe);
		if (room == null)
			return false;
		passage = certify(passage, probe);
		if (passage == null)
			return false;
		if (LostCityUnderground16.supportConflict(room, passage))
			return false;
		for (LostCityUnderground16.Module existing : network)
			if (LostCityUnderground16.supportConflict(room, existing) || LostCityUnderground16.supportConflict(passage, existing))
				return false;
		// The parent record is replaced with one carrying the extra opening bit while keeping its
		// certified supports.
		network.set(parentIndex, new LostCityUnderground16.Module(parent.kind(), parent.minX(), parent.minY(), parent.minZ(),
				parent.width(), parent.height(), parent.depth(), parent.openings() | (1 << facing), parent.seed(),
				parent.supports()));
		network.add(room);
		network.add(passage);
		return true;
	}

	private static boolean overlaps(LostCityUnderground16.Module first, LostCityUnderground16.Module second) {
		// Inclusive box test on x, z and the bounds Y range, so modules sharing a face count as
		// overlapping.
		return first.minX() <= second.maxX() && first.maxX() >= second.minX()
				&& first.minZ() <= second.maxZ() && first.maxZ() >= second.minZ()
				&& first.boundsMinY() <= second.boundsMaxY() && first.boundsMaxY() >= second.boundsMinY();
	}

	/**
	 * Samples 27 points: the min, centre and max column on each axis, each at minY, two above the
	 * floor, and at maxY. An unowned column or a protected point rejects, and so do fewer than 5
	 * solid samples.
	 */
	private static boolean coarse(LostCityUnderground16.Module target, Probe probe) {
		int solid = 0;
		for (int x : new int[] { target.minX(), target.centerX(), target.maxX() }) {
			for (int z : new int[] { target.minZ(), target.centerZ(), target.maxZ() }) {
				if (!probe.owns(x, z)) {
					probe.reject("outside-island");
					return false;
				}
				for (int y : new int[] { target.minY(), target.floorY() + 2, target.maxY() }) {
					if (probe.protectedAt(x, y, z)) {
						probe.reject("coarse-protected");
						return false;
					}
					if (probe.solid(x, y, z))
						solid++;
				}
			}
		}
		if (solid < 5) {
			probe.reject("coarse-rock");
			return false;
		}
		return true;
	}

	/**
	 * Every lattice point (step 8 for halls and pool rooms, 3 otherwise) needs an anchor, and then
	 * every block of the volume is scanned. At least half the blocks must be solid for ACCESS and
	 * a fifth for other kinds. It returns a copy carrying the collected supports, or null when
	 * rejected.
	 */
	private static LostCityUnderground16.Module certify(LostCityUnderground16.Module target, Probe probe) {
		List<LostCityUnderground16.Support> supports = new ArrayList<>();
		int step = target.kind() == LostCityUnderground16.Kind.EXPANSION_HALL || target.kind() == LostCityUnderground16.Kind.POOLROOM ? 8 : 3;
		for (int z : lattice(target.minZ(), target.maxZ(), step)) {
			for (int x : lattice(target.minX(), target.maxX(), step)) {
				LostCityUnderground16.Support support = support(target, x, z, probe);
				if (support == null) {
					probe.reject("no-short-anchor");
					return null;
				}
				supports.add(support);
			}
		}
		int solid = 0;
		int total = 0;
		for (int z = target.minZ(); z <= target.maxZ(); z++) {
			for (int x = target.minX(); x <= target.maxX(); x++) {
				if (!probe.owns(x, z)) {
					probe.reject("outside-island");
					return null;
				}
				for (int y = target.minY(); y <= target.maxY(); y++) {
					if (probe.protectedAt(x, y, z)) {
						probe.reject("protected-volume");
						return null;
					}
					if (probe.solid(x, y, z))
						solid++;
					total++;
				}
			}
		}
		if (solid * 100L < total * (target.kind() == LostCityUnderground16.Kind.ACCESS ? 50 : 20)) {
			probe.reject("insufficient-rock");
			return null;
		}
		return new LostCityUnderground16.Module(target.kind(), target.minX(), target.minY(), target.minZ(), target.width(),
				target.height(), target.depth(), target.openings(), target.seed(), supports);
	}

	/**
	 * Looks up to 8 blocks below minY for two stacked solid blocks and yields a pillar up to
	 * minY−1. Failing that, it looks up to 8 blocks above maxY for a chain down to maxY+1. A
	 * protected block or the world limit stops either search, and null means neither found an
	 * anchor.
	 */
	private static LostCityUnderground16.Support support(LostCityUnderground16.Module target, int x, int z,
			Probe probe) {
		for (int offset = 1; offset <= 8; offset++) {
			int y = target.minY() - offset;
			if (y < 2 || probe.protectedAt(x, y, z))
				break;
			if (probe.solid(x, y, z) && probe.solid(x, y - 1, z) && !probe.protectedAt(x, y - 1, z))
				return new LostCityUnderground16.Support(LostCityUnderground16.Type.PILLAR, x, y, z, target.minY() - 1);
		}
		for (int offset = 1; offset <= 8; offset++) {
			int y = target.maxY() + offset;
			if (y > 381 || probe.protectedAt(x, y, z))
				break;
			if (probe.solid(x, y, z) && probe.solid(x, y + 1, z) && !probe.protectedAt(x, y + 1, z))
				return new LostCityUnderground16.Support(LostCityUnderground16.Type.CHAIN, x, target.maxY() + 1, z, y);
		}
		return null;
	}

	/**
	 * Steps from minimum and ends with maximum, e.g. 0..24 step 8 gives 0,8,16,24 and 0..20 gives
	 * 0,8,16,20. minimum must not exceed maximum, since getLast fails on an empty list.
	 */
	private static List<Integer> lattice(int minimum, int maximum, int step) {
		List<Integer> result = new ArrayList<>();
		for (int value = minimum; value <= maximum; value += step)
			result.add(value);
		if (result.getLast() != maximum)
			result.add(maximum);
		return result;
	}

	/**
	 * Terrain view limited to the island disc and the two budgets; it owns the column cache and
	 * the rejection tally that plan logs.
	 */
	private static final class Probe {
		final LostCityUnderground22.Terrain terrain;
		final int cx;
		final int cz;
		final double radius;
		final Map<Long, Integer> columns = new HashMap<>();
		final Map<String, Integer> rejections = new LinkedHashMap<>();
		int samples;

		Probe(LostCityUnderground22.Terrain terrain, int cx, int cz, int diameter) {
			this.terrain = terrain;
			this.cx = cx;
			this.cz = cz;
			// Keeps a 4-block margin inside the island edge, e.g. 252 for diameter 512.
			radius = diameter / 2.0 - 4.0;
		}

		void count() {
			if (samples >= MAX_SAMPLES)
				throw new BudgetExceeded();
			samples++;
		}

		boolean owns(int x, int z) {
			return Math.hypot((double) x - cx, (double) z - cz) <= radius && terrain.owns(x, z);
		}

		int surface(int x, int z) {
			if (!owns(x, z))
				return -1;
			// x fills the high 32 bits and z's unsigned bits the low 32, giving each column a
			// distinct key.
			long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
			Integer known = columns.get(key);
			// Cached columns count against neither budget.
			if (known != null)
				return known;
			if (columns.size() >= MAX_COLUMNS)
				throw new BudgetExceeded();
			count();
			int y = terrain.surfaceY(x, z);
			columns.put(key, y);
			return y;
		}

		boolean solid(int x, int y, int z) {
			// Points outside the height range or the island read as non-solid here and as
			// protected in protectedAt, so nothing is ever built there.
			if (y < 1 || y > 383 || surface(x, z) < 0)
				return false;
			count();
			return terrain.solid(x, y, z);
		}

		boolean protectedAt(int x, int y, int z) {
			if (y < 1 || y > 383 || surface(x, z) < 0)
				return true;
			count();
			return terrain.protectedAt(x, y, z);
		}

		void reject(String reason) {
			// A LinkedHashMap keeps reasons in first-seen order for the log line.
			rejections.merge(reason, 1, Integer::sum);
		}

		int rejectHeight(String reason) {
			reject(reason);
			return -1;
		}
	}

	private static final class BudgetExceeded extends RuntimeException {
		private static final long serialVersionUID = 1;
	}

	/**
	 * SplitMix64 finalizer: spreads input bits so nearby seeds give unrelated outputs.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}
}
