/*
 * Picks up to two lava falls for a rift from a density sampler, keeping them away from water
 * features and an existing lava pocket. A coarse grid scan inside a 224-block circle collects
 * solid points that face open space. It ranks them by a seeded random score that favours low
 * sources, then tries nearby offsets for each until a source passes the spacing, niche and flow
 * checks. Each accepted source is flood-traced downhill to get a path and a bounding box. The
 * growing list of falls feeds later spacing checks, so acceptance order matters, and the same
 * inputs always give the same falls.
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
import java.util.Set;

public final class RiftLavaFlows {
	public static final int MIN_SOURCE_Y = 40;
	public static final int MAX_SOURCE_Y = 160;
	public static final int MAX_FALLS = 2;
	public static final int HORIZONTAL_REACH = 3;
	public static final int FIRE_CLEARANCE = 8;
	public static final int WATER_CLEARANCE = 24;

	/**
	 * Grid points must lie strictly inside this radius around the origin, and the scan also stops
	 * 8 short of it on each axis.
	 */
	private static final int RADIUS = 224;
	private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	/**
	 * Orders positions by x, then z, then y, so the set gathered in niche becomes a stable list.
	 */
	private static final Comparator<PopulationLavaDeposit.Position> POSITION_ORDER = Comparator
			.comparingInt(PopulationLavaDeposit.Position::x)
			.thenComparingInt(PopulationLavaDeposit.Position::z)
			.thenComparingInt(PopulationLavaDeposit.Position::y);

	public record Fall(long id,
	                   PopulationLavaDeposit.Position source,
	                   PopulationLavaDeposit.Position outlet,
	                   List<PopulationLavaDeposit.Position> flowPath,
	                   PopulationHydrology.FlowBounds flowBounds,
	                   List<PopulationLavaDeposit.Position> supports) {
		/**
		 * Copies both lists so a Fall cannot be changed through the lists passed in.
		 */
		public Fall {
			flowPath = List.copyOf(flowPath);
			supports = List.copyOf(supports);
		}
	}

	public static List<Fall> create(long seed,
	                                PopulationHydrology.Sampler sampler,
	                                PopulationHydrology.Plan water,
	                                PopulationLavaDeposit.Plan pocket) {
		return new Search(seed, sampler, water, pocket).find();
	}

	/**
	 * A grid point with its open cardinal direction (dx, dz); candidates with a higher score are
	 * tried first.
	 */
	private record Candidate(int x, int y, int z, int dx, int dz, double score) {}

	/**
	 * reach is how many more horizontal steps lava may take before it must drop again.
	 */
	private record Node(PopulationLavaDeposit.Position at, int reach) {}

	private record Trace(List<PopulationLavaDeposit.Position> path, PopulationHydrology.FlowBounds bounds) {}

	private static final class Search {
		private final long seed;
		private final PopulationHydrology.Sampler sampler;
		private final PopulationHydrology.Plan water;
		private final PopulationLavaDeposit.Plan pocket;
		/**
		 * Falls accepted so far; separated reads them so each new source keeps its distance from
		 * earlier ones.
		 */
		private final List<Fall> falls = new ArrayList<>();

		Search(long seed, PopulationHydrology.Sampler sampler, PopulationHydrology.Plan water,
		       PopulationLavaDeposit.Plan pocket) {
			this.seed = seed;
			this.sampler = sampler;
			this.water = water;
			this.pocket = pocket;
		}

		List<Fall> find() {
			List<Candidate> candidates = new ArrayList<>();
			for (int x = -(RADIUS - 8); x <= RADIUS - 8; x += 8) {
				for (int z = -(RADIUS - 8); z <= RADIUS - 8; z += 8) {
					// Uses long math and a strict test, so (216, 64) gives 46656 + 4096 = 50752,
					// which is at least 50176 and is skipped.
					if ((long) x * x + (long) z * z >= (long) RADIUS * RADIUS) continue;
					for (int y = MIN_SOURCE_Y; y <= MAX_SOURCE_Y; y += 8) {
						if (!solid(x, y, z)) continue;
						for (int[] d : CARDINALS) {
							// Needs open space four blocks out in that direction; one solid point
							// can yield up to four candidates.
							if (!solid(x + d[0] * 4, y, z + d[1] * 4)) {
								// The random part lies in [0, 1) and the height bonus runs from
								// 0.24 at y 40 down to 0 at y 160, so lower sources tend to rank
								// first.
								double score = random(seed + y, x + d[0], z + d[1])
										+ (MAX_SOURCE_Y - y) * 0.002;
								candidates.add(new Candidate(x, y, z, d[0], d[1], score));
							}
						}
					}
				}
			}
			// Ties on score fall back to coordinates and direction, which keeps the order
			// deterministic.
			candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
					.thenComparingInt(Candidate::x).thenComparingInt(Candidate::z)
					.thenComparingInt(Candidate::y).thenComparingInt(Candidate::dx)
					.thenComparingInt(Candidate::dz));
			int attempts = 0;
			for (Candidate candidate : candidates) {
				// attempts counts candidates, not offsets, so at most 160 candidates are examined.
				if (falls.size() >= MAX_FALLS || attempts++ >= 160) break;
				boolean placed = false;
				// Shifts the source sideways along (-dz, dx), then 0 to 3 blocks along the facing,
				// then by small vertical steps; e.g. facing (1, 0) with tangent 2 and along 1
				// gives (x + 1, z + 2).
				for (int tangent : new int[] {0, -2, 2}) {
					// The !placed test ends this loop after the inner break leaves the dy loop on
					// a placement.
					for (int along = 0; along < 4 && !placed; along++) {
						int x = candidate.x() + candidate.dx() * along - candidate.dz() * tangent;
						int z = candidate.z() + candidate.dz() * along + candidate.dx() * tangent;
						for (int dy : new int[] {0, 2, -2, 4, -4}) {
							PopulationLavaDeposit.Position source = new PopulationLavaDeposit.Position(x, candidate.y() + dy, z);
							if (source.y() < MIN_SOURCE_Y || source.y() > MAX_SOURCE_Y || !separated(source)) continue;
							List<PopulationLavaDeposit.Position> supports = niche(source, candidate.dx(), candidate.dz());
							if (supports == null) continue;
							// The outlet is the block just in front of the source, which niche
							// requires to be open from source level down 8 blocks.
							PopulationLavaDeposit.Position outlet = new PopulationLavaDeposit.Position(
									x + candidate.dx(), source.y(), z + candidate.dz());
							Trace flow = trace(source, outlet);
							// The flow box must reach at least 12 below the source, so a source at
							// y 100 needs a minimum of 88 or lower, and the whole box must clear
							// water.
							if (flow == null || flow.bounds().minY() > source.y() - 12 || !clearOfWater(flow.bounds())) continue;
							// Since + binds tighter than ^, the seed is xored with the constant
							// plus the fall index times the multiplier, then mixed, giving each
							// slot its own id.
							long id = mix(seed ^ 444267025L + falls.size() * -7046029254386353131L);
							falls.add(new Fall(id, source, outlet, flow.path(), flow.bounds(), supports));
							placed = true;
							break;
						}
					}
					if (placed) break;
				}
			}
			return List.copyOf(falls);
		}

		/**
		 * Rejects a source near water, within 80 of an earlier source, within 40 of an earlier
		 * flow box, or within 32 of any pocket cell; a pocket with no cells adds no limit.
		 */
		private boolean separated(PopulationLavaDeposit.Position source) {
			PopulationHydrology.FlowBounds point = bounds(source);
			if (!clearOfWater(point)) return false;
			for (Fall fall : falls) {
				if (distanceSquared(source, fall.source()) < 80 * 80 || distanceSquared(point, fall.flowBounds()) < 40 * 40) {
					return false;
				}
			}
			for (PopulationLavaDeposit.Cell cell : pocket.cells()) {
				if (distanceSquared(source, new PopulationLavaDeposit.Position(cell.x(), cell.y(), cell.z())) < 32 * 32) return false;
			}
			return true;
		}

		/**
		 * Returns the rock that must stay around the source, or null when the spot cannot hold a
		 * fall. It needs 11 solid blocks in the column from 3 below to 8 above, two solid blocks
		 * on each of the other three sides, and open space in front.
		 */
		private List<PopulationLavaDeposit.Position> niche(PopulationLavaDeposit.Position source, int dx, int dz) {
			// The source itself must be solid here, while flowSolid later treats it as open.
			if (!solid(source)) return null;
			Set<PopulationLavaDeposit.Position> supports = new HashSet<>();
			for (int dy = -3; dy <= 8; dy++) {
				if (dy == 0) continue;
				PopulationLavaDeposit.Position at = new PopulationLavaDeposit.Position(source.x(), source.y() + dy, source.z());
				if (!solid(at)) return null;
				supports.add(at);
			}
			for (int[] d : CARDINALS) {
				if (d[0] == dx && d[1] == dz) continue;
				for (int depth = 1; depth <= 2; depth++) {
					PopulationLavaDeposit.Position at = new PopulationLavaDeposit.Position(
							source.x() + d[0] * depth, source.y(), source.z() + d[1] * depth);
					if (!solid(at)) return null;
					supports.add(at);
				}
			}
			// The immediate downhill lane remains open. Its first lava step must be able to fall.
			for (int dy = 0; dy >= -8; dy--) {
				if (solid(source.x() + dx, source.y() + dy, source.z() + dz)) return null;
			}
			// Sorting makes the list order independent of HashSet iteration.
			return supports.stream().sorted(POSITION_ORDER).toList();
		}

		/**
		 * Each water cell becomes a one-wide column from just under its sediment up to the higher
		 * of its carve top and water level. The box must stay at least 24 away from every column
		 * and every spring box.
		 */
		private boolean clearOfWater(PopulationHydrology.FlowBounds bounds) {
			for (PopulationHydrology.Cell cell : water.cells()) {
				PopulationHydrology.FlowBounds column = new PopulationHydrology.FlowBounds(cell.x(),
						cell.bedY() - cell.sedimentDepth() - 1, cell.z(), cell.x(),
						Math.max(cell.carveTop(), cell.waterY()), cell.z());
				if (distanceSquared(bounds, column) < WATER_CLEARANCE * WATER_CLEARANCE) return false;
			}
			for (PopulationHydrology.Spring spring : water.springs()) {
				if (distanceSquared(bounds, spring.flowBounds()) < WATER_CLEARANCE * WATER_CLEARANCE) return false;
			}
			return true;
		}

		/**
		 * Flood-fills from the source. Lava falls straight down when the block below is open;
		 * otherwise it spreads sideways, spending one reach per step and getting back the full
		 * reach of 3 after each drop. It returns null if the outlet is never reached or the fill
		 * passes 12000 positions or 64 blocks from the source on either horizontal axis.
		 */
		private Trace trace(PopulationLavaDeposit.Position source, PopulationLavaDeposit.Position outlet) {
			Map<PopulationLavaDeposit.Position, Integer> reach = new HashMap<>();
			Map<PopulationLavaDeposit.Position, PopulationLavaDeposit.Position> parent = new HashMap<>();
			ArrayDeque<Node> queue = new ArrayDeque<>();
			reach.put(source, HORIZONTAL_REACH);
			queue.addLast(new Node(source, HORIZONTAL_REACH));
			PopulationLavaDeposit.Position lowest = source;

			while (!queue.isEmpty()) {
				Node node = queue.removeFirst();
				PopulationLavaDeposit.Position at = node.at();
				// Skips stale queue entries that a later enqueue with more reach has replaced.
				if (node.reach() < reach.getOrDefault(at, -1)) continue;
				// The strict comparison keeps the first lowest position dequeued.
				if (at.y() < lowest.y()) lowest = at;
				// reach.size() counts every position ever recorded, so this limit bounds the whole
				// fill.
				if (reach.size() > 12_000 || Math.abs(at.x() - source.x()) > 64
						|| Math.abs(at.z() - source.z()) > 64) {
					return null;
				}
				// Nothing spreads from y 0 or below.
				if (at.y() <= 0) continue;
				PopulationLavaDeposit.Position below = new PopulationLavaDeposit.Position(at.x(), at.y() - 1, at.z());
				// A node with open space below only falls and does not also spread sideways.
				if (!flowSolid(below, source)) {
					enqueue(below, HORIZONTAL_REACH, at, reach, parent, queue);
					continue;
				}
				if (node.reach() <= 0) continue;
				for (int[] d : CARDINALS) {
					PopulationLavaDeposit.Position next = new PopulationLavaDeposit.Position(
							at.x() + d[0], at.y(), at.z() + d[1]);
					if (!flowSolid(next, source)) enqueue(next, node.reach() - 1, at, reach, parent, queue);
				}
			}

			if (!reach.containsKey(outlet)) return null;
			// The bounds cover every reached position, including side branches that are not on the
			// path.
			int minX = source.x(), maxX = minX, minY = source.y(), maxY = minY, minZ = source.z(), maxZ = minZ;
			for (PopulationLavaDeposit.Position at : reach.keySet()) {
				minX = Math.min(minX, at.x()); maxX = Math.max(maxX, at.x());
				minY = Math.min(minY, at.y()); maxY = Math.max(maxY, at.y());
				minZ = Math.min(minZ, at.z()); maxZ = Math.max(maxZ, at.z());
			}
			List<PopulationLavaDeposit.Position> path = new ArrayList<>();
			// Walks parents from the lowest point back to the source, the only position without a
			// parent, then reverses so the path runs from source to lowest.
			for (PopulationLavaDeposit.Position at = lowest; at != null; at = parent.get(at)) path.add(at);
			Collections.reverse(path);
			return new Trace(List.copyOf(path), new PopulationHydrology.FlowBounds(
					minX, minY, minZ, maxX, maxY, maxZ));
		}

		/**
		 * Treats the source, and the carved span above a water cell's bed up to its carve top, as
		 * open even when the sampler reports rock.
		 */
		private boolean flowSolid(PopulationLavaDeposit.Position at, PopulationLavaDeposit.Position source) {
			if (at.equals(source)) return false;
			PopulationHydrology.Cell cell = water.cellAt(at.x(), at.z());
			if (cell != null && at.y() > cell.bedY() && at.y() <= cell.carveTop()) return false;
			return solid(at);
		}

		private boolean solid(PopulationLavaDeposit.Position at) {
			return solid(at.x(), at.y(), at.z());
		}

		private boolean solid(int x, int y, int z) {
			// Positive density counts as solid; zero and below are open.
			return sampler.sample(x, y, z) > 0.0F;
		}
	}

	private static void enqueue(PopulationLavaDeposit.Position next, int available,
	                            PopulationLavaDeposit.Position from,
	                            Map<PopulationLavaDeposit.Position, Integer> reach,
	                            Map<PopulationLavaDeposit.Position, PopulationLavaDeposit.Position> parent,
	                            ArrayDeque<Node> queue) {
		// Equal reach does not requeue, which keeps the fill finite.
		if (available <= reach.getOrDefault(next, -1)) return;
		// The parent is set only on first discovery, so later gains in reach keep the original
		// path link.
		if (!reach.containsKey(next)) parent.put(next, from);
		reach.put(next, available);
		queue.addLast(new Node(next, available));
	}

	private static PopulationHydrology.FlowBounds bounds(PopulationLavaDeposit.Position at) {
		return new PopulationHydrology.FlowBounds(at.x(), at.y(), at.z(), at.x(), at.y(), at.z());
	}

	private static long distanceSquared(PopulationLavaDeposit.Position a, PopulationLavaDeposit.Position b) {
		long dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Per-axis gap between two boxes, zero where they overlap; e.g. x ranges 0..5 and 10..12 give
	 * dx 5.
	 */
	private static long distanceSquared(PopulationHydrology.FlowBounds a, PopulationHydrology.FlowBounds b) {
		long dx = Math.max(0L, Math.max((long) a.minX() - b.maxX(), (long) b.minX() - a.maxX()));
		long dy = Math.max(0L, Math.max((long) a.minY() - b.maxY(), (long) b.minY() - a.maxY()));
		long dz = Math.max(0L, Math.max((long) a.minZ() - b.maxZ(), (long) b.minZ() - a.maxZ()));
		return dx * dx + dy * dy + dz * dz;
	}

	private static double random(long seed, int x, int z) {
		// Packs x into the high 32 bits and z into the low 32 bits, mixes the result, and scales
		// its top 53 bits into [0, 1).
		return (mix(seed ^ ((long) x << 32) ^ (z & 0xffff_ffffL)) >>> 11) * 0x1.0p-53;
	}

	/**
	 * Xor-shift and multiply steps spread every input bit across the result.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d0_49bb_1331_11ebL;
		return value ^ (value >>> 31);
	}

	private RiftLavaFlows() {}
}
