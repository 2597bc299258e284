/*
 * Places up to MAX_GROUPS pairs of small water pools carved into terrain read from a density
 * sampler, where water spilling from the upper pool's single opening is simulated down into a
 * lower pool. create hands the work to Search: build scans a grid for cliff-edge candidates in
 * seeded score order, and addGroup grows the upper pool, traces its overflow, grows a lower pool
 * under that flow, and may swap in a lower pool that has its own outlet. Search caches floor
 * probes and collects accepted cells, features, terraces, spills and predicted flow positions.
 * available and separated read that collected state, so each new group keeps clear of earlier
 * groups and of the surface plan. All randomness is hashed from the seed and coordinates through
 * mix.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

public final class PopulationTerraces {
	/**
	 * Water levels outside [MIN_Y, MAX_Y] make floor() return NO_FLOOR and make mouth() fail.
	 */
	public static final int MIN_Y = 56;
	public static final int MAX_Y = 208;
	public static final int MAX_GROUPS = 2;
	public static final int MAX_DEPTH = 3;
	/**
	 * Limits carving: grow rejects a cell whose floor top is more than 5 above its bed, and
	 * poolColumn needs solid ground down to level - 7.
	 */
	public static final int MAX_CARVE = 5;
	/**
	 * inside() accepts only columns strictly closer than this horizontal distance to the origin.
	 */
	private static final int RADIUS = 216;
	/**
	 * Solid depth kept under each bed: grow needs the floor's solid run to reach bed - SEDIMENT -
	 * 1.
	 */
	private static final int SEDIMENT = 3;
	private static final int[][] CARDINALS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
	/**
	 * Eight-way steps let pools grow in rounder shapes; connected() later trims the result back to
	 * four-way connectivity.
	 */
	private static final int[][] NEIGHBORS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };

	private PopulationTerraces() {
	}

	/**
	 * The compact constructor copies every collection, so a Result is immutable; List.copyOf and
	 * Set.copyOf throw on null elements.
	 */
	public record Result(List<PopulationHydrology.Cell> cells, List<PopulationHydrology.Feature> features, List<PopulationHydrology.Terrace> terraces, List<PopulationHydrology.Spill> spills, Set<PopulationHydrology.Position> predictedFlow) {
		public static final Result EMPTY = new Result(List.of(), List.of(), List.of(), List.of(), Set.of());

		public Result {
			cells = List.copyOf(cells);
			features = List.copyOf(features);
			terraces = List.copyOf(terraces);
			spills = List.copyOf(spills);
			predictedFlow = Set.copyOf(predictedFlow);
		}
	}

	public static Result create(long seed, PopulationHydrology.Sampler sampler, PopulationHydrology.Plan surface) {
		return new Search(seed, sampler, surface).build();
	}

	/**
	 * A ledge start at (x, y, z) facing (dx, dz) toward open air, ranked by a seeded score.
	 */
	private record Candidate(int x, int y, int z, int dx, int dz, double score) {
	}

	/**
	 * top is the highest solid block at level..level+2, bottom is the lowest block of the solid
	 * run under it (at most 16 down), and ceiling is the first solid block above a clear gap of at
	 * least four.
	 */
	private record Floor(int top, int bottom, int ceiling) {
	}

	private record Node(int x, int z, double cost) {
	}

	/**
	 * reach is how far flow may still spread sideways; a fall resets it to 7.
	 */
	private record FlowNode(PopulationHydrology.Position at, int reach) {
	}

	private record Flow(Set<PopulationHydrology.Position> volume, List<PopulationHydrology.Position> path, PopulationHydrology.FlowBounds bounds) {
	}

	/**
	 * cells is keyed by key(x, z); source and outlet are null for a closed pool.
	 */
	private record Pool(Map<Long, PopulationHydrology.Cell> cells, PopulationHydrology.Position source, PopulationHydrology.Position outlet) {
	}

	/**
	 * Compared by identity (==), which works because floor() returns this same instance for every
	 * rejection.
	 */
	private static final Floor NO_FLOOR = new Floor(-1, -1, -1);

	private static final class Search {
		private final long seed;
		private final PopulationHydrology.Sampler sampler;
		private final PopulationHydrology.Plan surface;
		/**
		 * Cache of floor() results keyed by (x, level, z); a probe can run many sampler calls.
		 */
		private final Map<PopulationHydrology.Position, Floor> floors = new HashMap<>();
		private final List<PopulationHydrology.Cell> acceptedCells = new ArrayList<>();
		private final List<PopulationHydrology.Feature> features = new ArrayList<>();
		private final List<PopulationHydrology.Terrace> terraces = new ArrayList<>();
		private final List<PopulationHydrology.Spill> spills = new ArrayList<>();
		private final Set<PopulationHydrology.Position> predicted = new HashSet<>();

		Search(long seed, PopulationHydrology.Sampler sampler, PopulationHydrology.Plan surface) {
			this.seed = seed;
			this.sampler = sampler;
			this.surface = surface;
		}

		Result build() {
			var candidates = new ArrayList<Candidate>();
			for (int x = -208; x <= 208; x += 8) {
				for (int z = -208; z <= 208; z += 8) {
					if (!inside(x, z))
						continue;
					// Probes every 8 blocks for solid ground with air 8 above, then refines level
					// to the highest solid block in y+1..y+7. Example: solid up to 70 with air
					// from 71 gives level 70.
					for (int y = 64; y <= MAX_Y; y += 8) {
						if (!solid(x, y, z) || solid(x, y + 8, z))
							continue;
						int level = y;
						for (int exact = y + 7; exact > y; exact--) {
							if (solid(x, exact, z)) {
								level = exact;
								break;
							}
						}
						// Refinement can push level past MAX_Y (y = 208 can give up to 215), so
						// the range is checked again here.
						if (level > MAX_Y || floor(x, z, level) == NO_FLOOR)
							continue;
						// A candidate is kept for each direction whose block 4 away at the same
						// level is air, which marks a drop or cliff face.
						for (int[] d : CARDINALS) {
							if (!solid(x + d[0] * 4, level, z + d[1] * 4))
								candidates.add(new Candidate(x, level, z, d[0], d[1],
										random(seed + level, x + d[0], z + d[1])));
						}
					}
				}
			}
			// Highest score first, with coordinate tie-breaks so equal scores still give a fixed
			// order.
			candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
					.thenComparingInt(Candidate::x).thenComparingInt(Candidate::z)
					.thenComparingInt(Candidate::y).thenComparingInt(Candidate::dx)
					.thenComparingInt(Candidate::dz));
			int attempts = 0;
			for (Candidate candidate : candidates) {
				// Counting before the check stops the loop after 160 candidates, even if fewer
				// groups were placed.
				if (terraces.size() >= MAX_GROUPS || attempts++ >= 160)
					break;
				boolean added = false;
				downstream:
				for (int tangent : new int[] { 0, -2, 2 }) {
					for (int along = 0; along < 4; along++) {
						int x = candidate.x + candidate.dx * along - candidate.dz * tangent;
						int z = candidate.z + candidate.dz * along + candidate.dx * tangent;
						for (int dy : new int[] { 0, -1, 1, -2, 2 }) {
							var source = new PopulationHydrology.Position(x, candidate.y + dy, z);
							var outlet = new PopulationHydrology.Position(x + candidate.dx, source.y(),
									z + candidate.dz);
							// The cheap tests run first; addGroup runs only for a valid mouth that
							// is far enough from earlier spills.
							if (mouth(source, outlet) && separated(source)
									&& addGroup(source, outlet)) {
								added = true;
								break;
							}
						}
						if (added)
							break;
					}
					if (added)
						break downstream;
				}
			}
			return new Result(acceptedCells, features, terraces, spills, predicted);
		}

		private boolean addGroup(PopulationHydrology.Position source, PopulationHydrology.Position outlet) {
			// Ids come from the seed and the count of groups already placed; the upper pool, lower
			// pool and spills get mix(groupId + 1..4).
			long groupId = mix(seed ^ 178038754L
					+ terraces.size() * 0x9e3779b97f4a7c15L);
			long upperId = mix(groupId + 1L);
			long lowerId = mix(groupId + 2L);
			var upper = grow(source, source.y(), source, outlet, upperId);
			if (upper == null)
				return false;
			// Overflow is traced with only the upper pool carved, to find where its water lands.
			var drainage = trace(source, outlet, new ArrayList<>(upper.cells().values()));
			if (drainage == null)
				return false;
			var contacts = new ArrayList<PopulationHydrology.Position>();
			for (var at : drainage.volume()) {
				// A contact is a solid block under the flow, at least 4 below the source, whose
				// floor's solid run goes at least 7 deeper. Example: with the source at y 100, a
				// contact lies at y 96 or lower.
				int level = at.y() - 1;
				if (level < MIN_Y || level > source.y() - 4
						|| !solid(at.x(), level, at.z()))
					continue;
				var ground = floor(at.x(), at.z(), level);
				if (ground != NO_FLOOR && ground.bottom() <= level - 7)
					contacts.add(new PopulationHydrology.Position(at.x(), level, at.z()));
			}
			// The highest contacts are tried first, at most 48 of them; the first that grows a
			// lower pool is used.
			contacts.sort(Comparator.comparingInt(PopulationHydrology.Position::y).reversed()
					.thenComparingInt(PopulationHydrology.Position::x)
					.thenComparingInt(PopulationHydrology.Position::z));
			Pool lower = null;
			PopulationHydrology.Position landing = null;
			int attempts = 0;
			for (var contact : contacts) {
				if (attempts++ >= 48)
					break;
				lower = grow(contact, contact.y(), null, null, lowerId);
				if (lower != null) {
					landing = contact;
					break;
				}
			}
			if (lower == null)
				return false;
			var groupCells = new ArrayList<>(upper.cells().values());
			groupCells.addAll(lower.cells().values());
			if (overlapping(groupCells))
				return false;
			// Flow is traced again with both pools carved, since the lower carving can change its
			// path; the flow must then enter the lower pool's water.
			var inlet = trace(source, outlet, groupCells);
			if (inlet == null || !reaches(inlet, lower))
				return false;
			// A lower pool that has its own opening replaces the closed one only if it doesn't
			// overlap, still receives the inflow, and its outflow falls at least 12 below its
			// source.
			var drained = terminalPool(landing, lowerId);
			Flow terminal = null;
			if (drained != null) {
				var replacement = new ArrayList<>(upper.cells().values());
				replacement.addAll(drained.cells().values());
				if (!overlapping(replacement)) {
					var in = trace(source, outlet, replacement);
					var out = trace(drained.source(), drained.outlet(), replacement);
					if (in != null && reaches(in, drained) && out != null
							&& out.bounds().minY() <= drained.source().y() - 12) {
						lower = drained;
						inlet = in;
						terminal = out;
						groupCells = replacement;
					}
				}
			}
			// Nothing is recorded until every check has passed, so a failed attempt leaves the
			// shared state unchanged.
			acceptedCells.addAll(groupCells);
			features.add(feature(upperId, upper, source));
			features.add(feature(lowerId, lower, landing));
			terraces.add(new PopulationHydrology.Terrace(groupId,
					List.of(upperId, lowerId)));
			spills.add(new PopulationHydrology.Spill(mix(groupId + 3L), upperId, lowerId,
					source, outlet, inlet.path(), inlet.bounds()));
			predicted.addAll(inlet.volume());
			if (terminal != null) {
				// -1 as the receiving id marks a spill that feeds no pool in this group.
				spills.add(new PopulationHydrology.Spill(mix(groupId + 4L), lowerId, -1L,
						lower.source(), lower.outlet(), terminal.path(), terminal.bounds()));
				predicted.addAll(terminal.volume());
			}
			return true;
		}

		private Pool terminalPool(PopulationHydrology.Position center, long id) {
			// Sources are taken from the disk dx² + dz² ≤ 144 at the landing height, nearest
			// first.
			var candidates = new ArrayList<PopulationHydrology.Position>();
			for (int dx = -12; dx <= 12; dx++) {
				for (int dz = -12; dz <= 12; dz++) {
					if (dx * dx + dz * dz <= 144)
						candidates.add(new PopulationHydrology.Position(center.x() + dx, center.y(),
								center.z() + dz));
				}
			}
			candidates.sort(Comparator.comparingDouble((PopulationHydrology.Position p) -> Math
					.hypot(p.x() - center.x(), p.z() - center.z()))
					.thenComparingInt(PopulationHydrology.Position::x)
					.thenComparingInt(PopulationHydrology.Position::z));
			int tried = 0;
			for (var source : candidates) {
				for (int[] d : CARDINALS) {
					var outlet = new PopulationHydrology.Position(source.x() + d[0], source.y(),
							source.z() + d[1]);
					if (!mouth(source, outlet))
						continue;
					// Only valid mouths count as tries; the 13th one returns null, so grow runs at
					// most 12 times.
					if (tried++ >= 12)
						return null;
					// The pool still grows from the landing point; grow returns null unless the
					// chosen source ends up inside the pool's connected footprint.
					var pool = grow(center, center.y(), source, outlet, id);
					if (pool != null)
						return pool;
				}
			}
			return null;
		}

		private Pool grow(PopulationHydrology.Position center, int level,
				PopulationHydrology.Position source, PopulationHydrology.Position outlet, long id) {
			// Grows a footprint in the style of Dijkstra from center, within 16 blocks. Each step
			// costs its length times 1..2.8, taken from noise, which makes the shore irregular.
			var queue = new PriorityQueue<Node>(Comparator.comparingDouble(Node::cost)
					.thenComparingInt(Node::x).thenComparingInt(Node::z));
			var costs = new HashMap<Long, Double>();
			Set<Long> wet = new HashSet<Long>();
			long origin = key(center.x(), center.z());
			queue.add(new Node(center.x(), center.z(), 0D));
			costs.put(origin, 0D);
			// Target size 100..179 columns. Columns that fail poolColumn are dropped when popped,
			// not when queued.
			int target = 100 + (int) (random(seed + level, center.x(), center.z()) * 80D);
			while (!queue.isEmpty() && wet.size() < target) {
				var node = queue.remove();
				long k = key(node.x(), node.z());
				// Entries that are stale (a cheaper cost was recorded later) or already wet are
				// skipped.
				if (wet.contains(k) || node.cost() > costs.getOrDefault(k, Double.POSITIVE_INFINITY)
						|| !poolColumn(node.x(), node.z(), level, source, outlet))
					continue;
				wet.add(k);
				for (int[] d : NEIGHBORS) {
					int x = node.x() + d[0];
					int z = node.z() + d[1];
					long next = key(x, z);
					if (Math.hypot(x - center.x(), z - center.z()) > 16D || wet.contains(next))
						continue;
					double cost = node.cost() + Math.hypot(d[0], d[1]) * (1D + noise(x, z, 11) * 1.8D);
					if (cost < costs.getOrDefault(next, Double.POSITIVE_INFINITY)) {
						costs.put(next, cost);
						queue.add(new Node(x, z, cost));
					}
				}
			}
			// Keeps only the part of the footprint that is four-way connected to the origin, since
			// diagonal steps can link columns that only touch at a corner. A footprint without the
			// origin becomes empty.
			wet = connected(wet, origin);
			if (wet.size() < 40 || source != null
					&& !wet.contains(key(source.x(), source.z())))
				return null;
			var cells = new HashMap<Long, PopulationHydrology.Cell>();
			for (long k : wet) {
				// The arithmetic shift recovers x, and the int cast of the low 32 bits recovers z.
				int x = (int) (k >> 32);
				int z = (int) k;
				boolean edge = false;
				for (int[] d : CARDINALS)
					edge |= !wet.contains(key(x + d[0], z + d[1]));
				// Shore columns (missing a cardinal neighbor) are 1 deep; inner ones are 2, or 3
				// where noise > 0.6. Example: level 80, depth 3 gives bed 77; a floor top of 81 is
				// a carve of 4, and the floor bottom must be ≤ 73.
				int depth = edge ? 1 : 2 + (noise(x, z, 9) > 0.6D ? 1 : 0);
				var floor = floor(x, z, level);
				int bed = level - depth;
				if (floor == NO_FLOOR || floor.top() - bed > MAX_CARVE
						|| floor.bottom() > bed - SEDIMENT - 1)
					return null;
				var material = noise(x + 101, z - 87, 19) > 0.42D ? PopulationHydrology.ShoreMaterial.CLAY
						: PopulationHydrology.ShoreMaterial.STONE;
				cells.put(k, new PopulationHydrology.Cell(x, z, level, bed, floor.top(),
						material, id, SEDIMENT));
			}
			// Every wet block must be walled in, except the single opening from source to outlet.
			for (var cell : cells.values()) {
				for (int[] d : CARDINALS) {
					int x = cell.x() + d[0];
					int z = cell.z() + d[1];
					var next = cells.get(key(x, z));
					// For each water height, the neighbor is either a cell whose bed is lower, or
					// a solid block. The exception is the one outlet block next to the source
					// column.
					for (int y = cell.bedY() + 1; y <= cell.waterY(); y++) {
						if ((next == null || y <= next.bedY())
								&& (source == null || cell.x() != source.x()
								|| cell.z() != source.z() || x != outlet.x()
								|| z != outlet.z() || y != outlet.y())
								&& !solid(x, y, z))
							return null;
					}
				}
			}
			return new Pool(Map.copyOf(cells), source, outlet);
		}

		private boolean poolColumn(int x, int z, int level,
				PopulationHydrology.Position source, PopulationHydrology.Position outlet) {
			if (!inside(x, z))
				return false;
			var floor = floor(x, z, level);
			// The column needs solid ground reaching level - 7 or lower and no reserved volume
			// between level - 8 and the floor top. Each cardinal neighbor at water level must be
			// solid, except the outlet direction.
			if (floor == NO_FLOOR || floor.bottom() > level - MAX_CARVE - 2
					|| !available(x, z, level - MAX_CARVE - 3, floor.top()))
				return false;
			for (int[] d : CARDINALS) {
				if (source != null && x == source.x() && z == source.z()
						&& x + d[0] == outlet.x() && z + d[1] == outlet.z())
					continue;
				if (!solid(x + d[0], level, z + d[1]))
					return false;
			}
			return true;
		}

		private Floor floor(int x, int z, int level) {
			// top is searched from level + 2 downward, and the four blocks above it must be air.
			// If no solid block appears below y 384, the column has no ceiling and is rejected.
			return floors.computeIfAbsent(new PopulationHydrology.Position(x, level, z), ignored -> {
				if (level < MIN_Y || level > MAX_Y)
					return NO_FLOOR;
				int top = -1;
				for (int y = level + 2; y >= level; y--) {
					if (solid(x, y, z)) {
						top = y;
						break;
					}
				}
				if (top < 0)
					return NO_FLOOR;
				for (int y = top + 1; y <= top + 4; y++) {
					if (solid(x, y, z))
						return NO_FLOOR;
				}
				int ceiling = top + 5;
				while (ceiling < 384 && !solid(x, ceiling, z))
					ceiling++;
				if (ceiling >= 384)
					return NO_FLOOR;
				int bottom = top;
				// bottom walks down through at most 16 blocks of contiguous solid.
				while (bottom > top - 16 && solid(x, bottom - 1, z))
					bottom--;
				return new Floor(top, bottom, ceiling);
			});
		}

		private boolean mouth(PopulationHydrology.Position source, PopulationHydrology.Position outlet) {
			// A mouth is a solid source block in the allowed range with air at the outlet and a
			// valid floor under the source.
			if (source.y() < MIN_Y || source.y() > MAX_Y
					|| !solid(source.x(), source.y(), source.z()))
				return false;
			if (solid(outlet.x(), outlet.y(), outlet.z()))
				return false;
			return floor(source.x(), source.z(), source.y()) != NO_FLOOR;
		}

		private boolean available(int x, int z, int low, int high) {
			// Each existing cell reserves its column from bed - sediment - 5 up to carveTop + 4;
			// the span [low, high] must miss them all. It must also stay outside every spring and
			// spill flow box, each widened by 6.
			for (var cell : surface.cellsAt(x, z)) {
				if (low <= cell.carveTop() + 4
						&& high >= cell.bedY() - cell.sedimentDepth() - 5)
					return false;
			}
			for (var cell : acceptedCells) {
				if (cell.x() == x && cell.z() == z && low <= cell.carveTop() + 4
						&& high >= cell.bedY() - cell.sedimentDepth() - 5)
					return false;
			}
			for (var spring : surface.springs()) {
				if (inBounds(x, low, high, z, spring.flowBounds(), 6))
					return false;
			}
			for (var spill : spills) {
				if (inBounds(x, low, high, z, spill.flowBounds(), 6))
					return false;
			}
			return true;
		}

		private boolean separated(PopulationHydrology.Position source) {
			for (var spill : spills) {
				// New spill sources must be at least 64 blocks away horizontally from earlier
				// ones.
				if (Math.hypot(source.x() - spill.source().x(), source.z() - spill.source().z()) < 64D)
					return false;
			}
			return available(source.x(), source.z(), source.y() - 8, source.y() + 4);
		}

		private static boolean overlapping(List<PopulationHydrology.Cell> cells) {
			var columns = new HashMap<Long, List<PopulationHydrology.Cell>>();
			for (var cell : cells) {
				for (var old : columns.computeIfAbsent(key(cell.x(), cell.z()), ignored -> new ArrayList<>())) {
					// Cells in the same column clash when their ranges [bed - sediment - 1,
					// carveTop] intersect.
					if (cell.bedY() - cell.sedimentDepth() - 1 <= old.carveTop()
							&& old.bedY() - old.sedimentDepth() - 1 <= cell.carveTop())
						return true;
				}
				columns.get(key(cell.x(), cell.z())).add(cell);
			}
			return false;
		}

		private Flow trace(PopulationHydrology.Position source, PopulationHydrology.Position outlet,
				List<PopulationHydrology.Cell> group) {
			var changes = new HashMap<Long, List<PopulationHydrology.Cell>>();
			// Water the group already holds; flow may not enter it except at the source.
			var retained = new HashSet<PopulationHydrology.Position>();
			for (var cell : group) {
				changes.computeIfAbsent(key(cell.x(), cell.z()), ignored -> new ArrayList<>()).add(cell);
				for (int y = cell.bedY() + 1; y <= cell.waterY(); y++)
					retained.add(new PopulationHydrology.Position(cell.x(), y, cell.z()));
			}
			var solidCache = new HashMap<PopulationHydrology.Position, Boolean>();
			// Openness is cached per position, since downhillChoices and slopeDistance test the
			// same blocks many times.
			var open = (Predicate<PopulationHydrology.Position>) position -> !solidCache
					.computeIfAbsent(position, p -> flowSolid(p, changes));
			var canEnter =
					(Predicate<PopulationHydrology.Position>) position -> !retained.contains(position)
							&& open.test(position);
			var hole = (Predicate<PopulationHydrology.Position>) position -> open.test(
					new PopulationHydrology.Position(position.x(), position.y() - 1, position.z()));
			var reach = new HashMap<PopulationHydrology.Position, Integer>();
			var parent = new HashMap<PopulationHydrology.Position, PopulationHydrology.Position>();
			var queue = new ArrayDeque<FlowNode>();
			// Spreads like a fluid: falling resets reach to 7, and sideways moves cost 1 and
			// follow only the directions nearest a drop.
			reach.put(source, 7);
			queue.addLast(new FlowNode(source, 7));
			var lowest = source;
			while (!queue.isEmpty()) {
				var node = queue.removeFirst();
				var at = node.at();
				// Entries are skipped when a higher reach was recorded for the position after they
				// were queued.
				if (node.reach() < reach.getOrDefault(at, -1))
					continue;
				if (at.y() < lowest.y())
					lowest = at;
				// Gives up when the spread passes 16000 positions or leaves a 64-block box around
				// the source.
				if (reach.size() > 16_000 || Math.abs(at.x() - source.x()) > 64
						|| Math.abs(at.z() - source.z()) > 64)
					return null;
				// Positions inside retained water don't spread further, and spreading stops at y 0
				// and below.
				if (retained.contains(at) && !at.equals(source) || at.y() <= 0)
					continue;
				var below = new PopulationHydrology.Position(at.x(), at.y() - 1, at.z());
				if (open.test(below))
					enqueue(below, 7, at, reach, parent, queue);
				else if (node.reach() <= 0) {
					continue;
				} else {
					for (var next : downhillChoices(at, canEnter, hole))
						enqueue(next, node.reach() - 1, at, reach, parent, queue);
				}
			}
			// A trace counts only if the flow passes through the outlet.
			if (!reach.containsKey(outlet))
				return null;
			int minX = source.x();
			int maxX = minX;
			int minY = source.y();
			int maxY = minY;
			int minZ = source.z();
			int maxZ = minZ;
			for (var at : reach.keySet()) {
				minX = Math.min(minX, at.x());
				maxX = Math.max(maxX, at.x());
				minY = Math.min(minY, at.y());
				maxY = Math.max(maxY, at.y());
				minZ = Math.min(minZ, at.z());
				maxZ = Math.max(maxZ, at.z());
			}
			var path = new ArrayList<PopulationHydrology.Position>();
			// The path runs from the source to the lowest position reached, following the
			// first-arrival parents.
			for (var at = lowest; at != null; at = parent.get(at))
				path.add(at);
			Collections.reverse(path);
			return new Flow(Set.copyOf(reach.keySet()), List.copyOf(path),
					new PopulationHydrology.FlowBounds(minX, minY, minZ, maxX, maxY, maxZ));
		}

		private boolean flowSolid(PopulationHydrology.Position at,
				Map<Long, List<PopulationHydrology.Cell>> changes) {
			// A block carved by a group cell or a surface cell counts as open, even when the
			// sampler reads it as solid.
			for (var cell : changes.getOrDefault(key(at.x(), at.z()), List.of())) {
				if (at.y() > cell.bedY() && at.y() <= cell.carveTop())
					return false;
			}
			var surfaceCell = surface.cellAt(at.x(), at.y(), at.z());
			if (surfaceCell != null && at.y() > surfaceCell.bedY()
					&& at.y() <= surfaceCell.carveTop())
				return false;
			return solid(at.x(), at.y(), at.z());
		}

		private static boolean reaches(Flow flow, Pool pool) {
			// True when any flow position lies within a pool column's water, bedY < y ≤ waterY.
			return flow.volume().stream().anyMatch(at -> {
				var cell = pool.cells().get(key(at.x(), at.z()));
				return cell != null && at.y() > cell.bedY() && at.y() <= cell.waterY();
			});
		}

		private static PopulationHydrology.Feature feature(long id, Pool pool,
				PopulationHydrology.Position center) {
			// Bounding box of the pool's columns, recorded with its center point and cell count.
			int minX = Integer.MAX_VALUE;
			int minZ = minX;
			int maxX = Integer.MIN_VALUE;
			int maxZ = maxX;
			for (var cell : pool.cells().values()) {
				minX = Math.min(minX, cell.x());
				maxX = Math.max(maxX, cell.x());
				minZ = Math.min(minZ, cell.z());
				maxZ = Math.max(maxZ, cell.z());
			}
			return new PopulationHydrology.Feature(id, PopulationHydrology.Kind.TERRACE,
					center.y(), List.of(new PopulationHydrology.Point(center.x(), center.z())),
					pool.cells().size(), new PopulationHydrology.Bounds(minX, minZ, maxX, maxZ));
		}

		private boolean solid(int x, int y, int z) {
			// Density above zero counts as solid.
			return sampler.sample(x, y, z) > 0F;
		}

		/**
		 * Value noise: seeded values sit on the corners of a grid with spacing `scale`, and
		 * smoothstep interpolation blends them, giving results in [0, 1). Example: scale 11 and x
		 * 5 fall in cell 0 with tx = smooth(5/11).
		 */
		private double noise(int x, int z, int scale) {
			int gx = Math.floorDiv(x, scale);
			int gz = Math.floorDiv(z, scale);
			double tx = smooth(Math.floorMod(x, scale) / (double) scale);
			double tz = smooth(Math.floorMod(z, scale) / (double) scale);
			double a = random(seed, gx, gz) * (1D - tx) + random(seed, gx + 1, gz) * tx;
			double b = random(seed, gx, gz + 1) * (1D - tx) + random(seed, gx + 1, gz + 1) * tx;
			return a * (1D - tz) + b * tz;
		}
	}

	/**
	 * Keeps every enterable cardinal neighbor that ties for the shortest distance to a drop. A
	 * neighbor with a hole below costs 0. If none finds a drop within reach, all have cost 1000
	 * and all are kept.
	 */
	static List<PopulationHydrology.Position> downhillChoices(
			PopulationHydrology.Position at, Predicate<PopulationHydrology.Position> canEnter,
			Predicate<PopulationHydrology.Position> hole) {
		var selected = new ArrayList<PopulationHydrology.Position>();
		int best = 1000;
		for (int[] d : CARDINALS) {
			var next = new PopulationHydrology.Position(at.x() + d[0], at.y(), at.z() + d[1]);
			if (!canEnter.test(next))
				continue;
			int cost = hole.test(next) ? 0 : slopeDistance(next, 1, -d[0], -d[1], canEnter, hole);
			if (cost < best)
				selected.clear();
			if (cost <= best) {
				selected.add(next);
				best = cost;
			}
		}
		return selected;
	}

	/**
	 * Searches depth-first up to 4 steps without stepping back, returning the current distance at
	 * the first drop found among the neighbors; 1000 means no drop was found.
	 */
	private static int slopeDistance(PopulationHydrology.Position at, int distance,
			int backX, int backZ, Predicate<PopulationHydrology.Position> canEnter,
			Predicate<PopulationHydrology.Position> hole) {
		int best = 1000;
		for (int[] d : CARDINALS) {
			if (d[0] == backX && d[1] == backZ)
				continue;
			var next = new PopulationHydrology.Position(at.x() + d[0], at.y(), at.z() + d[1]);
			if (!canEnter.test(next))
				continue;
			if (hole.test(next))
				return distance;
			if (distance < 4)
				best = Math.min(best, slopeDistance(next, distance + 1, -d[0], -d[1], canEnter, hole));
		}
		return best;
	}

	private static void enqueue(PopulationHydrology.Position next, int amount,
			PopulationHydrology.Position from, Map<PopulationHydrology.Position, Integer> reach,
			Map<PopulationHydrology.Position, PopulationHydrology.Position> parent,
			ArrayDeque<FlowNode> queue) {
		// reach only ever rises. The parent is set only on first discovery, so paths follow first
		// arrival.
		if (amount <= reach.getOrDefault(next, -1))
			return;
		if (!reach.containsKey(next))
			parent.put(next, from);
		reach.put(next, amount);
		queue.addLast(new FlowNode(next, amount));
	}

	private static Set<Long> connected(Set<Long> footprint, long origin) {
		// Breadth-first flood over four-way neighbors; an origin outside the footprint yields an
		// empty set.
		if (!footprint.contains(origin))
			return Set.of();
		var seen = new HashSet<Long>();
		var queue = new ArrayDeque<Long>();
		seen.add(origin);
		queue.add(origin);
		while (!queue.isEmpty()) {
			long at = queue.removeFirst();
			int x = (int) (at >> 32);
			int z = (int) at;
			for (int[] d : CARDINALS) {
				long next = key(x + d[0], z + d[1]);
				if (footprint.contains(next) && seen.add(next))
					queue.addLast(next);
			}
		}
		return seen;
	}

	private static boolean inBounds(int x, int low, int high, int z,
			PopulationHydrology.FlowBounds b, int margin) {
		// Tests against the box widened by margin, with [low, high] checked for overlap against
		// the vertical range.
		return x >= b.minX() - margin && x <= b.maxX() + margin && z >= b.minZ() - margin
				&& z <= b.maxZ() + margin && low <= b.maxY() + margin
				&& high >= b.minY() - margin;
	}

	private static boolean inside(int x, int z) {
		// Long arithmetic keeps the squares from overflowing int.
		return (long) x * x + (long) z * z < (long) RADIUS * RADIUS;
	}

	// Packs x into the high and z into the low 32 bits.
	private static long key(int x, int z) {
		return (long) x << 32 | z & 0xffffffffL;
	}

	private static double smooth(double t) {
		// Smoothstep 3t² - 2t³: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
		return t * t * (3D - 2D * t);
	}

	// Deterministic value in [0, 1) from the top 53 bits of the mixed hash.
	private static double random(long seed, int x, int z) {
		return (mix(seed ^ key(x, z)) >>> 11) * 0x1.0p-53;
	}

	private static long mix(long value) {
		// Xor-shifts and multiplies so that nearby inputs give unrelated 64-bit outputs.
		value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
		value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
		return value ^ value >>> 31;
	}
}
