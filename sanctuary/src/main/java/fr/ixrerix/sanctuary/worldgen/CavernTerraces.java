/*
 * Searches a disc of radius 216 around the origin for solid cave ledges with open space beside
 * them, and turns up to two of them into terrace groups. Each group has an upper pool whose rim
 * has one gap (the lip) that spills into the open, and a lower pool grown where that spill lands.
 * Search holds the seed, the sampler, the surface plan and the result lists it fills as it goes.
 * build ranks candidate lips, and addGroup grows pools with grow, simulates the spill with trace,
 * and only then commits. Checks in available and separated read the cells and spills already
 * accepted, so each accepted group limits where later ones can go.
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

/// Closed cavern pools connected by spillways.
public final class CavernTerraces {
	/**
	 * Inclusive vertical band for floors, lips and pools; floor returns NO_FLOOR outside it.
	 */
	public static final int MIN_Y = 56;
	public static final int MAX_Y = 208;
	/**
	 * Cap on the number of terrace groups build accepts.
	 */
	public static final int MAX_GROUPS = 2;
	public static final int MAX_DEPTH = 3;
	/**
	 * Most blocks a pool bed may sit below the floor top it is carved from; grow rejects the whole
	 * pool if any column exceeds it.
	 */
	public static final int MAX_CARVE = 5;
	/**
	 * Horizontal radius of the search disc; inside treats it as a strict bound.
	 */
	private static final int RADIUS = 216;
	/**
	 * Solid blocks required under each bed, also stored on every cell as its sediment depth.
	 */
	private static final int SEDIMENT = 3;
	private static final int[][] CARDINALS = {{1,0},{-1,0},{0,1},{0,-1}};
	/**
	 * Eight-way steps used only by grow's footprint expansion; the rest of the code works with
	 * four cardinal steps.
	 */
	private static final int[][] NEIGHBORS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

	public record Result(List<PopulationHydrology.Cell> cells, List<PopulationHydrology.Feature> features,
			List<PopulationHydrology.Terrace> terraces, List<PopulationHydrology.Spill> spills,
			Set<PopulationHydrology.Position> predictedFlow) {
		/**
		 * Copies every collection, so a Result cannot be changed through the lists the search
		 * keeps filling.
		 */
		public Result {
			cells = List.copyOf(cells);
			features = List.copyOf(features);
			terraces = List.copyOf(terraces);
			spills = List.copyOf(spills);
			predictedFlow = Set.copyOf(predictedFlow);
		}
		public static final Result EMPTY = new Result(List.of(), List.of(), List.of(), List.of(), Set.of());
	}

	public static Result create(long seed, PopulationHydrology.Sampler sampler, PopulationHydrology.Plan surface) {
		// Each call builds a fresh Search, so the floor cache and result lists last only for this
		// call.
		return new Search(seed, sampler, surface).build();
	}

	private CavernTerraces() {}

	/**
	 * A solid ledge at (x, y, z) with open space four blocks away along (dx, dz); score is a
	 * seeded random rank.
	 */
	private record Candidate(int x, int y, int z, int dx, int dz, double score) {}
	/**
	 * top is the highest solid block within two above the probed level; bottom is the end of the
	 * solid run under it, at most 16 down; ceiling is the first solid block above the air gap.
	 */
	private record Floor(int top, int bottom, int ceiling) {}
	private record Node(int x, int z, double cost) {}
	/**
	 * reach is the sideways spread left: 7 after a fall, one less per sideways step.
	 */
	private record FlowNode(PopulationHydrology.Position at, int reach) {}
	private record Flow(Set<PopulationHydrology.Position> volume, List<PopulationHydrology.Position> path, PopulationHydrology.FlowBounds bounds) {}
	/**
	 * cells are keyed by key(x, z); source and outlet are null for a closed pool.
	 */
	private record Pool(Map<Long, PopulationHydrology.Cell> cells, PopulationHydrology.Position source, PopulationHydrology.Position outlet) {}
	/**
	 * Sentinel compared by identity throughout.
	 */
	private static final Floor NO_FLOOR = new Floor(-1, -1, -1);

	private static final class Search {
		private final long seed;
		private final PopulationHydrology.Sampler sampler;
		private final PopulationHydrology.Plan surface;
		/**
		 * Cache of floor results; the key's y holds the probed level, not a block height.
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
			List<Candidate> candidates = new ArrayList<>();
			// Samples an 8-block grid that keeps 8 blocks off the rim; with RADIUS 216, x and z
			// run from -208 to 208, and inside drops the corners.
			for (int x = -(RADIUS - 8); x <= RADIUS - 8; x += 8) for (int z = -(RADIUS - 8); z <= RADIUS - 8; z += 8) {
				if (!inside(x, z)) continue;
				for (int y = 64; y <= MAX_Y; y += 8) {
					// A probe qualifies when y is solid and y + 8 is open, so the solid run ends
					// somewhere between y and y + 7.
					if (!solid(x, y, z) || solid(x, y + 8, z)) continue;
					int level = y;
					// Use the highest solid block above y within this step.
					for (int exact = y + 7; exact > y; exact--) if (solid(x, exact, z)) { level = exact; break; }
					if (level > MAX_Y || floor(x, z, level) == NO_FLOOR) continue;
					// One candidate per cardinal direction whose block four steps out at the ledge
					// level is open. The score mixes the level into the seed, so one column ranks
					// differently at different heights.
					for (int[] d : CARDINALS) if (!solid(x + 4 * d[0], level, z + 4 * d[1]))
						candidates.add(new Candidate(x, level, z, d[0], d[1], random(seed + level, x + d[0], z + d[1])));
				}
			}
			// Highest score first; coordinate ties make the order fully deterministic.
			candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
				.thenComparingInt(Candidate::x).thenComparingInt(Candidate::z).thenComparingInt(Candidate::y)
				.thenComparingInt(Candidate::dx).thenComparingInt(Candidate::dz));

			int attempts = 0;
			for (Candidate candidate : candidates) {
				// At most 160 candidates are tried, counted whether or not they succeed, and the
				// loop stops once MAX_GROUPS groups exist.
				if (terraces.size() >= MAX_GROUPS || attempts++ >= 160) break;
				boolean added = false;
				// Each candidate tries 3 sideways offsets, 4 steps toward the open side and 5
				// heights, which is 60 lips. The first lip that passes all three checks ends the
				// candidate.
				for (int tangent : new int[] {0, -2, 2}) {
					for (int along = 0; along < 4; along++) {
						// (-dz, dx) is perpendicular to (dx, dz); for example, facing (1, 0) with
						// tangent 2 gives x + along and z + 2.
						int x = candidate.x() + candidate.dx() * along - candidate.dz() * tangent;
						int z = candidate.z() + candidate.dz() * along + candidate.dx() * tangent;
						for (int dy : new int[] {0, -1, 1, -2, 2}) {
							PopulationHydrology.Position source = new PopulationHydrology.Position(x, candidate.y() + dy, z);
							// The outlet is the block one step past the source, in the facing
							// direction, at the same height.
							PopulationHydrology.Position outlet = new PopulationHydrology.Position(x + candidate.dx(), source.y(), z + candidate.dz());
							if (!mouth(source, outlet) || !separated(source) || !addGroup(source, outlet)) continue;
							added = true;
							break;
						}
						if (added) break;
					}
					if (added) break;
				}
			}
			return new Result(acceptedCells, features, terraces, spills, predicted);
		}

		/**
		 * Builds one group in stages and returns false at the first failed stage. Shared lists are
		 * appended only after every check passes, so a failure leaves no trace.
		 */
		private boolean addGroup(PopulationHydrology.Position source, PopulationHydrology.Position outlet) {
			// + binds tighter than ^, so the seed is XORed with the first constant plus the
			// terrace count times the second, then mixed. The two pools and the two spills use
			// mix(groupId + 1) through mix(groupId + 4).
			long groupId = mix(seed ^ 0x0A9C_A7E2L + terraces.size() * 0x9E37_79B9_7F4A_7C15L);
			long upperId = mix(groupId + 1), lowerId = mix(groupId + 2);
			// The upper pool's surface is the lip height, and grow keeps it only if its footprint
			// includes the lip column.
			Pool upper = grow(source, source.y(), source, outlet, upperId);
			if (upper == null) return false;
			// This first trace uses only the upper pool, to learn where spilled water goes before
			// any lower pool exists.
			Flow drainage = trace(source, outlet, new ArrayList<>(upper.cells().values()));
			if (drainage == null) return false;

			List<PopulationHydrology.Position> contacts = new ArrayList<>();
			for (PopulationHydrology.Position at : drainage.volume()) {
				int level = at.y() - 1;
				// A landing spot is a reached block with solid ground below it. That ground must
				// be at least 4 below the lip and at or above MIN_Y, and have a floor whose solid
				// run reaches SEDIMENT + 4 = 7 blocks under it.
				if (level < MIN_Y || level > source.y() - 4 || !solid(at.x(), level, at.z())) continue;
				Floor ground = floor(at.x(), at.z(), level);
				if (ground != NO_FLOOR && ground.bottom() <= level - SEDIMENT - 4)
					contacts.add(new PopulationHydrology.Position(at.x(), level, at.z()));
			}
			// Highest landing spots first, so the drop between pools stays as short as possible.
			contacts.sort(Comparator.comparingInt(PopulationHydrology.Position::y).reversed()
				.thenComparingInt(PopulationHydrology.Position::x).thenComparingInt(PopulationHydrology.Position::z));
			Pool lower = null;
			PopulationHydrology.Position landing = null;
			int attempts = 0;
			for (PopulationHydrology.Position contact : contacts) {
				if (attempts++ >= 48) break;
				// The lower pool is grown closed, with no lip, centred on the contact and with its
				// surface at the contact's height; at most 48 contacts are tried.
				lower = grow(contact, contact.y(), null, null, lowerId);
				if (lower != null) { landing = contact; break; }
			}
			if (lower == null) return false;
			List<PopulationHydrology.Cell> groupCells = new ArrayList<>(upper.cells().values());
			groupCells.addAll(lower.cells().values());
			if (overlapping(groupCells)) return false;

			// Retraces with both pools in place, because lower-pool carving opens blocks and its
			// water becomes retained. The spill must end in the lower pool's water.
			Flow inlet = trace(source, outlet, groupCells);
			if (inlet == null || !reaches(inlet, lower)) return false;
			// Prefer a lower pool that drains through its own lip; otherwise keep the closed lower pool.
			Pool drained = terminalPool(landing, lowerId);
			Flow terminal = null;
			// The drained variant replaces the closed pool only if it does not overlap the upper
			// pool, both traces succeed, the spill still lands in it, and its outflow drops at
			// least 12 blocks below its lip.
			if (drained != null) {
				List<PopulationHydrology.Cell> replacement = new ArrayList<>(upper.cells().values());
				replacement.addAll(drained.cells().values());
				if (!overlapping(replacement)) {
					Flow in = trace(source, outlet, replacement);
					Flow out = trace(drained.source(), drained.outlet(), replacement);
					if (in != null && reaches(in, drained) && out != null
						&& out.bounds().minY() <= drained.source().y() - 12) {
						lower = drained; inlet = in; terminal = out; groupCells = replacement;
					}
				}
			}

			acceptedCells.addAll(groupCells);
			features.add(feature(upperId, upper, source));
			features.add(feature(lowerId, lower, landing));
			terraces.add(new PopulationHydrology.Terrace(groupId, List.of(upperId, lowerId)));
			// The second spill, if any, uses -1 as its target id because it leaves the group.
			spills.add(new PopulationHydrology.Spill(mix(groupId + 3), upperId, lowerId,
				source, outlet, inlet.path(), inlet.bounds()));
			predicted.addAll(inlet.volume());
			if (terminal != null) {
				spills.add(new PopulationHydrology.Spill(mix(groupId + 4), lowerId, -1, lower.source(), lower.outlet(),
					terminal.path(), terminal.bounds()));
				predicted.addAll(terminal.volume());
			}
			return true;
		}

		/**
		 * Looks for a lip within 12 blocks of the landing, nearest first with x then z ties, and
		 * regrows the pool around the same centre with that lip. Only lips that pass mouth count
		 * as tries, and at most 12 grow attempts are made.
		 */
		private Pool terminalPool(PopulationHydrology.Position center, long id) {
			List<PopulationHydrology.Position> candidates = new ArrayList<>();
			// dx² + dz² ≤ 144 keeps a disc of radius 12.
			for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++)
				if (dx * dx + dz * dz <= 144) candidates.add(new PopulationHydrology.Position(center.x() + dx, center.y(), center.z() + dz));
			candidates.sort(Comparator.comparingDouble(
				(PopulationHydrology.Position at) -> Math.hypot(at.x() - center.x(), at.z() - center.z()))
				.thenComparingInt(PopulationHydrology.Position::x).thenComparingInt(PopulationHydrology.Position::z));
			int tried = 0;
			for (PopulationHydrology.Position source : candidates) for (int[] d : CARDINALS) {
				PopulationHydrology.Position outlet = new PopulationHydrology.Position(source.x() + d[0], source.y(), source.z() + d[1]);
				if (!mouth(source, outlet) || tried++ >= 12) continue;
				Pool pool = grow(center, center.y(), source, outlet, id);
				if (pool != null) return pool;
				if (tried >= 12) return null;
			}
			return null;
		}

		/**
		 * Expands a footprint from the centre column with Dijkstra-style costs, so cheap,
		 * low-noise directions fill first and the outline is irregular. Columns that fail
		 * poolColumn are skipped and never expanded, so they act as walls.
		 */
		private Pool grow(PopulationHydrology.Position center, int level, PopulationHydrology.Position source,
				PopulationHydrology.Position outlet, long id) {
			PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingDouble(Node::cost)
				.thenComparingInt(Node::x).thenComparingInt(Node::z));
			Map<Long, Double> costs = new HashMap<>();
			Set<Long> wet = new HashSet<>();
			long origin = key(center.x(), center.z());
			queue.add(new Node(center.x(), center.z(), 0));
			costs.put(origin, 0.0);
			// random is in [0, 1), so the target is 100 to 179 columns.
			int target = 100 + (int) (80 * random(seed + level, center.x(), center.z()));
			while (!queue.isEmpty() && wet.size() < target) {
				Node node = queue.remove();
				long k = key(node.x(), node.z());
				// Skips stale queue entries, where a cheaper cost was recorded later, and columns
				// already wet.
				if (wet.contains(k) || node.cost() > costs.getOrDefault(k, Double.POSITIVE_INFINITY)
					|| !poolColumn(node.x(), node.z(), level, source, outlet)) continue;
				wet.add(k);
				for (int[] d : NEIGHBORS) {
					int x = node.x() + d[0], z = node.z() + d[1];
					long next = key(x, z);
					// Columns more than 16 from the centre are never queued.
					if (Math.hypot(x - center.x(), z - center.z()) > 16 || wet.contains(next)) continue;
					// A step costs 1, or about 1.414 diagonally, times a factor from 1 to 2.8 set
					// by noise at scale 11; for example, noise 0.5 makes a straight step cost 1.9.
					double cost = node.cost() + Math.hypot(d[0], d[1]) * (1 + 1.8 * noise(x, z, 11));
					if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
					costs.put(next, cost);
					queue.add(new Node(x, z, cost));
				}
			}
			// Keep only the part connected to the center; it must contain the source column.
			wet = connected(wet, origin);
			// If the centre itself failed poolColumn, connected returns an empty set and this
			// check rejects the pool. A pool needs at least 40 columns.
			if (wet.size() < 40 || source != null && !wet.contains(key(source.x(), source.z()))) return null;
			Map<Long, PopulationHydrology.Cell> cells = new HashMap<>();
			for (long k : wet) {
				int x = (int) (k >> 32), z = (int) k;
				boolean edge = false;
				for (int[] d : CARDINALS) edge |= !wet.contains(key(x + d[0], z + d[1]));
				// Edge columns, those missing a cardinal wet neighbour, are one block deep;
				// interior columns are two, or three where noise at scale 9 exceeds 0.6.
				int depth = edge ? 1 : 2 + (noise(x, z, 9) > 0.6 ? 1 : 0);
				Floor floor = floor(x, z, level);
				int bed = level - depth;
				// One bad column rejects the whole pool. The bed may be at most MAX_CARVE below
				// the floor top and needs SEDIMENT + 1 solid blocks under it: with level 100 and
				// depth 2 the bed is 98, so bottom must be 94 or lower.
				if (floor == NO_FLOOR || floor.top() - bed > MAX_CARVE || floor.bottom() > bed - SEDIMENT - 1) return null;
				PopulationHydrology.ShoreMaterial material = noise(x + 101, z - 87, 19) > 0.42
					? PopulationHydrology.ShoreMaterial.CLAY : PopulationHydrology.ShoreMaterial.STONE;
				cells.put(k, new PopulationHydrology.Cell(x, z, level, bed, floor.top(), material, id, SEDIMENT));
			}
			// Leak check: every block beside a cell's water, from bed + 1 up to waterY, must be
			// solid unless the neighbouring cell's bed lies below that height. The only gap
			// allowed is the outlet block beside the source column.
			for (PopulationHydrology.Cell cell : cells.values()) for (int[] d : CARDINALS) {
				int x = cell.x() + d[0], z = cell.z() + d[1];
				PopulationHydrology.Cell next = cells.get(key(x, z));
				for (int y = cell.bedY() + 1; y <= cell.waterY(); y++)
					if ((next == null || y <= next.bedY())
						&& (source == null || cell.x() != source.x() || cell.z() != source.z()
							|| x != outlet.x() || z != outlet.z() || y != outlet.y())
						&& !solid(x, y, z)) return null;
			}
			return new Pool(Map.copyOf(cells), source, outlet);
		}

		/**
		 * Column test used while growing. It needs the column inside the disc, a floor with at
		 * least 7 solid blocks under the level, and nothing planned from level - 8 up to the floor
		 * top. It also needs solid rock at the level on all four sides, except the outlet side of
		 * the source column.
		 */
		private boolean poolColumn(int x, int z, int level, PopulationHydrology.Position source,
				PopulationHydrology.Position outlet) {
			if (!inside(x, z)) return false;
			Floor floor = floor(x, z, level);
			if (floor == NO_FLOOR || floor.bottom() > level - SEDIMENT - 4
				|| !available(x, z, level - MAX_CARVE - 3, floor.top())) return false;
			for (int[] d : CARDINALS) if ((source == null || x != source.x() || z != source.z()
				|| x + d[0] != outlet.x() || z + d[1] != outlet.z()) && !solid(x + d[0], level, z + d[1])) return false;
			return true;
		}

		private Floor floor(int x, int z, int level) {
			// Computed once per (x, level, z) and cached, NO_FLOOR included; the lambda calls only
			// the sampler.
			return floors.computeIfAbsent(new PopulationHydrology.Position(x, level, z), ignored -> {
			if (level < MIN_Y || level > MAX_Y) return NO_FLOOR;
			int top = -1;
			// top is the highest solid block from level + 2 down to level; for example, solid at
			// level and level + 1 gives top = level + 1.
			for (int y = level + 2; y >= level; y--)
				if (solid(x, y, z)) { top = y; break; }
			if (top < 0) return NO_FLOOR;
			// Needs four open blocks above the top.
			for (int y = top + 1; y <= top + 4; y++) if (solid(x, y, z)) return NO_FLOOR;
			int ceiling = top + 5;
			// A column without a solid roof below y 384 is not accepted as an air pocket.
			while (ceiling < 384 && !solid(x, ceiling, z)) ceiling++;
			if (ceiling >= 384) return NO_FLOOR;
			int bottom = top;
			while (bottom > top - 16 && solid(x, bottom - 1, z)) bottom--;
			return new Floor(top, bottom, ceiling);
			});
		}

		private boolean mouth(PopulationHydrology.Position source, PopulationHydrology.Position outlet) {
			// A lip is a solid block inside the Y band that has a floor and an open outlet block
			// beside it at the same height.
			if (source.y() < MIN_Y || source.y() > MAX_Y || !solid(source.x(), source.y(), source.z())) return false;
			// The outlet beside the lip must be open.
			if (solid(outlet.x(), outlet.y(), outlet.z())) return false;
			return floor(source.x(), source.z(), source.y()) != NO_FLOOR;
		}

		/**
		 * False when the span from low to high comes near anything already planned in this column.
		 * That means a surface or accepted cell whose span, widened by 4 above and by its sediment
		 * plus 5 below, overlaps it. It also means a surface spring or recorded spill whose flow
		 * box, grown by 6 on every side, holds the column and overlaps the span.
		 */
		private boolean available(int x, int z, int low, int high) {
			for (PopulationHydrology.Cell cell : surface.cellsAt(x, z))
				if (low <= cell.carveTop() + 4 && high >= cell.bedY() - cell.sedimentDepth() - 5) return false;
			for (PopulationHydrology.Cell cell : acceptedCells) if (cell.x() == x && cell.z() == z
				&& low <= cell.carveTop() + 4 && high >= cell.bedY() - cell.sedimentDepth() - 5) return false;
			for (PopulationHydrology.Spring spring : surface.springs())
				if (inBounds(x, low, high, z, spring.flowBounds(), 6)) return false;
			for (PopulationHydrology.Spill spill : spills) if (inBounds(x, low, high, z, spill.flowBounds(), 6)) return false;
			return true;
		}

		private boolean separated(PopulationHydrology.Position source) {
			// A lip must be at least 64 blocks horizontally from every recorded spill's source and
			// have free space from 8 below to 4 above it.
			for (PopulationHydrology.Spill spill : spills)
				if (Math.hypot(source.x() - spill.source().x(), source.z() - spill.source().z()) < 64) return false;
			return available(source.x(), source.z(), source.y() - MAX_CARVE - 3, source.y() + 4);
		}

		/**
		 * Two cells in one column clash when their spans, from bed - sediment - 1 up to the carve
		 * top, intersect; cells in different columns never clash.
		 */
		private static boolean overlapping(List<PopulationHydrology.Cell> cells) {
			Map<Long, List<PopulationHydrology.Cell>> columns = new HashMap<>();
			for (PopulationHydrology.Cell cell : cells) {
				List<PopulationHydrology.Cell> existing = columns.computeIfAbsent(
					key(cell.x(), cell.z()), ignored -> new ArrayList<>());
				for (PopulationHydrology.Cell old : existing)
					if (cell.bedY() - cell.sedimentDepth() - 1 <= old.carveTop()
						&& old.bedY() - old.sedimentDepth() - 1 <= cell.carveTop()) return true;
				existing.add(cell);
			}
			return false;
		}

		/**
		 * Blocks that a group or surface cell carves, above its bed up to its carve top, count as
		 * open whatever the sampler says; everything else goes to the sampler.
		 */
		private boolean flowSolid(PopulationHydrology.Position at, Map<Long, List<PopulationHydrology.Cell>> changes) {
			for (PopulationHydrology.Cell cell : changes.getOrDefault(key(at.x(), at.z()), List.of()))
				if (at.y() > cell.bedY() && at.y() <= cell.carveTop()) return false;
			PopulationHydrology.Cell surfaceCell = surface.cellAt(at.x(), at.y(), at.z());
			if (surfaceCell != null && at.y() > surfaceCell.bedY() && at.y() <= surfaceCell.carveTop()) return false;
			return solid(at.x(), at.y(), at.z());
		}

		/**
		 * Simulates spilled water as a breadth-first spread with a reach budget: a fall resets
		 * reach to 7, and each sideways step costs one and goes only toward the nearest drop.
		 * Returns null if the spread passes 16,000 positions, strays more than 64 blocks from the
		 * source, or never reaches the outlet.
		 */
		private Flow trace(PopulationHydrology.Position source, PopulationHydrology.Position outlet,
				List<PopulationHydrology.Cell> group) {
			Map<Long, List<PopulationHydrology.Cell>> changes = new HashMap<>();
			Set<PopulationHydrology.Position> retained = new HashSet<>();
			for (PopulationHydrology.Cell cell : group) {
				changes.computeIfAbsent(key(cell.x(), cell.z()), ignored -> new ArrayList<>()).add(cell);
				// Water held by the pools cannot be entered by the flow.
				for (int y = cell.bedY() + 1; y <= cell.waterY(); y++) retained.add(new PopulationHydrology.Position(cell.x(), y, cell.z()));
			}
			Map<PopulationHydrology.Position, Boolean> solidCache = new HashMap<>();
			// open caches flowSolid per position; canEnter also excludes retained water; hole
			// tests the block underneath.
			java.util.function.Predicate<PopulationHydrology.Position> open = point ->
				!solidCache.computeIfAbsent(point, p -> flowSolid(p, changes));
			java.util.function.Predicate<PopulationHydrology.Position> canEnter = point ->
				!retained.contains(point) && open.test(point);
			java.util.function.Predicate<PopulationHydrology.Position> hole = point ->
				open.test(new PopulationHydrology.Position(point.x(), point.y() - 1, point.z()));
			Map<PopulationHydrology.Position, Integer> reach = new HashMap<>();
			Map<PopulationHydrology.Position, PopulationHydrology.Position> parent = new HashMap<>();
			ArrayDeque<FlowNode> queue = new ArrayDeque<>();
			reach.put(source, 7);
			queue.addLast(new FlowNode(source, 7));
			PopulationHydrology.Position lowest = source;
			while (!queue.isEmpty()) {
				FlowNode node = queue.removeFirst();
				PopulationHydrology.Position at = node.at();
				// Skips entries that a later, larger reach has already superseded.
				if (node.reach() < reach.getOrDefault(at, -1)) continue;
				// Only a strictly lower y replaces lowest, so ties keep the position seen first.
				if (at.y() < lowest.y()) lowest = at;
				if (reach.size() > 16_000 || Math.abs(at.x() - source.x()) > 64 || Math.abs(at.z() - source.z()) > 64)
					return null;
				// Retained water other than the source does not spread further.
				if (retained.contains(at) && !at.equals(source) || at.y() <= 0) continue;
				PopulationHydrology.Position below = new PopulationHydrology.Position(at.x(), at.y() - 1, at.z());
				// Falling uses open rather than canEnter, so water may drop into retained pool
				// water. That is how reaches detects a landing, and the fallen-into block then
				// stops spreading.
				if (open.test(below)) {
					enqueue(below, 7, at, reach, parent, queue);
					continue;
				}
				// With no reach left, water can still fall but no longer spreads sideways.
				if (node.reach() <= 0) continue;
				for (PopulationHydrology.Position next : downhillChoices(at, canEnter, hole))
					enqueue(next, node.reach() - 1, at, reach, parent, queue);
			}
			if (!reach.containsKey(outlet)) return null;
			// The box starts at the source and grows to cover every reached position.
			int minX = source.x(), maxX = source.x(), minY = source.y(), maxY = source.y(), minZ = source.z(), maxZ = source.z();
			for (PopulationHydrology.Position at : reach.keySet()) {
				minX = Math.min(minX, at.x()); maxX = Math.max(maxX, at.x());
				minY = Math.min(minY, at.y()); maxY = Math.max(maxY, at.y());
				minZ = Math.min(minZ, at.z()); maxZ = Math.max(maxZ, at.z());
			}
			List<PopulationHydrology.Position> path = new ArrayList<>();
			// Follows first-visit parents from the lowest point back to the source, then reverses,
			// giving the path in source-to-lowest order.
			for (PopulationHydrology.Position at = lowest; at != null; at = parent.get(at)) path.add(at);
			Collections.reverse(path);
			return new Flow(Set.copyOf(reach.keySet()), List.copyOf(path),
				new PopulationHydrology.FlowBounds(minX, minY, minZ, maxX, maxY, maxZ));
		}

		private static boolean reaches(Flow flow, Pool pool) {
			// True when any traced position lies in a pool column strictly above its bed and at or
			// below its water surface.
			return flow.volume().stream().anyMatch(at -> {
				PopulationHydrology.Cell cell = pool.cells().get(key(at.x(), at.z()));
				return cell != null && at.y() > cell.bedY() && at.y() <= cell.waterY();
			});
		}

		private double noise(int x, int z, int scale) {
			// Value noise: seeded random values at the corners of a scale-sized grid, blended with
			// smoothstep weights, so results stay in [0, 1). For example, x = 22 at scale 11 sits
			// on a grid line and uses only the gx = 2 corners.
			int gx = Math.floorDiv(x, scale), gz = Math.floorDiv(z, scale);
			double tx = smooth(Math.floorMod(x, scale) / (double) scale);
			double tz = smooth(Math.floorMod(z, scale) / (double) scale);
			double row0 = random(seed, gx, gz) * (1 - tx) + random(seed, gx + 1, gz) * tx;
			double row1 = random(seed, gx, gz + 1) * (1 - tx) + random(seed, gx + 1, gz + 1) * tx;
			return row0 * (1 - tz) + row1 * tz;
		}

		private static PopulationHydrology.Feature feature(long id, Pool pool, PopulationHydrology.Position center) {
			// Sums up a pool as a TERRACE feature: the centre's height, one point, the cell count,
			// and the x/z box of its cells.
			int minX = Integer.MAX_VALUE, minZ = minX, maxX = Integer.MIN_VALUE, maxZ = maxX;
			for (PopulationHydrology.Cell cell : pool.cells().values()) {
				minX = Math.min(minX, cell.x()); maxX = Math.max(maxX, cell.x());
				minZ = Math.min(minZ, cell.z()); maxZ = Math.max(maxZ, cell.z());
			}
			return new PopulationHydrology.Feature(id, PopulationHydrology.Kind.TERRACE, center.y(),
				List.of(new PopulationHydrology.Point(center.x(), center.z())), pool.cells().size(),
				new PopulationHydrology.Bounds(minX, minZ, maxX, maxZ));
		}

		private boolean solid(int x, int y, int z) {
			// Any sample above zero counts as solid.
			return sampler.sample(x, y, z) > 0;
		}
	}

	/**
	 * Enterable cardinal neighbours that lie closest to a drop.
	 */
	static List<PopulationHydrology.Position> downhillChoices(PopulationHydrology.Position at,
			java.util.function.Predicate<PopulationHydrology.Position> canEnter,
			java.util.function.Predicate<PopulationHydrology.Position> hole) {
		List<PopulationHydrology.Position> selected = new ArrayList<>();
		// best starts at 1000, the value slopeDistance returns when it finds no drop. So when no
		// drop is near, every enterable neighbour ties and all are returned, while a neighbour
		// with a hole under it scores 0 and wins.
		int best = 1000;
		for (int[] d : CARDINALS) {
			PopulationHydrology.Position next = new PopulationHydrology.Position(at.x() + d[0], at.y(), at.z() + d[1]);
			if (!canEnter.test(next)) continue;
			// The search from next may not step straight back toward at.
			int cost = hole.test(next) ? 0 : slopeDistance(next, 1, -d[0], -d[1], canEnter, hole);
			if (cost < best) {
				selected.clear();
				best = cost;
			}
			if (cost == best) selected.add(next);
		}
		return selected;
	}

	/** Distance to the nearest drop within four steps, never stepping back. */
	private static int slopeDistance(PopulationHydrology.Position at, int distance, int backX, int backZ,
			java.util.function.Predicate<PopulationHydrology.Position> canEnter,
			java.util.function.Predicate<PopulationHydrology.Position> hole) {
		// Returns the step count at which a hole is first seen, where 1 means a neighbour of at,
		// and recurses only while distance < 4, so results are 1 to 4, or 1000. Returning at the
		// first hole is exact because deeper calls only give larger values.
		int best = 1000;
		for (int[] d : CARDINALS) {
			if (d[0] == backX && d[1] == backZ) continue;
			PopulationHydrology.Position next = new PopulationHydrology.Position(at.x() + d[0], at.y(), at.z() + d[1]);
			if (!canEnter.test(next)) continue;
			if (hole.test(next)) return distance;
			if (distance < 4) best = Math.min(best, slopeDistance(next, distance + 1, -d[0], -d[1], canEnter, hole));
		}
		return best;
	}

	private static void enqueue(PopulationHydrology.Position next, int amount, PopulationHydrology.Position from,
			Map<PopulationHydrology.Position, Integer> reach, Map<PopulationHydrology.Position, PopulationHydrology.Position> parent,
			ArrayDeque<FlowNode> queue) {
		// Only a larger reach replaces an earlier visit. The parent is set on the first visit
		// only, so the path keeps the earliest route.
		if (amount <= reach.getOrDefault(next, -1)) return;
		if (!reach.containsKey(next)) parent.put(next, from);
		reach.put(next, amount);
		queue.addLast(new FlowNode(next, amount));
	}

	private static Set<Long> connected(Set<Long> footprint, long origin) {
		// Cardinal flood fill; columns joined only diagonally by grow's eight-way expansion are
		// dropped.
		if (!footprint.contains(origin)) return Set.of();
		Set<Long> seen = new HashSet<>();
		ArrayDeque<Long> queue = new ArrayDeque<>();
		seen.add(origin); queue.add(origin);
		while (!queue.isEmpty()) {
			long at = queue.removeFirst(); int x = (int) (at >> 32), z = (int) at;
			for (int[] d : CARDINALS) {
				long next = key(x + d[0], z + d[1]);
				if (footprint.contains(next) && seen.add(next)) queue.addLast(next);
			}
		}
		return seen;
	}

	private static boolean inBounds(int x, int low, int high, int z, PopulationHydrology.FlowBounds b, int margin) {
		// Tests the column against the box widened by margin, and tests whether the span from low
		// to high overlaps its widened height range.
		return x >= b.minX() - margin && x <= b.maxX() + margin && z >= b.minZ() - margin && z <= b.maxZ() + margin
			&& low <= b.maxY() + margin && high >= b.minY() - margin;
	}

	/**
	 * Works in long arithmetic, so squaring any int cannot overflow.
	 */
	private static boolean inside(int x, int z) { return (long) x * x + (long) z * z < (long) RADIUS * RADIUS; }
	/**
	 * x goes in the high 32 bits and z in the low 32; the mask stops a negative z from filling the
	 * high bits. Decoded by (int) (k >> 32) and (int) k.
	 */
	private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFF_FFFFL); }
	/**
	 * 3t² - 2t³: gives 0 at 0, 0.5 at 0.5 and 1 at 1, and is flat at both ends.
	 */
	private static double smooth(double t) { return t * t * (3 - 2 * t); }

	private static double random(long seed, int x, int z) {
		// The top 53 bits of the mixed value times 2^-53 give a double in [0, 1).
		return (mix(seed ^ key(x, z)) >>> 11) * 0x1.0p-53;
	}

	private static long mix(long value) {
		// Rounds of xor-shift and multiply spread every input bit across the whole output.
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ value >>> 31;
	}
}
