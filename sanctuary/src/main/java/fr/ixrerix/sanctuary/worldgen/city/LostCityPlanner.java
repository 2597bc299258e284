/*
 * Plans one Lost City district on a circular island from a seed and a terrain sampler, or returns
 * an empty plan when the ground cannot hold one. plan places a ring of candidate grid origins and
 * scores each with cheap six-point lot checks. It then builds up to three of the best into grids
 * of lots, entrances and connecting roads, and keeps the largest connected set. Every terrain read
 * goes through one TerrainCache shared for the whole call. That cache clips reads to the island
 * radius, caps how many columns are sampled and counts rejection reasons for diagnostics. All
 * randomness comes from mix over the seed and fixed salts.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class LostCityPlanner {
	/**
	 * Side of one grid cell in blocks; roads run CELL + 1 blocks so they reach from node to node.
	 */
	private static final int CELL = 24;
	/**
	 * Lot side; build places each lot 4 blocks into its cell, so it covers offsets 4 to 20 of the
	 * 24.
	 */
	private static final int LOT = 17;
	/**
	 * Lowest floor or road height that lots and roads accept.
	 */
	private static final int MIN_FLOOR = 176;
	private static final int MAX_COLUMNS = 16_000;
	/**
	 * Not dry and protected, so supported() is false for it and road() rejects it outright.
	 */
	private static final Ground INVALID = new Ground(0, 0, false, true);
	/**
	 * Cycled over the cells in row-major order from a seed-chosen offset; repeated entries make
	 * those kinds come up more often.
	 */
	private static final LostCityPlan.Kind[] KINDS = {
			LostCityPlan.Kind.APARTMENT, LostCityPlan.Kind.PARK, LostCityPlan.Kind.LIBRARY,
			LostCityPlan.Kind.RESTAURANT, LostCityPlan.Kind.PLAZA, LostCityPlan.Kind.HOTEL,
			LostCityPlan.Kind.MARKET, LostCityPlan.Kind.BARRACKS, LostCityPlan.Kind.PARKING,
			LostCityPlan.Kind.HALL, LostCityPlan.Kind.APARTMENT, LostCityPlan.Kind.PARK,
			LostCityPlan.Kind.HOTEL, LostCityPlan.Kind.PLAZA, LostCityPlan.Kind.HALL,
			LostCityPlan.Kind.RESTAURANT, LostCityPlan.Kind.EXCAVATION, LostCityPlan.Kind.POOL,
			LostCityPlan.Kind.PARK_GARDEN, LostCityPlan.Kind.PARK_PLAYGROUND, LostCityPlan.Kind.PARK_MEMORIAL
	};

	private LostCityPlanner() {
	}

	/**
	 * solidTo treats solidDepth as the number of solid blocks counted down from top, so top 200
	 * with depth 6 is solid down to 195.
	 */
	public record Ground(int top, int solidDepth, boolean dry, boolean protectedTerrain) {
	}

	@FunctionalInterface
	public interface GroundSampler {
		/**
		 * Must not return null; TerrainCache.at fails with an exception if it does.
		 */
		Ground sample(int x, int z);
	}

	public static LostCityPlan plan(long seed, int centerX, int centerZ, int diameter,
			boolean origin, GroundSampler sampler) {
		if (diameter < 64 || diameter > 1024) {
			throw new IllegalArgumentException("Unsupported city island size");
		}
		// Grid side in cells, e.g. diameter 300 off the origin gives a 3×3 grid with 4×4 road
		// nodes.
		int cells = origin ? 3 : diameter >= 512 ? 4 : diameter >= 256 ? 3
				: diameter >= 128 ? 2 : 1;
		TerrainCache survey = new TerrainCache(centerX, centerZ, diameter, sampler);
		List<Candidate> candidates = candidates(seed, centerX, centerZ, diameter,
				origin, cells, survey);
		// Highest score first, with ties broken by ascending salt so the order does not depend on
		// list order.
		candidates.sort(Comparator.comparingInt(Candidate::score).reversed()
				.thenComparingLong(Candidate::salt));

		List<LostCityPlan.Parcel> best = List.of();
		Candidate bestSite = null;
		List<Integer> attemptedDistricts = new ArrayList<>();
		// At most three builds; since candidates are sorted, a zero score means no later one can
		// do better.
		for (int attempt = 0; attempt < Math.min(3, candidates.size()); attempt++) {
			Candidate candidate = candidates.get(attempt);
			if (candidate.score() == 0 || survey.exhausted()) {
				break;
			}
			List<LostCityPlan.Parcel> district = build(seed, candidate, cells, survey);
			attemptedDistricts.add(lotCount(district));
			if (lotCount(district) > lotCount(best)) {
				best = district;
				bestSite = candidate;
			}
			// Good-enough target: 5 lots at the origin, otherwise cells² capped at 6, e.g. 4 for a
			// 2×2 grid.
			if (lotCount(best) >= (origin ? 5 : Math.min(6, cells * cells))) {
				break;
			}
		}

		// Needs at least one lot on a 1×1 grid or two otherwise, plus at least one parcel whose
		// kind is a building.
		if (bestSite == null || lotCount(best) < (cells == 1 ? 1 : 2)
				|| best.stream().noneMatch(parcel -> parcel.kind().building())) {
			if (Boolean.getBoolean("sanctuary.test.lostCity")
					|| Boolean.getBoolean("sanctuary.city.plannerDiagnostics")) {
				System.getLogger(LostCityPlanner.class.getName()).log(
						System.Logger.Level.INFO,
						"Lost City rejected seed=" + seed + " diameter=" + diameter
								+ " origin=" + origin + " coarse="
								+ candidates.stream().map(Candidate::score).toList()
								+ " connected=" + attemptedDistricts
								+ " " + survey.diagnostics());
			}
			return LostCityPlan.EMPTY;
		}
		// District centre in chunk coordinates: grid corner plus half the grid, e.g. x = -100 with
		// 3 cells gives -64, then floorDiv by 16 gives -4.
		return new LostCityPlan(List.of(new LostCityPlan.District(
				Math.floorDiv(bestSite.x() + cells * CELL / 2, 16),
				Math.floorDiv(bestSite.z() + cells * CELL / 2, 16),
				mix(seed ^ bestSite.salt()), best)));
	}

	/**
	 * Entrances are STREET parcels, so only real lots count here.
	 */
	private static int lotCount(List<LostCityPlan.Parcel> district) {
		return (int) district.stream()
				.filter(parcel -> parcel.kind() != LostCityPlan.Kind.STREET
						&& parcel.kind() != LostCityPlan.Kind.BRIDGE).count();
	}

	private static List<Candidate> candidates(long seed, int centerX, int centerZ,
			int diameter, boolean origin, int cells, TerrainCache survey) {
		List<Candidate> result = new ArrayList<>();
		int count = origin ? 12 : 9;
		double base = unit(mix(seed ^ 0xC174A14L)) * Math.PI * 2;
		for (int i = 0; i < count; i++) {
			long salt = mix(seed ^ (i * 0x9E3779B97F4A7C15L) ^ 0xC17D157L);
			// Origin islands use an outer ring of radius 0.2·diameter (at most 150) for i < 8 and
			// an inner ring at 0.48 of that; other islands put candidate 0 at the centre and the
			// rest on a 0.13·diameter ring.
			double radius = origin ? Math.min(diameter * 0.20D, 150D)
					* (i < 8 ? 1D : 0.48D) : i == 0 ? 0D : diameter * 0.13D;
			// Eight directions; on origin islands i = 8 to 11 repeat the angles of 0 to 3 on the
			// inner ring.
			double angle = base + i * Math.PI * 2 / 8;
			// Shifting by half the grid centres the grid on the ring point, since x and z become
			// its low corner.
			int x = centerX + (int) Math.round(Math.cos(angle) * radius)
					- cells * CELL / 2;
			int z = centerZ + (int) Math.round(Math.sin(angle) * radius)
					- cells * CELL / 2;
			int score = 0;
			for (int gz = 0; gz < cells; gz++) {
				for (int gx = 0; gx < cells; gx++) {
					// The +4 offset matches where build places lots, so the score predicts how
					// many lots can fit.
					if (coarseLot(x + gx * CELL + 4, z + gz * CELL + 4, survey)) {
						score++;
					}
				}
			}
			result.add(new Candidate(x, z, score, salt));
		}
		return result;
	}

	private static boolean coarseLot(int minX, int minZ, TerrainCache survey) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		// Samples the four corners, the centre and the middle of the low-z edge of a LOT-wide
		// square.
		for (int[] point : new int[][] { {0, 0}, {16, 0}, {0, 16}, {16, 16},
				{8, 8}, {8, 0} }) {
			Ground ground = survey.at(minX + point[0], minZ + point[1]);
			if (!supported(ground)) {
				survey.reject("coarse-support");
				return false;
			}
			min = Math.min(min, ground.top());
			max = Math.max(max, ground.top());
		}
		int floor = lotFloor(min, max);
		// With lotFloor, this rejects a height range above 11, e.g. tops 200 and 212 give floor
		// 211, and 200 < 201.
		if (min < floor - 10) {
			survey.reject("coarse-slope");
			return false;
		}
		if (max > floor + 2) {
			survey.reject("coarse-slope");
			return false;
		}
		if (floor < MIN_FLOOR || floor > 350) {
			survey.reject("coarse-height");
			return false;
		}
		return true;
	}

	private static List<LostCityPlan.Parcel> build(long seed, Candidate site, int cells,
			TerrainCache survey) {
		// Node heights at grid corners, one above the ground, or -1 when unusable, which makes any
		// road touching that node fail.
		int[][] node = new int[cells + 1][cells + 1];
		for (int row = 0; row <= cells; row++) {
			for (int col = 0; col <= cells; col++) {
				Ground ground = survey.at(site.x() + col * CELL, site.z() + row * CELL);
				node[row][col] = supported(ground) && ground.top() < 360
						? ground.top() + 1 : -1;
			}
		}

		List<Edge> edges = new ArrayList<>();
		for (int row = 0; row < cells; row++) {
			for (int col = 0; col < cells; col++) {
				int minX = site.x() + col * CELL;
				int minZ = site.z() + row * CELL;
				long cellSeed = mix(seed ^ site.salt()
						^ col * -3372029247567499371L ^ row * 0xC6BC279692B5CC83L);
				// The offset depends only on the seed, so every cell in the grid shifts through
				// KINDS by the same amount.
				int variant = (int) Long.remainderUnsigned(mix(seed ^ 0xC174CA7L), KINDS.length);
				LostCityPlan.Kind kind = cells == 1 ? LostCityPlan.Kind.APARTMENT
						: KINDS[Math.floorMod(row * cells + col + variant, KINDS.length)];
				LostCityPlan.Parcel lot = lot(kind, minX + 4, minZ + 4, cellSeed, survey);
				// Without a lot, the road midpoint height comes from the ground at the middle of
				// the cell's low-z edge.
				int lotY = lot == null ? survey.at(minX + 12, minZ).top() + 1 : lot.floorY();

				LostCityPlan.Parcel horizontal = road(minX, minZ, true,
						node[row][col], lotY, node[row][col + 1],
						cellSeed ^ 0x1FL, survey);
				// A cell whose road fails adds nothing, so its lot is dropped because it could not
				// be reached.
				if (horizontal == null) {
					continue;
				}
				LostCityPlan.Parcel entrance = lot == null ? null
						: entrance(lot, survey);
				// A lot is kept only with a working entrance linking it to its road.
				if (entrance == null) {
					lot = null;
				}
				List<LostCityPlan.Parcel> members = new ArrayList<>();
				members.add(horizontal);
				if (lot != null) {
					members.add(lot);
					members.add(entrance);
				}
				// Each cell's road joins its two low-z corner nodes; the lot and entrance ride on
				// that edge, so they count only if that edge lands in the kept component.
				edges.add(new Edge(node(col, row, cells), node(col + 1, row, cells),
						List.copyOf(members)));
			}
		}
		// Vertical roads join node row r to r + 1 only up to row cells - 1, the node rows that
		// carry horizontal roads.
		for (int row = 0; row < cells - 1; row++) {
			for (int col = 0; col <= cells; col++) {
				int south = node[row][col];
				int north = node[row + 1][col];
				// The middle height is the average of both ends, or -1 when either is unusable, so
				// road() rejects it.
				LostCityPlan.Parcel vertical = road(site.x() + col * CELL,
						site.z() + row * CELL, false, south,
						south >= 0 && north >= 0 ? (south + north) / 2 : -1,
						north, mix(seed ^ site.salt() ^ row * 0x1DFL
								^ col * 0x745L), survey);
				if (vertical != null) {
					edges.add(new Edge(node(col, row, cells), node(col, row + 1, cells),
							List.of(vertical)));
				}
			}
		}
		return largestConnectedDistrict(edges);
	}

	private static LostCityPlan.Parcel lot(LostCityPlan.Kind requested, int minX, int minZ,
			long seed, TerrainCache survey) {
		// The six-point check runs first, so the full 17×17 scan only runs on lots likely to pass.
		if (!coarseLot(minX, minZ, survey)) {
			return null;
		}
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int z = 0; z < LOT; z++) {
			for (int x = 0; x < LOT; x++) {
				Ground ground = survey.at(minX + x, minZ + z);
				if (!supported(ground)) {
					survey.reject("lot-support");
					return null;
				}
				min = Math.min(min, ground.top());
				max = Math.max(max, ground.top());
			}
		}
		int floor = lotFloor(min, max);
		if (min < floor - 10) {
			survey.reject("lot-slope");
			return null;
		}
		if (max > floor + 2) {
			survey.reject("lot-slope");
			return null;
		}
		if (floor < MIN_FLOOR || floor > 350) {
			survey.reject("lot-height");
			return null;
		}

		LostCityPlan.Kind kind = requested;
		int floors = switch (kind) {
			// Three to five floors, chosen from the cell seed.
			case APARTMENT, HOTEL -> 3 + (int) Long.remainderUnsigned(seed, 3);
			case LIBRARY, RESTAURANT, BARRACKS, HALL -> 2;
			case MARKET, PARKING -> 1;
			default -> 0;
		};
		// The plinth reaches from the floor down to the lowest sampled top, and is at least 2
		// blocks.
		int plinth = Math.max(2, floor - min + 1);
		if (kind == LostCityPlan.Kind.PARKING || kind == LostCityPlan.Kind.POOL
				|| kind == LostCityPlan.Kind.EXCAVATION) {
			// Sunken kinds need near-flat ground solid 8 blocks below the floor; parking then
			// keeps plinth 8.
			if (min >= floor - 1 && solidTo(minX, minZ, LOT, LOT, floor - 8, survey)) {
				plinth = 8;
			} else if (kind == LostCityPlan.Kind.PARKING) {
				// Parking that fails the sunken test is kept only if an ordinary plinth under 8
				// blocks is enough.
				if (plinth >= 8) {
					return null;
				}
			} else {
				// Pools and excavations that cannot sink become parks instead.
				kind = LostCityPlan.Kind.PARK;
			}
		}
		if (!solidTo(minX, minZ, LOT, LOT, floor - plinth, survey)) {
			survey.reject("lot-foundation");
			return null;
		}

		return new LostCityPlan.Parcel(kind, minX, minZ, LOT, LOT, floor, floors,
				0, seed, plinth, new int[0]);
	}

	private static LostCityPlan.Parcel entrance(LostCityPlan.Parcel lot, TerrainCache survey) {
		// A 3×2 strip centred on the lot's middle column, in the two rows just below the lot's min
		// z, where it meets the edge of the cell's road.
		int minX = lot.minX() + LOT / 2 - 1;
		int minZ = lot.minZ() - 2;
		int floor = lot.floorY();
		int plinth = 2;
		for (int z = 0; z < 2; z++) {
			for (int x = 0; x < 3; x++) {
				Ground ground = survey.at(minX + x, minZ + z);
				if (!supported(ground) || ground.top() < floor - 10
						|| ground.top() > floor + 2) {
					return null;
				}
				// The entrance plinth grows to cover its deepest sample, e.g. floor 205 over a top
				// of 199 gives 7.
				plinth = Math.max(plinth, floor - ground.top() + 1);
			}
		}
		if (!solidTo(minX, minZ, 3, 2, floor - plinth, survey)) {
			return null;
		}
		return new LostCityPlan.Parcel(LostCityPlan.Kind.STREET, minX, minZ, 3, 2,
				floor, 0, 0, lot.seed() ^ 0x3FL, plinth, new int[0]);
	}

	private static LostCityPlan.Parcel road(int minX, int minZ, boolean horizontal, int startY,
			int middleY, int endY, long seed, TerrainCache survey) {
		// Also limits each half of the road to a 10-block rise or fall from the middle.
		if (startY < MIN_FLOOR || middleY < MIN_FLOOR || endY < MIN_FLOOR
				|| startY > 360 || middleY > 360 || endY > 360
				|| Math.abs(startY - middleY) > 10
				|| Math.abs(endY - middleY) > 10) {
			survey.reject("road-endpoint-height");
			return null;
		}
		// A 5-wide strip centred on the grid line, along x for horizontal roads and along z for
		// vertical ones.
		int width = horizontal ? CELL + 1 : 5;
		int depth = horizontal ? 5 : CELL + 1;
		int startX = horizontal ? minX : minX - 2;
		int startZ = horizontal ? minZ - 2 : minZ;
		int[] surface = new int[width * depth];
		int plinth = 2;
		boolean bridge = false;
		int consecutiveGap = 0;
		for (int step = 0; step <= CELL; step++) {
			// Height profile: steps 0 and 1 sit at startY, steps 23 and 24 at endY, and between
			// them two 10-step ramps meet at the middle. E.g. 200 → 206 → 204 gives 203 at step 7
			// and 205 at step 17.
			int roadY = step < 2 ? startY : step > CELL - 2 ? endY : step <= 12
					? lerp(startY, middleY, step - 2, 10)
					: lerp(middleY, endY, step - 12, 10);
			boolean safeBridgeSection = false;
			for (int across = 0; across < 5; across++) {
				int x = horizontal ? step : across;
				int z = horizontal ? across : step;
				Ground ground = survey.at(startX + x, startZ + z);
				if (ground.protectedTerrain()) {
					survey.reject("road-protected");
					return null;
				}
				// Ground more than 2 above the surface would need cutting.
				if (ground.top() > roadY + 2) {
					survey.reject("road-cut");
					return null;
				}
				boolean directlySupported = supported(ground) && ground.top() >= roadY - 10;
				if (!directlySupported) {
					// Weak ground within 2 blocks of the surface cannot be spanned; only deeper
					// gaps may be bridged.
					if (ground.top() >= roadY - 2) {
						survey.reject("road-weak-surface");
						return null;
					}
					safeBridgeSection = true;
				} else {
					plinth = Math.max(plinth, roadY - ground.top() + 1);
				}
				surface[z * width + x] = roadY;
			}
			if (safeBridgeSection) {
				// Bridged steps may not touch the two end steps at either node, and a ninth gap
				// step in a row fails.
				if (step < 2 || step > CELL - 2 || ++consecutiveGap > 8) {
					survey.reject("road-bridge-support");
					return null;
				}
				bridge = true;
			} else {
				consecutiveGap = 0;
			}
		}
		// Only bridge-free roads get the foundation check; a bridge is returned with plinth 0.
		if (!bridge) {
			for (int z = 0; z < depth; z++) {
				for (int x = 0; x < width; x++) {
					Ground ground = survey.at(startX + x, startZ + z);
					int needed = surface[z * width + x] - plinth;
					// Needs solid ground from the top down to the surface minus the plinth.
					if (ground.top() - needed + 1 > ground.solidDepth()) {
						survey.reject("road-foundation");
						return null;
					}
				}
			}
		}
		return new LostCityPlan.Parcel(
				bridge ? LostCityPlan.Kind.BRIDGE : LostCityPlan.Kind.STREET,
				startX, startZ, width, depth, startY, 0, 0, seed,
				bridge ? 0 : plinth, surface);
	}

	/**
	 * Breadth-first search over road nodes. Each component gathers its parcels in the original
	 * edge order, so the result does not depend on HashSet order.
	 */
	private static List<LostCityPlan.Parcel> largestConnectedDistrict(List<Edge> edges) {
		Map<Integer, List<Edge>> links = new HashMap<>();
		for (Edge edge : edges) {
			links.computeIfAbsent(edge.a(), ignored -> new ArrayList<>()).add(edge);
			links.computeIfAbsent(edge.b(), ignored -> new ArrayList<>()).add(edge);
		}
		Set<Integer> seen = new HashSet<>();
		List<LostCityPlan.Parcel> best = List.of();
		for (Edge start : edges) {
			// Every edge of a component is reached from any of its nodes, so a seen start node
			// means its edges were already collected.
			if (seen.contains(start.a())) {
				continue;
			}
			Set<Edge> component = new HashSet<>();
			ArrayDeque<Integer> pending = new ArrayDeque<>();
			pending.add(start.a());
			seen.add(start.a());
			while (!pending.isEmpty()) {
				int current = pending.removeFirst();
				for (Edge edge : links.getOrDefault(current, List.of())) {
					component.add(edge);
					int other = edge.a() == current ? edge.b() : edge.a();
					if (seen.add(other)) {
						pending.addLast(other);
					}
				}
			}
			List<LostCityPlan.Parcel> district = new ArrayList<>();
			for (Edge edge : edges) {
				if (component.contains(edge)) {
					district.addAll(edge.parcels());
				}
			}
			// Strictly greater, so on a tie the first component found wins.
			if (lotCount(district) > lotCount(best)) {
				best = List.copyOf(district);
			}
		}
		return best;
	}

	private static boolean supported(Ground ground) {
		// Columns below 164, wet, protected or with under 4 solid blocks cannot carry anything.
		return ground.dry() && !ground.protectedTerrain()
				&& ground.solidDepth() >= 4 && ground.top() >= 164;
	}

	private static int lotFloor(int min, int max) {
		// Raises the floor up to 2 below one above max as the range widens, e.g. min 200, max 206
		// gives 207 - 2 = 205.
		return max + 1 - Math.min(2, (max - min) / 3);
	}

	private static boolean solidTo(int minX, int minZ, int width, int depth,
			int lowestY, TerrainCache survey) {
		for (int z = 0; z < depth; z++) {
			for (int x = 0; x < width; x++) {
				Ground ground = survey.at(minX + x, minZ + z);
				// Every column must reach down to lowestY in solid blocks, e.g. top 200 with
				// lowestY 195 needs solidDepth 6.
				if (ground.top() < lowestY || ground.top() - lowestY + 1 > ground.solidDepth()) {
					return false;
				}
			}
		}
		return true;
	}

	private static int lerp(int start, int end, int step, int length) {
		// Rounds the float result, so lerp(206, 204, 5, 10) is 205.
		return start + Math.round((end - start) * ((float) step / length));
	}

	private static int node(int col, int row, int cells) {
		// Row-major index over the (cells + 1)² grid, e.g. col 2, row 1 on a 3-cell grid gives 6.
		return row * (cells + 1) + col;
	}

	private static double unit(long value) {
		// Uses the top 53 bits for a double in [0, 1).
		return (value >>> 11) * (1D / (1L << 53));
	}

	private static long mix(long value) {
		// Xor-shift and multiply rounds that spread every input bit over the output; used to
		// derive all seeds and salts.
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	private record Candidate(int x, int z, int score, long salt) {
	}

	private record Edge(int a, int b, List<LostCityPlan.Parcel> parcels) {
	}

	private static final class TerrainCache {
		private final int centerX;
		private final int centerZ;
		private final double radius;
		private final GroundSampler sampler;
		private final Map<Long, Ground> columns = new HashMap<>();
		/**
		 * Sorted by reason so diagnostics print in a stable order.
		 */
		private final Map<String, Integer> rejections = new TreeMap<>();

		TerrainCache(int centerX, int centerZ, int diameter, GroundSampler sampler) {
			this.centerX = centerX;
			this.centerZ = centerZ;
			// The 6-block margin keeps every read at least 6 blocks inside the island edge.
			radius = diameter / 2D - 6D;
			this.sampler = Objects.requireNonNull(sampler);
		}

		boolean exhausted() {
			return columns.size() >= MAX_COLUMNS;
		}

		void reject(String reason) {
			rejections.merge(reason, 1, Integer::sum);
		}

		String diagnostics() {
			return "columns=" + columns.size()
					+ " heights=" + columns.values().stream()
					.mapToInt(Ground::top).summaryStatistics()
					+ " dry=" + columns.values().stream()
					.filter(Ground::dry).count()
					+ " solid4=" + columns.values().stream()
					.filter(ground -> ground.solidDepth() >= 4).count()
					+ " protected=" + columns.values().stream()
					.filter(Ground::protectedTerrain).count()
					+ " rejected=" + rejections;
		}

		Ground at(int x, int z) {
			if (Math.hypot((double) x - centerX, (double) z - centerZ) > radius) {
				return INVALID;
			}
			// Packs x into the high 32 bits and z into the low 32, so each column gets a distinct
			// key.
			long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
			Ground cached = columns.get(key);
			if (cached != null) {
				return cached;
			}
			// Once the cap is hit, columns already cached still answer, but new ones come back
			// unusable.
			if (exhausted()) {
				return INVALID;
			}
			Ground sampled = Objects.requireNonNull(sampler.sample(x, z));
			columns.put(key, sampled);
			return sampled;
		}
	}
}
