/*
 * Plans surface water for a circular area around the origin: rivers, lakes and ponds, shore
 * sediment around them, and springs whose water paths are traced block by block. It reads terrain
 * only through a density function, where a positive sample counts as solid. Planner.build scans
 * coarse heights, routes at most one river per height band, grows basins from the deepest-looking
 * hollows, spreads shore cells out from every wet column and then places springs. The finished
 * surface plan goes to PopulationTerraces.create, and the lower-layer result is merged in to form
 * one immutable Plan. Plan indexes cells by column, by 16-wide chunk and by layer, and admitted,
 * translated and overlay30 all rebuild through the same constructor.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static members and nested types; the private constructor blocks instances.
 */
public final class PopulationHydrology {
	/**
	 * Half-width of the coarse height scan and the radius of the candidate search; a sixth of it,
	 * 32, is the clearance springs keep from planned cells.
	 */
	public static final int RADIUS = 192;
	/**
	 * Largest drop a river cell may cut, from the rock top down to its bed.
	 */
	public static final int MAX_CARVE = 16;
	/**
	 * Depth cap for ponds, and the cap on the distance-driven depth wanted for lakes.
	 */
	public static final int MAX_DEPTH = 8;
	/**
	 * Lake depth plus any rock standing above the water level may not exceed this.
	 */
	public static final int MAX_LAKE_CARVE = 12;
	/**
	 * Highest rock top above the river level that riverRock accepts; also how far a river-bank
	 * shore cell may cut below its column top.
	 */
	public static final int MAX_RIVER_BANK_CARVE = 12;
	/**
	 * Spacing of the coarse height lattice, the basin candidates and the cliff search.
	 */
	private static final int GRID = 8;
	/**
	 * The four axis steps; loops over them check or flood only edge-sharing columns.
	 */
	private static final int[][] CARDINALS = new int[][]{{1, 0}, {-1,0},{0,1},{0,-1}};
	/**
	 * Axis steps first, then diagonals; path costs scale each step by its length, so a diagonal
	 * costs about 1.414 times an axis step.
	 */
	private static final int[][] NEIGHBORS = new int[][]{{1, 0}, {-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

	private PopulationHydrology() {
	}

	/**
	 * Density lookup used for every terrain query; Planner treats any sample above zero as solid.
	 */
	@FunctionalInterface
	public interface Sampler {
		float sample(int x, int y, int z);
	}

	/**
	 * Planner creates only RIVER, LAKE and POND features; rebuild routes TERRACE features and
	 * their cells into the lower layer.
	 */
	public enum Kind { POND, LAKE, RIVER, TERRACE, OUTLET }
	/**
	 * wetMaterial never returns GRASS, and dryMaterial never returns CLAY.
	 */
	public enum ShoreMaterial { SAND, GRAVEL, CLAY, STONE, GRASS }
	/**
	 * A horizontal column position; Planner packs it into a long with key for map lookups.
	 */
	public record Point(int x, int z) {}
	public record Bounds(int minX, int minZ, int maxX, int maxZ) {}

	public record Position(int x, int y, int z) {}
	/**
	 * Inclusive box; contains and touches compare against both ends with <= and >=.
	 */
	public record FlowBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
	/**
	 * Water is traced from source to outlet; flowPath runs from the source down to the lowest
	 * block reached, and flowBounds encloses every block the trace visited.
	 */
	public record Spring(long id, Position source, Position outlet, List<Position> flowPath, FlowBounds flowBounds) {
		public Spring { flowPath = java.util.List.copyOf(flowPath); }
	}

	/**
	 * Groups lower-layer basin ids; admitted rejects all of them as soon as any one is rejected.
	 */
	public record Terrace(long id, List<Long> basinIds) {
		public Terrace { basinIds = java.util.List.copyOf(basinIds); }
	}

	/**
	 * Links two features by id; a toFeatureId of -1 is skipped by every rejection and filter
	 * check, so such a spill depends only on its source feature.
	 */
	public record Spill(
			long id,
			long fromFeatureId,
			long toFeatureId,
			Position source,
			Position outlet,
			List<Position> flowPath,
			FlowBounds flowBounds
	) {
		public Spill { flowPath = java.util.List.copyOf(flowPath); }
	}

	/**
	 * One planned column: water fills bedY+1 through waterY, carveTop is the highest block to
	 * clear, and sedimentDepth layers lie under the bed. Shore cells have waterY -1.
	 */
	public record Cell(int x, int z, int waterY, int bedY, int carveTop, ShoreMaterial material, long featureId,
					   int sedimentDepth) {
		/**
		 * Any negative waterY counts as dry; addSedimentSheets stores shore cells with -1.
		 */
		public boolean hasWater() {
			return this.waterY >= 0;
		}
	}

	/**
	 * waterCells counts only the columns that addFeature actually placed, while bounds spans every
	 * cell offered, including those skipped because the column already held water.
	 */
	public record Feature(long id, Kind kind, int waterY, List<Point> path, int waterCells, Bounds bounds) {
		public Feature {
			path = List.copyOf(path);
		}
	}

	/**
	 * Immutable result of planning, combining surface cells with a lower layer.
	 */
	public static final class Plan {
		/**
		 * One cell per column; because cells arrive sorted by bedY, the highest-bed cell in each
		 * column is the one kept.
		 */
		private final Map<Long, Cell> cells;
		/**
		 * Every cell from both layers, ordered by x, then z, then bedY.
		 */
		private final List<Cell> allCells;
		/**
		 * All cells of a column, bottom-up by bedY.
		 */
		private final Map<Long, List<Cell>> layers;
		/**
		 * Cells grouped by chunk, where the key is x and z shifted right by 4.
		 */
		private final Map<Long, List<Cell>> chunks;
		private final List<Feature> features;
		private final List<Spring> springs;
		private final Map<Long, List<Spring>> springChunks;
		/**
		 * Every block that spring water, or the lower layer's predicted flow, may occupy.
		 */
		private final Set<Position> springFlow;
		/**
		 * Number of columns the planner measured exactly, copied from its column cache size.
		 */
		private final int sampledColumns;
		private final long densitySamples;
		private final List<Terrace> terraces;
		private final List<Spill> spills;
		/**
		 * Outlet blocks of all spills, for exact-position lookups.
		 */
		private final Set<Position> spillOpenings;

		/**
		 * Surface-only plan with an empty lower layer.
		 */
		private Plan(Map<Long, Cell> source, List<Feature> features, List<Spring> springs, Set<Position> springFlow, int columns, long samples) {
			this(source, features, springs, springFlow, columns, samples, PopulationTerraces.Result.EMPTY);
		}

		/**
		 * The lower result's cells, features, flow and spills are merged with the surface inputs;
		 * every collection is copied, so later edits to the inputs do not reach the plan.
		 */
		private Plan(Map<Long, Cell> source, List<Feature> features, List<Spring> springs, Set<Position> springFlow, int columns, long samples, PopulationTerraces.Result lower) {
			List<Cell> combined = new ArrayList<>(source.values());
			combined.addAll(lower.cells());
			// Sorting fixes the iteration order of every derived index, so the same inputs always
			// give the same plan.
			List<Cell> sorted = combined.stream()
					.sorted(java.util.Comparator.comparingInt(Cell::x).thenComparingInt(Cell::z).thenComparingInt(Cell::bedY))
					.toList();
			this.allCells = List.copyOf(sorted);
			Map<Long, Cell> ordered = new LinkedHashMap<>();
			Map<Long, List<Cell>> stacked = new HashMap<>();
			Map<Long, List<Cell>> byChunk = new HashMap<>();
			for (Cell cell : sorted) {
				// Later puts overwrite earlier ones, leaving the top layer of each column in
				// cells.
				ordered.put(key(cell.x, cell.z), cell);
				stacked.computeIfAbsent(key(cell.x, cell.z), ignored -> new ArrayList<>()).add(cell);
				// An arithmetic shift floors negatives, so x = -1 falls in chunk -1, not chunk 0.
				byChunk.computeIfAbsent(key(cell.x >> 4, cell.z >> 4), ignored -> new ArrayList<>()).add(cell);
			}
			byChunk.replaceAll((ignored, values) -> List.copyOf(values));
			this.cells = java.util.Collections.unmodifiableMap(ordered);
			stacked.replaceAll((ignored, values) -> List.copyOf(values));
			this.layers = Map.copyOf(stacked);
			this.chunks = Map.copyOf(byChunk);
			List<Feature> allFeatures = new ArrayList<>(features);
			allFeatures.addAll(lower.features());
			this.features = List.copyOf(allFeatures);
			this.springs = List.copyOf(springs);
			Set<Position> allFlow = new HashSet<>(springFlow);
			// The lower layer's predicted flow joins spring flow, so allowsSpringFlow answers for
			// both.
			allFlow.addAll(lower.predictedFlow());
			this.springFlow = Set.copyOf(allFlow);
			this.terraces = List.copyOf(lower.terraces());
			this.spills = List.copyOf(lower.spills());
			// Spill outlets are gathered here so isSpillOpening can test membership.
			this.spillOpenings = this.spills.stream().map(Spill::outlet).collect(Collectors.toUnmodifiableSet());
			Map<Long, List<Spring>> groupedSprings = new HashMap<>();
			// Springs are indexed by the chunk of their source block only, even when the flow path
			// crosses into other chunks.
			for (Spring spring : springs) {
				groupedSprings.computeIfAbsent(key(spring.source().x() >> 4, spring.source().z() >> 4), ignored -> new ArrayList<>()).add(spring);
			}
			groupedSprings.replaceAll((ignored, values) -> List.copyOf(values));
			this.springChunks = Map.copyOf(groupedSprings);
			this.sampledColumns = columns;
			this.densitySamples = samples;
		}

		/**
		 * Returns the highest-bed cell of the column, or null when none is planned.
		 */
		public Cell cellAt(int x, int z) {
			return this.cells.get(key(x, z));
		}

		/**
		 * Empty list rather than null for columns with no cells.
		 */
		public List<Cell> cellsAt(int x, int z) {
			return this.layers.getOrDefault(key(x, z), List.of());
		}

		/**
		 * Scans layers bottom-up, so where spans overlap the lower cell wins. A cell spans one
		 * block below its sediment up to the higher of waterY and carveTop; for example bedY 60,
		 * sediment 3, waterY 63 and carveTop 66 match y 56 through 66.
		 */
		public Cell cellAt(int x, int y, int z) {
			for (Cell cell : cellsAt(x, z)) {
				if (y >= cell.bedY - cell.sedimentDepth - 1 && y <= Math.max(cell.waterY, cell.carveTop)) return cell;
			}
			return null;
		}

		public Collection<Cell> cells() {
			return this.allCells;
		}

		/**
		 * Arguments are chunk coordinates, not block coordinates.
		 */
		public List<Cell> cellsInChunk(int x, int z) {
			return this.chunks.getOrDefault(key(x, z), List.of());
		}

		public List<Feature> features() {
			return this.features;
		}

		/**
		 * Scans the whole feature list on each call.
		 */
		public boolean isRiverCell(Cell cell) {
			return this.features.stream().anyMatch(f -> f.kind == Kind.RIVER && f.id == cell.featureId);
		}

		public boolean isTerraceCell(Cell cell) {
			return this.features.stream().anyMatch(f -> f.kind == Kind.TERRACE && f.id == cell.featureId);
		}

		public boolean isOutletCell(Cell cell) {
			return this.features.stream().anyMatch(f -> f.kind == Kind.OUTLET && f.id == cell.featureId);
		}

		/**
		 * Per column, cells from other replace this plan's non-terrace cells, while this plan's
		 * terrace cells are all kept. Features with the same id take other's version; springs,
		 * flow and terraces come from this plan only, and spills from both are concatenated.
		 */
		public Plan overlay30(Plan other) {
			LinkedHashMap<Long, Cell> surface = new LinkedHashMap<>();
			ArrayList<Cell> lowerCells = new ArrayList<>();
			for (Cell cell : this.allCells) {
				// Terrace membership is judged against this plan's features, before other's
				// features are merged in.
				if (isTerraceCell(cell)) lowerCells.add(cell);
				else surface.put(key(cell.x, cell.z), cell);
			}
			for (Cell cell : other.allCells) {
				surface.put(key(cell.x, cell.z), cell);
			}
			LinkedHashMap<Long, Feature> mergedFeatures = new LinkedHashMap<>();
			this.features.forEach(f -> mergedFeatures.put(f.id, f));
			other.features.forEach(f -> mergedFeatures.put(f.id, f));
			ArrayList<Spill> mergedSpills = new ArrayList<>(this.spills);
			mergedSpills.addAll(other.spills);
			ArrayList<Cell> mergedCells = new ArrayList<>(surface.values());
			mergedCells.addAll(lowerCells);
			// rebuild splits cells again using the merged features and throws if two surface cells
			// remain in one column.
			return rebuild(
					mergedCells, List.copyOf(mergedFeatures.values()),
					this.springs, this.springFlow, this.terraces, mergedSpills
			);
		}

		public List<Terrace> terraces() {
			return this.terraces;
		}

		public List<Spill> spills() {
			return this.spills;
		}

		/**
		 * Matches only the exact outlet block of a spill.
		 */
		public boolean isSpillOpening(int x, int y, int z) {
			return this.spillOpenings.contains(new Position(x, y, z));
		}

		public List<Spring> springs() {
			return this.springs;
		}

		/**
		 * Arguments are chunk coordinates of the spring source.
		 */
		public List<Spring> springsInChunk(int x, int z) {
			return this.springChunks.getOrDefault(key(x, z), List.of());
		}

		/**
		 * True only for blocks that a spring trace or the lower layer's predicted flow reached.
		 */
		public boolean allowsSpringFlow(int x, int y, int z) {
			return this.springFlow.contains(new Position(x, y, z));
		}

		public int sampledColumns() {
			return this.sampledColumns;
		}

		public long densitySamples() {
			return this.densitySamples;
		}

		/**
		 * Retains only structures that are fully owned, repeating until rejections stop spreading through terrace basins and spills
		 */
		public Plan admitted() {
			// Feature ids to drop; they are seeded from three checks, then widened until the set
			// stops growing.
			Set<Long> rejected = new HashSet<>();
			// A feature fails when its bounds box, or any point of its path, lies outside
			// ownership.
			for (Feature feature : this.features) {
				Bounds b = feature.bounds;
				if (!PopulationOwnership.contains(b.minX(), b.minZ(), b.maxX(), b.maxZ(), 16)
						|| feature.path().stream().anyMatch(p -> !owned(p.x(), p.z()))) rejected.add(feature.id);
			}
			// A single unowned cell rejects its whole feature.
			for (Cell cell : this.allCells) {
				if (!owned(cell.x(), cell.z())) rejected.add(cell.featureId());
			}
			// An unowned part of a spill rejects both the feature it leaves and the feature it
			// feeds.
			for (Spill spill : this.spills) {
				if (!owned(spill.source()) || !owned(spill.outlet()) || !owned(spill.flowBounds())
						|| spill.flowPath().stream().anyMatch(p -> !owned(p))) {
					rejected.add(spill.fromFeatureId());
					if (spill.toFeatureId() != -1L) rejected.add(spill.toFeatureId());
				}
			}
			boolean changed;
			// Each round spreads rejection through terrace groups and through spills whose flow
			// box meets a removed cell. The set only grows and holds finitely many ids, so the
			// loop ends.
			do {
				int previous = rejected.size();
				for (Terrace terrace : this.terraces) {
					if (terrace.basinIds().stream().anyMatch(rejected::contains)) rejected.addAll(terrace.basinIds());
				}
				// This is recomputed every round, so features rejected in the last round widen the
				// overlap test.
				List<Cell> removed = this.allCells.stream().filter(c -> rejected.contains(c.featureId())).toList();
				for (Spill spill : this.spills) {
					if (touches(spill.flowBounds(), removed)) {
						rejected.add(spill.fromFeatureId());
						if (spill.toFeatureId() != -1L) rejected.add(spill.toFeatureId());
					}
				}
				changed = rejected.size() != previous;
			} while (changed);
			// The final removed cells decide which springs survive, since springs have no feature
			// id.
			List<Cell> removed = this.allCells.stream().filter(c -> rejected.contains(c.featureId())).toList();
			List<Cell> keptCells = this.allCells.stream().filter(c -> !rejected.contains(c.featureId())).toList();
			List<Feature> keptFeatures = this.features.stream().filter(f -> !rejected.contains(f.id())).toList();
			List<Terrace> keptTerraces = this.terraces.stream()
					.filter(t -> t.basinIds().stream().noneMatch(rejected::contains)).toList();
			// A spill survives only when neither linked feature is rejected; -1 targets are
			// ignored.
			List<Spill> keptSpills = this.spills.stream()
					.filter(s -> !rejected.contains(s.fromFeatureId())
							&& (s.toFeatureId() == -1L || !rejected.contains(s.toFeatureId()))).toList();
			// A spring is kept only when every part of it is owned and its flow box meets no
			// removed cell.
			List<Spring> keptSprings = this.springs.stream()
					.filter(s -> owned(s.source()) && owned(s.outlet()) && owned(s.flowBounds())
							&& s.flowPath().stream().allMatch(Plan::owned)
							&& !touches(s.flowBounds(), removed)).toList();
			// Flow blocks survive only inside a kept spring or spill box, which also trims the
			// lower layer's predicted flow.
			List<FlowBounds> retainedBounds = new ArrayList<>();
			keptSprings.forEach(s -> retainedBounds.add(s.flowBounds()));
			keptSpills.forEach(s -> retainedBounds.add(s.flowBounds()));
			Set<Position> retainedFlow = this.springFlow.stream()
					.filter(p -> retainedBounds.stream().anyMatch(b -> contains(b, p)))
					.collect(Collectors.toUnmodifiableSet());
			return rebuild(keptCells, keptFeatures, keptSprings, retainedFlow, keptTerraces, keptSpills);
		}

		/**
		 * Moves every retained column and coordinate by the given offset
		 */
		public Plan translated(int dx, int dz) {
			// Math.addExact throws ArithmeticException on int overflow instead of wrapping; y
			// values are never shifted.
			List<Cell> movedCells = this.allCells.stream()
					.map(c -> new Cell(Math.addExact(c.x(), dx), Math.addExact(c.z(), dz), c.waterY(), c.bedY(),
							c.carveTop(), c.material(), c.featureId(), c.sedimentDepth())).toList();
			// Feature paths and bounds move with the cells, so ownership and nearWater-style
			// checks stay consistent after the shift.
			List<Feature> movedFeatures = this.features.stream()
					.map(f -> new Feature(f.id(), f.kind(), f.waterY(),
							f.path().stream().map(p -> new Point(Math.addExact(p.x(), dx), Math.addExact(p.z(), dz)))
									.toList(), f.waterCells(), new Bounds(Math.addExact(f.bounds().minX(), dx),
									Math.addExact(f.bounds().minZ(), dz), Math.addExact(f.bounds().maxX(), dx),
									Math.addExact(f.bounds().maxZ(), dz))))
					.toList();
			List<Spring> movedSprings = this.springs.stream()
					.map(s -> new Spring(s.id(), move(s.source(), dx, dz), move(s.outlet(), dx, dz),
							s.flowPath().stream().map(p -> move(p, dx, dz)).toList(),
							move(s.flowBounds(), dx, dz))).toList();
			List<Spill> movedSpills = this.spills.stream()
					.map(s -> new Spill(s.id(), s.fromFeatureId(), s.toFeatureId(), move(s.source(), dx, dz),
							move(s.outlet(), dx, dz), s.flowPath().stream().map(p -> move(p, dx, dz)).toList(),
							move(s.flowBounds(), dx, dz))).toList();
			Set<Position> movedFlow = this.springFlow.stream().map(p -> move(p, dx, dz))
					.collect(Collectors.toUnmodifiableSet());
			// Terraces hold only ids, so they pass through unchanged.
			return rebuild(movedCells, movedFeatures, movedSprings, movedFlow, this.terraces, movedSpills);
		}

		/**
		 * Splits cells into surface and lower layers by whether their feature is a TERRACE, then
		 * builds through the merging constructor. The counters for sampled columns and samples
		 * carry over.
		 */
		private Plan rebuild(List<Cell> selectedCells, List<Feature> selectedFeatures, List<Spring> selectedSprings,
				Set<Position> selectedFlow, List<Terrace> selectedTerraces, List<Spill> selectedSpills) {
			Set<Long> lowerIds = selectedFeatures.stream().filter(f -> f.kind() == Kind.TERRACE)
					.map(Feature::id).collect(Collectors.toUnmodifiableSet());
			Map<Long, Cell> surfaceCells = new LinkedHashMap<>();
			List<Cell> lowerCells = new ArrayList<>();
			// Non-terrace cells must occupy distinct columns; a duplicate raises
			// IllegalStateException.
			for (Cell cell : selectedCells) {
				if (lowerIds.contains(cell.featureId())) lowerCells.add(cell);
				else if (surfaceCells.put(key(cell.x(), cell.z()), cell) != null)
					throw new IllegalStateException("Two surface cells share a column");
			}
			// Predicted flow is left empty because selectedFlow already holds it from the earlier
			// merge.
			PopulationTerraces.Result lower = new PopulationTerraces.Result(
					lowerCells, selectedFeatures.stream().filter(f -> lowerIds.contains(f.id())).toList(),
					selectedTerraces, selectedSpills, Set.of());
			return new Plan(surfaceCells,
					selectedFeatures.stream().filter(f -> !lowerIds.contains(f.id())).toList(),
					selectedSprings, selectedFlow, this.sampledColumns, this.densitySamples, lower);
		}

		/**
		 * Ownership queries all pass 16 as the last argument to PopulationOwnership.contains.
		 */
		private static boolean owned(int x, int z) {
			return PopulationOwnership.contains(x, z, 16);
		}

		private static boolean owned(Position p) {
			return owned(p.x(), p.z());
		}

		private static boolean owned(FlowBounds b) {
			return PopulationOwnership.contains(b.minX(), b.minZ(), b.maxX(), b.maxZ(), 16);
		}

		/**
		 * True when a removed cell lies inside the box horizontally and its vertical span, from
		 * one below its sediment to carveTop, overlaps the box's y range.
		 */
		private static boolean touches(FlowBounds bounds, List<Cell> removed) {
			return removed.stream().anyMatch(c -> c.x() >= bounds.minX() && c.x() <= bounds.maxX()
					&& c.z() >= bounds.minZ() && c.z() <= bounds.maxZ()
					&& (c.bedY() - c.sedimentDepth() - 1) <= bounds.maxY() && c.carveTop() >= bounds.minY());
		}

		private static boolean contains(FlowBounds b, Position p) {
			return p.x() >= b.minX() && p.x() <= b.maxX() && p.z() >= b.minZ() && p.z() <= b.maxZ()
					&& p.y() >= b.minY() && p.y() <= b.maxY();
		}

		/**
		 * Moves only x and z; height stays the same.
		 */
		private static Position move(Position p, int dx, int dz) {
			return new Position(Math.addExact(p.x(), dx), p.y(), Math.addExact(p.z(), dz));
		}

		private static FlowBounds move(FlowBounds b, int dx, int dz) {
			return new FlowBounds(Math.addExact(b.minX(), dx), b.minY(), Math.addExact(b.minZ(), dz),
					Math.addExact(b.maxX(), dx), b.maxY(), Math.addExact(b.maxZ(), dz));
		}
	}

	/**
	 * Plans without the upper river band.
	 */
	public static Plan create(long seed, Sampler sampler) {
		return new Planner(seed, sampler, false).build();
	}

	/**
	 * Enables the upper river band, which routes over heights of 330 or more, and changes lake
	 * selection and river spacing.
	 */
	public static Plan withHighPlateaus304(long seed, Sampler sampler) {
		return new Planner(seed, sampler, true).build();
	}

	/**
	 * Builds a surface plan from the given cells and features with no springs; the spills pass
	 * through the lower result so that spillOpenings is filled.
	 */
	static Plan additional30(Map<Long, Cell> cells, List<Feature> features, List<Spill> spills, int columns, int samples) {
		return new Plan(cells, features, List.of(), Set.of(), columns, samples,
				new PopulationTerraces.Result(List.of(), List.of(), List.of(), spills, Set.of()));
	}

	/**
	 * top is the highest solid y from 383 down to 24, or -1 if none is found. solidBottom is the
	 * lowest block of the unbroken solid run below top, stopping 40 blocks down and never below
	 * 16. For example, rock from 100 down to 70 with air at 69 gives (100, 70).
	 */
	private record Column(int top, int solidBottom) {
	}

	/**
	 * Higher score ranks first; hollows below their neighbours score highest.
	 */
	private record Candidate(int x, int z, double score) {
	}

	private record Node(int x, int z, double cost) {
	}

	/**
	 * Ties on cost break by x, then z, so priority queues pop in a repeatable order.
	 */
	private static final Comparator<Node> NODE_ORDER = Comparator
			.comparingDouble(Node::cost)
			.thenComparingInt(Node::x)
			.thenComparingInt(Node::z);

	/**
	 * Mutable single-pass planner: build fills cells, features and springs step by step, and later
	 * steps read what earlier steps stored.
	 */
	static final class Planner {
		private final long seed;
		private final Sampler sampler;
		private final boolean highPlateaus;
		/**
		 * Exact column measurements cached by packed key; each measurement costs up to several
		 * hundred density samples.
		 */
		private final Map<Long, Column> columns = new HashMap<>();
		/**
		 * Coarse tops at 8-spaced lattice points, filled by candidates and extended on demand by
		 * the spring searches.
		 */
		private final Map<Long, Integer> coarse = new HashMap<>();
		/**
		 * At most one cell per column; water cells are stored first, then shore cells fill dry
		 * columns.
		 */
		private final Map<Long, Cell> cells = new HashMap<>();
		private final List<Feature> features = new ArrayList<>();
		private final List<Spring> springs = new ArrayList<>();
		private final Set<Position> springFlow = new HashSet<>();
		/**
		 * Counts every density sample taken through solid.
		 */
		private long samples;

		Planner(long seed, Sampler sampler, boolean highPlateaus) {
			this.seed = seed;
			this.sampler = sampler;
			this.highPlateaus = highPlateaus;
		}

		/**
		 * candidates must run first because addRiver reads the coarse heights it stores. Rivers
		 * come before basins so that nearWater and eligible can see them.
		 */
		Plan build() {
			List<Candidate> candidates = candidates();
			if (this.highPlateaus) addRiver(true);
			addRiver(false);
			int attempts = 0;
			for (Candidate candidate : candidates) {
				// Stops at four features, counting rivers, or after 96 candidates; skipped
				// candidates still use up attempts.
				if (this.features.size() >= 4 || attempts++ >= 96) break;
				Point center = new Point(candidate.x, candidate.z);
				// Keeps each new basin centre at least 38 blocks from the first path point of
				// every existing feature.
				if (nearWater(center.x, center.z, 38)) continue;
				Column column = column(center.x, center.z);
				// Needs ground at 64 or higher with at least 7 solid blocks below the top.
				if (column.top < 64 || column.top - column.solidBottom < 7) continue;
				// In high-plateau mode only the first successful basin becomes a lake; otherwise
				// basins become lakes while fewer than two features exist. For example, one river
				// then gives one lake followed by ponds.
				boolean lake = this.highPlateaus ? this.features.stream().noneMatch(f -> f.kind == Kind.LAKE) : this.features.size() < 2;
				Kind kind = lake ? Kind.LAKE : Kind.POND;
				// random returns a value in [0, 1), so lakes target 700 to 1099 columns and ponds
				// target 100 to 239.
				int target = kind == Kind.LAKE
						? 700 + (int) (random(this.seed, center.x, center.z) * 400.0)
						: 100 + (int) (random(this.seed + 1L, center.x, center.z) * 140.0);
				// Tries water levels from one above the centre top down to two below; the first
				// level giving a contained sheet wins.
				for (int level : new int[]{column.top + 1, column.top, column.top - 1, column.top - 2}) {
					Set<Long> footprint = growBasin(center, level, target);
					if (footprint == null) continue;
					// The id is derived from the current feature count, so it depends on how many
					// features were placed earlier.
					long id = featureId(this.features.size());
					Map<Long, Cell> wet = kind == Kind.LAKE
							? lakeCells(footprint, level, id) : waterCells(footprint, level, id);
					// A null result means some column failed the depth or floor rules at this
					// level.
					if (wet == null || !contained(wet)) continue;
					addFeature(id, kind, level, List.of(center), wet);
					break;
				}
			}
			addRiverSpring();
			addSedimentSheets();
			addLowerWallSprings();
			addSprings();
			// The surface-only plan lets PopulationTerraces inspect the finished surface before
			// the final plan is assembled from the same collections.
			Plan surface = new Plan(this.cells, this.features, this.springs, this.springFlow, this.columns.size(), this.samples);
			PopulationTerraces.Result lower = PopulationTerraces.create(this.seed, this.sampler, surface);
			return new Plan(this.cells, this.features, this.springs, this.springFlow, this.columns.size(), this.samples, lower);
		}

		private void addRiver(boolean upper) {
			// The upper band takes heights of 330 or more. The lower band takes heights of 160 or
			// more and, in high-plateau mode, below 330.
			List<Integer> heights = this.coarse.values().stream()
					.filter(y -> upper ? y >= 330 : y >= 160 && (!this.highPlateaus || y < 330)).sorted().toList();
			if (heights.isEmpty()) return;
			Set<Integer> levels = new LinkedHashSet<>();
			// The LinkedHashSet keeps trial order and drops repeats. With 100 sorted heights,
			// quantile 0.55 picks index 55, and the levels 4, 8 and 0 below that height are tried
			// first.
			for (double quantile : new double[]{0.55, 0.35, 0.75, 0.15, 0.90}) {
				int top = heights.get(Math.min(heights.size() - 1, (int) (heights.size() * quantile)));
				for (int cut : new int[]{4, 8, 0}) levels.add(top - cut);
			}
			for (int level : levels) {
				Set<Long> allowed = new HashSet<>();
				// A node of the 4-spaced lattice is allowed when it and the four diagonal points 3
				// blocks away all pass riverRock.
				for (int x = -168; x <= 168; x += 4) for (int z = -168; z <= 168; z += 4) {
					if (!inside(x, z, 170)) continue;
					boolean safe = riverRock(x, z, level);
					for (int dx : new int[]{-3, 3}) for (int dz : new int[]{-3, 3}) {
						if (safe && !riverRock(x + dx, z + dz, level)) safe = false;
					}
					if (safe) allowed.add(key(x, z));
				}
				// Up to four route attempts per level, each needing more than 100 allowed nodes.
				for (int attempt = 0; attempt < 4 && allowed.size() > 100; attempt++) {
					List<Point> route = longestRoute(allowed, level);
					// A route that is too short or too straight-line near ends this level and
					// moves to the next.
					if (route.size() < (upper ? 18 : 36)) break;
					Point first = route.getFirst();
					Point last = route.getLast();
					if (Math.hypot(last.x - first.x, last.z - first.z) < (upper ? 52 : 100)) break;
					List<Point> path = smoothRoute(route);
					Set<Long> wet = new HashSet<>();
					Set<Long> bad = new HashSet<>();
					for (Point at : path) {
						// Half-width is 3 or 2 from noise. The wet disc accepts dx*dx + dz*dz <=
						// r*r + 1, so radius 2 also takes offsets such as (2, 1).
						int radius = field(at.x, at.z, 23, 8119L) > 0.52 ? 3 : 2;
						for (int dx = -radius - 1; dx <= radius + 1; dx++) for (int dz = -radius - 1; dz <= radius + 1; dz++) {
							// Rock is checked one block beyond the disc; a failure marks the 3x3
							// lattice block around the path point as bad.
							if (!riverRock(at.x + dx, at.z + dz, level)) {
								for (int gx = -1; gx <= 1; gx++) for (int gz = -1; gz <= 1; gz++) {
									bad.add(key(Math.floorDiv(at.x, 4) * 4 + gx * 4, Math.floorDiv(at.z, 4) * 4 + gz * 4));
								}
							}
							if (dx * dx + dz * dz <= radius * radius + 1) wet.add(key(at.x + dx, at.z + dz));
						}
					}
					// Bad nodes leave the allowed set and a new route is tried from what remains.
					if (!bad.isEmpty()) { allowed.removeAll(bad); continue; }
					boolean pools = true;
					// Both ends must grow pools of at least 90 columns, or 40 in the upper band;
					// if either falls short, both end nodes are dropped and the route is retried.
					for (Point endpoint : List.of(first, last)) {
						Set<Long> pool = growRiverPool(endpoint, level);
						if (pool.size() < (upper ? 40 : 90)) { pools = false; break; }
						wet.addAll(pool);
					}
					if (!pools) {
						allowed.remove(key(first.x, first.z));
						allowed.remove(key(last.x, last.z));
						continue;
					}
					long id = featureId(this.features.size());
					Map<Long, Cell> river = new HashMap<>();
					boolean safe = true;
					// Inner columns are 2 deep and edge columns 1 deep. A column fails when its
					// rock lies below the bed, when more than MAX_CARVE must be cut, or when fewer
					// than 6 solid blocks lie under the bed.
					for (long k : wet) {
						Point at = point(k);
						Column rock = column(at.x, at.z);
						int depth = 2;
						boolean edge = false;
						for (int[] d : CARDINALS) edge |= !wet.contains(key(at.x + d[0], at.z + d[1]));
						if (edge) depth = 1;
						int bed = level - depth;
						if (rock.top < bed || rock.top - bed > MAX_CARVE || rock.solidBottom > bed - 6) { safe = false; break; }
						river.put(k, new Cell(at.x, at.z, level, bed, Math.max(level, rock.top), wetMaterial(at.x, at.z, edge), id, 3));
					}
					// A failed carve or containment check abandons this level entirely, not just
					// this attempt.
					if (!safe || !contained(river)) break;
					addFeature(id, Kind.RIVER, level, path, river);
					// At most one river is added per call.
					return;
				}
			}
		}

		/**
		 * Best-first growth from a route end, limited to 12 blocks and 240 columns. A column joins
		 * only if riverRock accepts it and all four neighbours are solid at the water level. Cost
		 * rises with distance, noise and rock above the level.
		 */
		private Set<Long> growRiverPool(Point center, int level) {
			Set<Long> result = new HashSet<>();
			PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
			Set<Long> seen = new HashSet<>();
			queue.add(new Node(center.x, center.z, 0.0));
			while (!queue.isEmpty() && result.size() < 240) {
				Node at = queue.remove();
				// Neighbours are queued without a cost check, so a column can appear more than
				// once; the seen set keeps only its first, cheapest pop.
				if (!seen.add(key(at.x, at.z)) || Math.hypot(at.x - center.x, at.z - center.z) > 12.0
						|| !riverRock(at.x, at.z, level)) continue;
				boolean retained = true;
				for (int[] d : CARDINALS) retained &= solid(at.x + d[0], level, at.z + d[1]);
				if (!retained) continue;
				result.add(key(at.x, at.z));
				for (int[] d : CARDINALS) {
					int x = at.x + d[0], z = at.z + d[1];
					queue.add(new Node(x, z, Math.hypot(x - center.x, z - center.z)
							+ field(x, z, 8, 411L) * 6.0 + Math.max(0, column(x, z).top - level) * 0.40));
				}
			}
			return result;
		}

		private boolean riverRock(int x, int z, int level) {
			// In high-plateau mode, once any feature exists, a column is refused when an existing
			// cell sits at any of the nine points offset by -4, 0 or 4 on each axis.
			if (this.highPlateaus && !this.features.isEmpty()) {
				for (int dx : new int[]{-4, 0, 4}) for (int dz : new int[]{-4, 0, 4}) {
					if (this.cells.containsKey(key(x + dx, z + dz))) return false;
				}
			}
			Column rock = column(x, z);
			// Rock top must lie from the level up to 12 above it, with solid reaching at least 8
			// below the level.
			return rock.top >= level && rock.top <= level + MAX_RIVER_BANK_CARVE
					&& rock.solidBottom <= level - 8;
		}

		/**
		 * For each connected group of allowed nodes, a double breadth-first sweep finds two
		 * far-apart ends, which are then joined by the cheapest path. Groups under 36 nodes are
		 * skipped, and the path with the most nodes wins.
		 */
		private List<Point> longestRoute(Set<Long> allowed, int level) {
			Set<Long> remaining = new HashSet<>(allowed);
			List<Point> longest = List.of();
			while (!remaining.isEmpty()) {
				long start = remaining.stream().min(Long::compare).orElseThrow();
				Map<Long, Long> first = routeTree(start, allowed);
				remaining.removeAll(first.keySet());
				if (first.size() < 36) continue;
				// routeTree returns nodes in visit order, so the last key is one of the nodes
				// farthest from start in steps.
				long far = lastKey(first);
				Map<Long, Long> second = routeTree(far, first.keySet());
				long end = lastKey(second);
				// The shaped search runs inside the same group, so the parent walk from end is
				// expected to reach far.
				Map<Long, Long> shaped = riverRouteTree(far, end, first.keySet(), level);
				List<Point> path = new ArrayList<>();
				for (long at = end;; at = shaped.get(at)) {
					path.add(point(at));
					if (at == far) break;
				}
				if (path.size() > longest.size()) longest = path;
			}
			return longest;
		}

		/**
		 * Dijkstra over 8-neighbour steps of 4 blocks. Each step costs its length times (1 + 0.14
		 * per block of rock above the level + 1.8 times noise). The search stops once end is
		 * popped; the start is its own parent.
		 */
		private Map<Long, Long> riverRouteTree(long start, long end, Set<Long> allowed, int level) {
			Map<Long, Long> parent = new HashMap<>();
			Map<Long, Double> costs = new HashMap<>();
			PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
			Point origin = point(start);
			parent.put(start, start);
			costs.put(start, 0.0);
			queue.add(new Node(origin.x, origin.z, 0.0));
			while (!queue.isEmpty()) {
				Node at = queue.remove();
				long current = key(at.x, at.z);
				// Skips queue entries made stale by a cheaper path found later.
				if (at.cost > costs.getOrDefault(current, Double.POSITIVE_INFINITY)) continue;
				if (current == end) break;
				for (int[] d : NEIGHBORS) {
					int x = at.x + d[0] * 4;
					int z = at.z + d[1] * 4;
					long next = key(x, z);
					if (!allowed.contains(next)) continue;
					double cost = at.cost + Math.hypot(d[0], d[1]) * (1.0
							+ Math.max(0, column(x, z).top - level) * 0.14
							+ field(x, z, 27, 8113L) * 1.8);
					if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
					parent.put(next, current);
					costs.put(next, cost);
					queue.add(new Node(x, z, cost));
				}
			}
			return parent;
		}

		/**
		 * Smooths the 4-spaced route in three stages and then rasterizes it into unit steps.
		 */
		private List<Point> smoothRoute(List<Point> coarsePath) {
			record Smooth(double x, double z) {
			}
			List<Smooth> values = coarsePath.stream().map(p -> new Smooth(p.x, p.z)).toList();
			for (int pass = 0; pass < 2; pass++) {
				List<Smooth> next = new ArrayList<>();
				for (int i = 0; i < values.size(); i++) {
					if (i == 0 || i == values.size() - 1) { next.add(values.get(i)); continue; }
					double x = 0.0;
					double z = 0.0;
					double sum = 0.0;
					// Triangular weights 1,2,3,4,5,4,3,2,1 sum to 25. Indices are clamped at the
					// ends, and the two endpoints are never moved.
					for (int offset = -4; offset <= 4; offset++) {
						int weight = 5 - Math.abs(offset);
						Smooth p = values.get(Math.clamp(i + offset, 0, values.size() - 1));
						x += p.x * weight;
						z += p.z * weight;
						sum += weight;
					}
					next.add(new Smooth(x / sum, z / sum));
				}
				values = next;
			}
			// Each corner-cutting pass replaces every segment with its quarter points and keeps
			// both ends, so n points become 2n.
			for (int pass = 0; pass < 2; pass++) {
				List<Smooth> next = new ArrayList<>();
				next.add(values.getFirst());
				for (int i = 1; i < values.size(); i++) {
					Smooth a = values.get(i - 1);
					Smooth b = values.get(i);
					next.add(new Smooth(a.x * 0.75 + b.x * 0.25, a.z * 0.75 + b.z * 0.25));
					next.add(new Smooth(a.x * 0.25 + b.x * 0.75, a.z * 0.25 + b.z * 0.75));
				}
				next.add(values.getLast());
				values = next;
			}
			List<Point> path = new ArrayList<>();
			for (int i = 1; i < values.size(); i++) {
				Smooth a = values.get(i - 1);
				Smooth b = values.get(i);
				// Steps follow the larger axis difference. From (0,0) to (3,1) it takes 3 steps
				// giving (0,0),(1,0),(2,1),(3,1), with consecutive repeats dropped.
				int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(b.x - a.x), Math.abs(b.z - a.z))));
				for (int step = 0; step <= steps; step++) {
					double t = step / (double) steps;
					Point p = new Point((int) Math.round(a.x + (b.x - a.x) * t),
							(int) Math.round(a.z + (b.z - a.z) * t));
					if (path.isEmpty() || !path.getLast().equals(p)) path.add(p);
				}
			}
			return path;
		}

		/**
		 * Breadth-first search over 4-spaced lattice nodes with 8 neighbours; the LinkedHashMap
		 * records visit order, and the start is its own parent.
		 */
		private Map<Long, Long> routeTree(long start, Set<Long> allowed) {
			Map<Long, Long> parent = new LinkedHashMap<>();
			ArrayDeque<Long> queue = new ArrayDeque<>();
			parent.put(start, start);
			queue.add(start);
			while (!queue.isEmpty()) {
				long current = queue.removeFirst();
				Point at = point(current);
				for (int[] d : NEIGHBORS) {
					long next = key(at.x + d[0] * 4, at.z + d[1] * 4);
					if (allowed.contains(next) && !parent.containsKey(next)) {
						parent.put(next, current);
						queue.addLast(next);
					}
				}
			}
			return parent;
		}

		/**
		 * Returns 0 for an empty map; every caller passes a map that holds at least its start.
		 */
		private long lastKey(Map<Long, Long> values) {
			long result = 0L;
			for (long key : values.keySet()) result = key;
			return result;
		}

		/**
		 * Places at most one spring that pours into the first river. Banks with the highest carve
		 * top are tried first, along with each cardinal neighbour that has no cell.
		 */
		private void addRiverSpring() {
			Feature river = this.features.stream().filter(f -> f.kind == Kind.RIVER).findFirst().orElse(null);
			if (river == null) return;
			List<Cell> bank = this.cells.values().stream()
					.filter(c -> c.featureId == river.id)
					.sorted(Comparator.comparingInt(Cell::carveTop).reversed()
							.thenComparingInt(Cell::x).thenComparingInt(Cell::z)).toList();
			for (Cell wet : bank) for (int[] d : CARDINALS) {
				int x = wet.x + d[0], z = wet.z + d[1];
				if (this.cells.containsKey(key(x, z))) continue;
				for (int height : new int[]{8, 7, 6, 5}) {
					int y = wet.waterY + height;
					// The source height must not exceed the wet cell's carve top.
					if (wet.carveTop < y) continue;
					Position source = new Position(x, y, z);
					Position outlet = new Position(wet.x, y, wet.z);
					boolean safe = true;
					// The source column must be solid from 3 below to 1 above, and every side wall
					// except the one facing the river must be solid.
					for (int sy = y - 3; sy <= y + 1; sy++)
						safe &= flowSolid(new Position(x, sy, z), outlet);
					for (int[] side : CARDINALS) if (side[0] != -d[0] || side[1] != -d[1])
						safe &= flowSolid(new Position(x + side[0], y, z + side[1]), outlet);
					if (!safe) continue;
					Flow flow = traceSpring(source, outlet);
					// The traced water must enter the river's water body, between its bed and its
					// surface.
					if (flow == null || flow.volume().stream().noneMatch(p -> {
						Cell c = this.cells.get(key(p.x(), p.z()));
						return c != null && c.featureId == river.id && p.y() <= c.waterY && p.y() > c.bedY;
					})) continue;
					// The id depends only on the seed, which fits because at most one river spring
					// is added.
					long id = mix(this.seed ^ 0xA81BE2L);
					this.springs.add(new Spring(id, source, outlet, flow.path(), flow.bounds()));
					this.springFlow.addAll(flow.volume());
					return;
				}
			}
		}

		private List<Candidate> candidates() {
			// The coarse heights stored here are also read later by addRiver and by both spring
			// searches.
			for (int x = -RADIUS; x <= RADIUS; x += GRID) for (int z = -RADIUS; z <= RADIUS; z += GRID) {
				if (inside(x, z, RADIUS)) this.coarse.put(key(x, z), coarseTop(x, z));
			}
			List<Candidate> result = new ArrayList<>();
			// Same 8-spaced lattice as the coarse scan, kept within 168 of the origin.
			for (int x = -RADIUS + 8; x < RADIUS; x += GRID) for (int z = -RADIUS + 8; z < RADIUS; z += GRID) {
				int height = this.coarse.getOrDefault(key(x, z), -1);
				if (height < 64 || !inside(x, z, 168)) continue;
				double average = 0.0;
				boolean safe = true;
				for (int[] d : CARDINALS) {
					int neighbor = this.coarse.getOrDefault(key(x + d[0] * GRID, z + d[1] * GRID), -1);
					// A missing neighbour reads as -1 and rejects the candidate, as does a step of
					// more than 16.
					if (neighbor < 64 || Math.abs(neighbor - height) > 16) safe = false;
					average += neighbor * 0.25;
				}
				// A centre lower than its neighbours ranks higher; for example height 70 with a
				// neighbour mean of 74 scores 8 plus up to 3 of noise.
				if (safe) result.add(new Candidate(x, z, (average - height) * 2.0 + random(this.seed + 2L, x, z) * 3.0));
			}
			result.sort(Comparator.comparingDouble(Candidate::score).reversed()
					.thenComparingInt(Candidate::x).thenComparingInt(Candidate::z));
			return result;
		}

		private int coarseTop(int x, int z) {
			// Steps down 4 at a time, so the result may lie up to 3 below the true top; -1 means
			// nothing solid was found down to 32.
			for (int y = 383; y >= 32; y -= 4) if (solid(x, y, z)) return y;
			return -1;
		}

		private Column column(int x, int z) {
			long key = key(x, z);
			Column old = this.columns.get(key);
			if (old != null) return old;
			int top = -1;
			for (int y = 383; y >= 24; y--) if (solid(x, y, z)) { top = y; break; }
			int bottom = top;
			// A column with no solid block keeps -1 for both values.
			if (top >= 0) while (bottom > Math.max(16, top - 40) && solid(x, bottom - 1, z)) bottom--;
			Column created = new Column(top, bottom);
			this.columns.put(key, created);
			return created;
		}

		private boolean eligible(int x, int z, int level) {
			// Level must be within 32 to 382 and the column strictly within 190 of the origin. A
			// column already wet at another level is refused.
			if (level < 32 || level >= 383 || !inside(x, z, 190)) return false;
			Cell old = this.cells.get(key(x, z));
			if (old != null && old.hasWater() && old.waterY != level) return false;
			Column column = column(x, z);
			// Rock top must lie from level-3 up to level+5, with solid at least 4 below min(top,
			// level-1). For example, level 70 and top 68 need a solid bottom of 64 or lower.
			return column.top >= level - 3 && column.top < level + 6 && column.solidBottom <= Math.min(column.top, level - 1) - 4;
		}

		private Set<Long> growBasin(Point center, int level, int target) {
			if (!eligible(center.x, center.z, level)) return null;
			Set<Long> wet = new HashSet<>();
			Map<Long, Double> costs = new HashMap<>();
			PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
			queue.add(new Node(center.x, center.z, 0.0));
			costs.put(key(center.x, center.z), 0.0);
			// Cheapest-first growth within 40 blocks. Rock above the level adds 0.8 per block to a
			// step, so growth prefers low ground; it stops at the target size.
			while (!queue.isEmpty() && wet.size() < target) {
				Node current = queue.remove();
				if (current.cost > costs.getOrDefault(key(current.x, current.z), Double.POSITIVE_INFINITY)) continue;
				if (!eligible(current.x, current.z, level)) continue;
				wet.add(key(current.x, current.z));
				for (int[] d : NEIGHBORS) {
					int x = current.x + d[0], z = current.z + d[1];
					if (Math.hypot(x - center.x, z - center.z) > 40.0 || wet.contains(key(x, z)) || !eligible(x, z, level)) continue;
					double step = Math.hypot(d[0], d[1]) * (1.0
							+ Math.max(0, column(x, z).top - level) * 0.80
							+ terrainNoise(x, z) * 4.5 + field(x + 71, z - 93, 21, 107L) * 3.5);
					double cost = current.cost + step;
					if (cost >= costs.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
					costs.put(key(x, z), cost);
					queue.add(new Node(x, z, cost));
				}
			}
			// Cells joined only diagonally are dropped, leaving the part edge-connected to the
			// centre.
			wet = connectedTo(wet, key(center.x, center.z));
			// Needs at least min(target, 30) columns; null makes build try the next level.
			if (wet.size() < Math.min(target, 30)) return null;
			// Absorb every lower neighbouring column so the sheet has no dry holes; give up if that grows too far
			List<Long> work = new ArrayList<>(wet);
			for (int i = 0; i < work.size(); i++) {
				Point point = point(work.get(i));
				for (int[] d : CARDINALS) {
					int x = point.x + d[0], z = point.z + d[1];
					long neighbor = key(x, z);
					if (wet.contains(neighbor) || column(x, z).top >= level) continue;
					if (wet.size() >= 1200 || !(Math.hypot(x - center.x, z - center.z) <= 48.0)
							|| !eligible(x, z, level)) return null;
					wet.add(neighbor);
					work.add(neighbor);
				}
			}
			return wet;
		}

		/**
		 * Builds pond cells: edge depth 1, interior 2 or 3 by noise. Returns null when any column
		 * breaks the depth or floor rules.
		 */
		private Map<Long, Cell> waterCells(Set<Long> footprint, int level, long id) {
			Map<Long, Cell> result = new HashMap<>();
			for (long key : footprint) {
				Point p = point(key);
				if (!eligible(p.x, p.z, level)) return null;
				boolean edge = false;
				for (int[] d : CARDINALS) edge |= !footprint.contains(key(p.x + d[0], p.z + d[1]));
				Column column = column(p.x, p.z);
				// Depth is at least level-top+1, so the bed sits under the rock top. For example,
				// level 70 with top 67 gives depth 4 and bed 66.
				int depth = Math.max(level - column.top + 1, edge ? 1 : 2 + (terrainNoise(p.x, p.z) > 0.55 ? 1 : 0));
				// Rock standing above the level uses up part of the depth cap; top 72 at level 70
				// leaves a cap of 6.
				depth = Math.min(depth, MAX_DEPTH - Math.max(0, column.top - level));
				if (depth < 1 || depth > MAX_DEPTH) return null;
				int bed = level - depth;
				if (column.top < bed || column.solidBottom > bed - 2) return null;
				ShoreMaterial material = wetMaterial(p.x, p.z, edge);
				int sedimentDepth = sedimentDepth(p.x, p.z);
				// The solid floor must reach below the sediment layer as well as below the bed.
				if (column.solidBottom > bed - sedimentDepth - 1) return null;
				result.put(key, new Cell(p.x, p.z, level, bed, Math.max(level, column.top), material, id, sedimentDepth));
			}
			return result;
		}

		/**
		 * Lake depth grows with distance from the shore: 1 at the edge, plus 1 per step inward,
		 * capped at MAX_DEPTH.
		 */
		private Map<Long, Cell> lakeCells(Set<Long> footprint, int level, long id) {
			Map<Long, Integer> distance = new HashMap<>();
			ArrayDeque<Long> queue = new ArrayDeque<>();
			// Every column with a cardinal neighbour outside the footprint starts the
			// breadth-first search at distance 0.
			for (long k : footprint) {
				Point at = point(k);
				for (int[] d : CARDINALS) if (!footprint.contains(key(at.x + d[0], at.z + d[1]))) {
					distance.put(k, 0);
					queue.addLast(k);
					break;
				}
			}
			while (!queue.isEmpty()) {
				long k = queue.removeFirst();
				Point at = point(k);
				for (int[] d : CARDINALS) {
					long next = key(at.x + d[0], at.z + d[1]);
					if (footprint.contains(next) && !distance.containsKey(next)) {
						distance.put(next, distance.get(k) + 1);
						queue.addLast(next);
					}
				}
			}
			Map<Long, Cell> result = new HashMap<>();
			for (long k : footprint) {
				Point at = point(k);
				if (!eligible(at.x, at.z, level)) return null;
				Column rock = column(at.x, at.z);
				int sediment = sedimentDepth(at.x, at.z);
				// For example, distance 3 wants depth 4. At level 70 with top 70, solid bottom 60
				// and sediment 4, the floor limit is 5, so depth 4 and bed 66.
				int wanted = Math.max(level - rock.top + 1, Math.min(MAX_DEPTH, 1 + distance.get(k)));
				int depth = Math.min(wanted, Math.min(level - rock.solidBottom - sediment - 1,
						MAX_LAKE_CARVE - Math.max(0, rock.top - level)));
				// Fails when the floor or carve limit leaves no depth, or when the rock top lies
				// below the bed.
				if (depth < 1 || rock.top < level - depth) return null;
				int bed = level - depth;
				result.put(k, new Cell(at.x, at.z, level, bed, Math.max(level, rock.top),
						wetMaterial(at.x, at.z, distance.get(k) == 0), id, sediment));
			}
			return result;
		}

		/**
		 * Checks that the three blocks down to bedY-2 are solid and that each side wall holds the
		 * water. A neighbour is looked up first in the new sheet, then among existing cells.
		 */
		private boolean contained(Map<Long, Cell> wet) {
			for (Cell cell : wet.values()) {
				for (int y = cell.bedY - 2; y <= cell.bedY; y++) if (!solid(cell.x, y, cell.z)) return false;
				for (int[] d : CARDINALS) {
					int x = cell.x + d[0], z = cell.z + d[1];
					Cell neighbor = wet.get(key(x, z));
					if (neighbor == null) neighbor = this.cells.get(key(x, z));
					for (int y = cell.bedY + 1; y <= cell.waterY; y++) {
						// Beside a dry column or a shore cell, every block from just above the bed
						// up to the water level must be solid.
						if (neighbor == null || !neighbor.hasWater()) {
							if (!solid(x, y, z)) return false;
							continue;
						}
						// Touching water at a different level rejects the sheet; at the same
						// level, water may connect above the neighbour's bed.
						if (neighbor.waterY != cell.waterY) return false;
						if (y > neighbor.bedY) continue;
						if (!solid(x, y, z)) return false;
					}
				}
			}
			return true;
		}

		/**
		 * Columns already holding water keep their old cell and are not counted, though they still
		 * widen the bounds.
		 */
		private void addFeature(long id, Kind kind, int level, List<Point> path, Map<Long, Cell> wet) {
			int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
			int count = 0;
			for (Cell cell : wet.values()) {
				Cell old = this.cells.get(key(cell.x, cell.z));
				if (old == null || !old.hasWater()) {
					this.cells.put(key(cell.x, cell.z), cell);
					count++;
				}
				minX = Math.min(minX, cell.x);
				minZ = Math.min(minZ, cell.z);
				maxX = Math.max(maxX, cell.x);
				maxZ = Math.max(maxZ, cell.z);
			}
			this.features.add(new Feature(id, kind, level, path, count, new Bounds(minX, minZ, maxX, maxZ)));
		}

		/**
		 * Edge-connected flood from start; start is always included, even when the footprint lacks
		 * it.
		 */
		private static Set<Long> connectedTo(Set<Long> footprint, long start) {
			Set<Long> connected = new HashSet<>();
			List<Long> work = new ArrayList<>();
			connected.add(start);
			work.add(start);
			for (int i = 0; i < work.size(); i++) {
				Point point = point(work.get(i));
				for (int[] d : CARDINALS) {
					long next = key(point.x + d[0], point.z + d[1]);
					if (footprint.contains(next) && connected.add(next)) work.add(next);
				}
			}
			return connected;
		}

		private record ShoreNode(int x, int z, int level, long feature, double cost) {
		}

		/**
		 * Multi-source Dijkstra from every wet column. Each node carries its source's water level
		 * and feature id, turning reachable dry columns into shore cells with waterY -1.
		 */
		private void addSedimentSheets() {
			Comparator<ShoreNode> order = Comparator.comparingDouble(ShoreNode::cost)
					.thenComparingInt(ShoreNode::x).thenComparingInt(ShoreNode::z)
					.thenComparingLong(ShoreNode::feature);
			Set<Long> rivers = this.features.stream().filter(f -> f.kind == Kind.RIVER).map(Feature::id).collect(Collectors.toSet());
			PriorityQueue<ShoreNode> queue = new PriorityQueue<>(order);
			Map<Long, Double> best = new HashMap<>();
			for (Cell cell : this.cells.values()) if (cell.hasWater()) {
				queue.add(new ShoreNode(cell.x, cell.z, cell.waterY, cell.featureId, 0.0));
				best.put(key(cell.x, cell.z), 0.0);
			}
			while (!queue.isEmpty()) {
				ShoreNode node = queue.remove();
				if (node.cost > best.getOrDefault(key(node.x, node.z), Double.POSITIVE_INFINITY)) continue;
				boolean riverBank = rivers.contains(node.feature);
				Column column = column(node.x, node.z);
				Cell existing = this.cells.get(key(node.x, node.z));
				if (existing == null) {
					// Columns within 4 blocks of any existing spring source are left as rock.
					boolean springRock = this.springs.stream().anyMatch(spring ->
							Math.abs(spring.source().x() - node.x) <= 4 && Math.abs(spring.source().z() - node.z) <= 4);
					// A rejected dry column also stops the spread through it, because the
					// expansion below is skipped.
					if (springRock) continue;
					// Reach is 18 to 24 for river banks and 9 to 19 for other water, set by noise.
					double extent = riverBank ? 18.0 + field(node.x, node.z, 25, 131L) * 6.0
							: 9.0 + field(node.x, node.z, 25, 131L) * 10.0;
					if (node.cost > extent) continue;
					int delta = column.top - node.level;
					if (delta < 0 || delta > (riverBank ? 14 : 5)) continue;
					// The bed rises one block per 2.5 of cost on river banks, or per 4.5
					// elsewhere. For example, lake level 70, top 73 and cost 9 give terrace 72 and
					// bed 72; the bed never drops below the level or more than the cut below the
					// top.
					int terrace = node.level + (int) Math.floor(node.cost / (riverBank ? 2.5 : 4.5));
					int cut = riverBank ? MAX_RIVER_BANK_CARVE : 2;
					int bed = Math.max(node.level, Math.max(column.top - cut, Math.min(column.top, terrace)));
					int depth = sedimentDepth(node.x, node.z);
					if (column.solidBottom > bed - depth - 1) continue;
					boolean safe = true;
					for (int[] d : CARDINALS) {
						Cell next = this.cells.get(key(node.x + d[0], node.z + d[1]));
						// The bed may not sit below the water level of an adjacent wet column.
						if (next != null && next.hasWater() && bed < next.waterY) safe = false;
					}
					if (!safe) continue;
					ShoreMaterial material = dryMaterial(node.x, node.z, node.cost / extent);
					this.cells.put(key(node.x, node.z), new Cell(node.x, node.z, -1, bed, column.top, material, node.feature, depth));
				}
				for (int[] d : NEIGHBORS) {
					int x = node.x + d[0], z = node.z + d[1];
					if (!inside(x, z, 190)) continue;
					Cell water = this.cells.get(key(x, z));
					if (water != null && water.hasWater()) continue;
					Column next = column(x, z);
					// Expansion enters only dry columns whose top is from the level up to 14 above
					// for rivers, or 5 above otherwise, and stops at a cost of 24 or 19.
					if (next.top < node.level || next.top > node.level + (riverBank ? 14 : 5)) continue;
					double cost = node.cost + Math.hypot(d[0], d[1]) * (0.70
							+ Math.abs(next.top - column.top) * 0.32 + field(x, z, 12, 211L) * 0.60);
					if (cost > (riverBank ? 24 : 19) || cost >= best.getOrDefault(key(x, z), Double.POSITIVE_INFINITY)) continue;
					best.put(key(x, z), cost);
					queue.add(new ShoreNode(x, z, node.level, node.feature, cost));
				}
			}
		}

		private int sedimentDepth(int x, int z) {
			// field stays below 1, so this gives 3, 4 or 5.
			return 3 + (int) (field(x, z, 15, 319L) * 2.999);
		}

		/**
		 * A blend of coarse and fine noise chooses stone, gravel, sand or, for inner columns only,
		 * clay.
		 */
		private ShoreMaterial wetMaterial(int x, int z, boolean edge) {
			double geology = field(x, z, 24, 503L) * 0.75 + field(x, z, 7, 509L) * 0.25;
			if (geology < 0.46) return ShoreMaterial.STONE;
			if (geology < 0.65) return ShoreMaterial.GRAVEL;
			return !edge && geology > 0.78 ? ShoreMaterial.CLAY : ShoreMaterial.SAND;
		}

		private ShoreMaterial dryMaterial(int x, int z, double distance) {
			double geology = field(x, z, 24, 503L) * 0.75 + field(x, z, 7, 509L) * 0.25;
			double grass = field(x + 103, z - 137, 19, 521L);
			// Grass wins when its noise exceeds 0.62 or the column is far enough out; with grass
			// noise 0.2 the threshold is 0.73 of the reach.
			if (grass > 0.62 || distance > 0.60 + grass * 0.65) return ShoreMaterial.GRASS;
			if (geology < 0.46) return ShoreMaterial.STONE;
			if (geology < 0.65) return ShoreMaterial.GRAVEL;
			return ShoreMaterial.SAND;
		}

		private record Cliff(int x, int z, int dx, int dz, double score) {
		}

		/**
		 * reach counts the sideways steps still allowed before the water must fall again.
		 */
		private record FlowNode(Position position, int reach) {
		}

		private record Flow(Set<Position> volume, List<Position> path, FlowBounds bounds) {
		}

		/**
		 * Finds cliff faces on the coarse lattice out to 264 and places springs in them until
		 * three springs exist in total, including those placed earlier.
		 */
		private void addSprings() {
			List<Cliff> cliffs = new ArrayList<>();
			for (int x = -264; x <= 264; x += GRID) for (int z = -264; z <= 264; z += GRID) {
				if (!inside(x, z, 264)) continue;
				// Coarse heights beyond the first scan are computed on demand and cached.
				int top = this.coarse.computeIfAbsent(key(x, z), ignored -> coarseTop(point(ignored).x, point(ignored).z));
				if (top < 88) continue;
				for (int[] d : CARDINALS) {
					int nx = x + d[0] * GRID, nz = z + d[1] * GRID;
					int lower = this.coarse.computeIfAbsent(key(nx, nz), ignored -> coarseTop(point(ignored).x, point(ignored).z));
					// A cliff needs a top of at least 88 and a neighbour 16 or more lower. The
					// drop is capped at 64 and weighted by 0.06, then up to 3 of noise is added.
					if (top - lower >= 16) cliffs.add(new Cliff(x, z, d[0], d[1],
							Math.min(64, top - lower) * 0.06
									+ random(this.seed + 811L, x + d[0], z + d[1]) * 3.0));
				}
			}
			cliffs.sort(Comparator.comparingDouble(Cliff::score).reversed()
					.thenComparingInt(Cliff::x).thenComparingInt(Cliff::z)
					.thenComparingInt(Cliff::dx).thenComparingInt(Cliff::dz));
			int attempts = 0;
			for (Cliff cliff : cliffs) {
				if (this.springs.size() >= 3 || attempts++ >= 160) break;
				boolean placed = false;
				for (int tangent : new int[]{0, -2, 2, -4, 4}) {
					for (int along = 0; along < 8; along++) {
						// tangent moves sideways along the face, using the perpendicular (-dz,
						// dx); along steps toward the drop.
						int x = cliff.x + cliff.dx * along - cliff.dz * tangent;
						int z = cliff.z + cliff.dz * along + cliff.dx * tangent;
						if (!inside(x, z, 266)) continue;
						int ox = x + cliff.dx, oz = z + cliff.dz;
						Column rock = column(x, z), outletColumn = column(ox, oz);
						if (rock.top < 80 || rock.top - outletColumn.top < 14) continue;
						// Tries heights every 3 from 5 below the top down to this floor. For
						// example, top 120 and outlet top 100 give floor 108 and tries at 115, 112
						// and 109.
						int floor = Math.max(64, Math.max(rock.top - 20, outletColumn.top() + 8));
						for (int y = rock.top - 5; y >= floor; y -= 3) {
							Position source = new Position(x, y, z);
							Position outlet = new Position(ox, y, oz);
							if (!separatedSpring(source) || !springNiche(source, cliff.dx, cliff.dz)) continue;
							if (nearModifiedGround(source, PopulationHydrology.RADIUS / 6)) continue;
							Flow flow = traceSpring(source, outlet);
							// The water must fall at least 12 blocks below the source.
							if (flow == null || flow.bounds().minY() > y - 12) continue;
							// The id mixes the seed with the current spring count, so it depends
							// on placement order.
							long id = mix(this.seed ^ (6_259_110L + this.springs.size() * -7_046_029_254_386_353_131L));
							this.springs.add(new Spring(id, source, outlet, flow.path(), flow.bounds()));
							this.springFlow.addAll(flow.volume());
							placed = true;
							break;
						}
						if (placed) break;
					}
					if (placed) break;
				}
			}
		}

		/**
		 * Measures 3-D distance from the source to each cell's vertical span, from bedY minus
		 * sediment up to carveTop, with dy 0 inside that span. Long arithmetic keeps the squares
		 * from overflowing.
		 */
		private boolean nearModifiedGround(Position source, int distance) {
			for (Cell cell : this.cells.values()) {
				int dy = Math.max(Math.max(cell.bedY() - cell.sedimentDepth() - source.y(), 0),
						source.y() - cell.carveTop());
				long dx = source.x() - cell.x();
				long dz = source.z() - cell.z();
				if (dx * dx + dz * dz + (long) dy * dy >= (long) distance * distance) continue;
				return true;
			}
			return false;
		}

		/**
		 * Rejects a source within 64 blocks in 3-D of any spring, or less than 12 blocks above or
		 * below one at any horizontal distance.
		 */
		private boolean separatedSpring(Position source) {
			for (Spring spring : this.springs) {
				double horizontal = Math.hypot(source.x() - spring.source().x(), source.z() - spring.source.z());
				int dy = Math.abs(source.y() - spring.source.y());
				if (Math.hypot(horizontal, dy) < 64.0 || dy < 12) return false;
			}
			return true;
		}

		private record Wall(int x, int y, int z, int dx, int dz, double score) {
		}

		/**
		 * Probes walls every 16 blocks to radius 240 and every 16 down from 32 below the coarse
		 * top to 64. It stops at two springs in total, counting a river spring; its springs also
		 * count toward addSprings' cap of three.
		 */
		private void addLowerWallSprings() {
			List<Wall> candidates = new ArrayList<>();
			for (int x = -240; x <= 240; x += 16) for (int z = -240; z <= 240; z += 16) {
				if (!inside(x, z, 240)) continue;
				int top = this.coarse.computeIfAbsent(key(x, z), ignored -> coarseTop(point(ignored).x, point(ignored).z));
				for (int y = top - 32; y >= 64; y -= 16) {
					if (!solid(x, y, z)) continue;
					for (int[] direction : CARDINALS) {
						// A wall counts when the block 4 out in that direction is open.
						if (solid(x + direction[0] * 4, y, z + direction[1] * 4)) continue;
						candidates.add(new Wall(x, y, z, direction[0], direction[1],
								random(this.seed + 1217L + y, x + direction[0], z + direction[1]) * 3.0
										+ Math.min(100, top - y) * 0.015));
					}
				}
			}
			candidates.sort(Comparator.comparingDouble(Wall::score).reversed()
					.thenComparingInt(Wall::x).thenComparingInt(Wall::z)
					.thenComparingInt(Wall::y).thenComparingInt(Wall::dx).thenComparingInt(Wall::dz));
			int attempts = 0;
			for (Wall candidate : candidates) {
				if (this.springs.size() >= 2 || attempts++ >= 96) break;
				boolean placed = false;
				for (int tangent : new int[]{0, -2, 2}) {
					for (int along = 0; along < 4; along++) {
						int x = candidate.x + candidate.dx * along - candidate.dz * tangent;
						int z = candidate.z + candidate.dz * along + candidate.dx * tangent;
						for (int dy : new int[]{0, 3, -3, 6, -6}) {
							int y = candidate.y + dy;
							// The source must sit at 56 or above and at least 24 below its column
							// top.
							if (y < 56 || column(x, z).top - y < 24) continue;
							Position source = new Position(x, y, z);
							if (!separatedSpring(source) || !springNiche(source, candidate.dx, candidate.dz)
									|| nearModifiedGround(source, PopulationHydrology.RADIUS / 6)) continue;
							Position outlet = new Position(x + candidate.dx, y, z + candidate.dz);
							Flow flow = traceSpring(source, outlet);
							if (flow == null || flow.bounds().minY() > y - 12) continue;
							long id = mix(this.seed ^ (6_259_110L + this.springs.size() * -7_046_029_254_386_353_131L));
							this.springs.add(new Spring(id, source, outlet, flow.path(), flow.bounds()));
							this.springFlow.addAll(flow.volume());
							placed = true;
							break;
						}
						if (placed) break;
					}
					if (placed) break;
				}
			}
		}

		/**
		 * The source column must be solid from 3 below to 1 above and walled on every side except
		 * the opening. The column in front must be open for 9 blocks, from the source level down.
		 */
		private boolean springNiche(Position source, int dx, int dz) {
			for (int y = source.y() - 3; y <= source.y() + 1; y++)
				if (!solid(source.x(), y, source.z())) return false;
			for (int[] d : CARDINALS) if ((d[0] != dx || d[1] != dz)
					&& !solid(source.x() + d[0], source.y(), source.z() + d[1])) return false;
			for (int y = source.y(); y >= source.y() - 8; y--)
				if (solid(source.x() + dx, y, source.z() + dz)) return false;
			return true;
		}

		/**
		 * Breadth-first water spread: falling resets reach to 7, while on solid ground water
		 * spreads sideways losing 1 reach per step. It gives up after 24,000 blocks or when the
		 * outlet is never reached.
		 */
		private Flow traceSpring(Position source, Position outlet) {
			Map<Position, Integer> reach = new HashMap<>();
			Map<Position, Position> parent = new HashMap<>();
			ArrayDeque<FlowNode> queue = new ArrayDeque<>();
			reach.put(source, 7);
			queue.add(new FlowNode(source, 7));
			Position lowest = source;
			while (!queue.isEmpty()) {
				FlowNode node = queue.removeFirst();
				Position at = node.position();
				// A block is reprocessed only with the highest reach recorded for it.
				if (node.reach < reach.getOrDefault(at, -1)) continue;
				if (at.y() < lowest.y()) lowest = at;
				if (reach.size() > 24_000) return null;
				if (at.y() <= 0) continue;
				Position down = new Position(at.x(), at.y() - 1, at.z());
				if (!flowSolid(down, source)) {
					enqueueFlow(down, 7, at, queue, reach, parent);
					continue;
				}
				if (node.reach <= 0) continue;
				for (int[] d : CARDINALS) {
					Position next = new Position(at.x() + d[0], at.y(), at.z() + d[1]);
					if (!flowSolid(next, source)) enqueueFlow(next, node.reach - 1, at, queue, reach, parent);
				}
			}
			if (!reach.containsKey(outlet)) return null;
			int minX = source.x(), maxX = minX, minY = source.y(), maxY = minY, minZ = source.z(), maxZ = minZ;
			for (Position position : reach.keySet()) {
				minX = Math.min(minX, position.x());
				maxX = Math.max(maxX, position.x());
				minY = Math.min(minY, position.y());
				maxY = Math.max(maxY, position.y());
				minZ = Math.min(minZ, position.z());
				maxZ = Math.max(maxZ, position.z());
			}
			List<Position> path = new ArrayList<>();
			// Parents are set on first arrival, so the path follows the first route found from the
			// source to the lowest block.
			for (Position at = lowest; at != null; at = parent.get(at)) path.add(at);
			java.util.Collections.reverse(path);
			return new Flow(Set.copyOf(reach.keySet()), path,
					new FlowBounds(minX, minY, minZ, maxX, maxY, maxZ));
		}

		/**
		 * The source block is always open, and so is a cell's carved span (above its bed, up to
		 * carveTop); everything else follows the density sample.
		 */
		private boolean flowSolid(Position at, Position source) {
			if (at.equals(source)) return false;
			Cell cell = this.cells.get(key(at.x(), at.z()));
			if (cell != null && (at.y() > cell.bedY) && (at.y() <= cell.carveTop))
				return false;
			return solid(at.x(), at.y(), at.z());
		}

		private static void enqueueFlow(Position next, int available, Position from,
											   ArrayDeque<FlowNode> queue, Map<Position, Integer> reach,
											   Map<Position, Position> parent) {
			// Queues the block only when it arrives with more reach than before.
			if (available <= reach.getOrDefault(next, -1)) return;
			if (!reach.containsKey(next)) parent.put(next, from);
			reach.put(next, available);
			queue.addLast(new FlowNode(next, available));
		}

		private boolean nearWater(int x, int z, int distance) {
			for (Feature feature : this.features) {
				// For rivers the first path point is one route end, not the river's middle.
				Point point = feature.path.getFirst();
				if (Math.hypot(x - point.x, z - point.z) < distance) return true;
			}
			return false;
		}

		private boolean solid(int x, int y, int z) {
			this.samples++;
			return this.sampler.sample(x, y, z) > 0.0F;
		}

		private long featureId(int index) {
			return mix(this.seed ^ (5_351_399L + index * -7_046_029_254_386_353_131L));
		}

		private double terrainNoise(int x, int z) {
			return field(x, z, 8, 31L);
		}

		/**
		 * Smooth value noise in [0, 1): random lattice values every scale blocks, blended with
		 * smoothstep weights. For example, scale 8 and x = 12 give cell 1 with weight 0.5.
		 */
		private double field(int x, int z, int scale, long salt) {
			int gx = Math.floorDiv(x, scale), gz = Math.floorDiv(z, scale);
			double tx = smooth(Math.floorMod(x, scale) / (double) scale);
			double tz = smooth(Math.floorMod(z, scale) / (double) scale);
			double a = random(this.seed + salt, gx, gz) * (1.0 - tx)
					+ random(this.seed + salt, gx + 1, gz) * tx;
			double b = random(this.seed + salt, gx, gz + 1) * (1.0 - tx)
					+ random(this.seed + salt, gx + 1, gz + 1) * tx;
			return a * (1.0 - tz) + b * tz;
		}
	}

	private static boolean inside(int x, int z, int radius) {
		// Euclidean distance from the origin, strictly less than radius.
		return Math.hypot(x, z) < radius;
	}

	private static long key(int x, int z) {
		// Packs x into the high 32 bits and z into the low 32; masking stops a negative z from
		// overwriting x, so key(1, -1) is 0x1_FFFF_FFFF.
		return (long) x << 32 | z & 0xFFFF_FFFFL;
	}

	private static Point point(long key) {
		// The arithmetic shift restores a signed x, and the int cast restores z.
		return new Point((int) (key >> 32), (int) key);
	}

	private static double smooth(double t) {
		// Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
		return t * t * (3.0 - 2.0 * t);
	}

	private static double random(long seed, int x, int z) {
		// Uses the top 53 bits of the mixed value, scaled by 2^-53, giving a double in [0, 1) that
		// depends only on seed, x and z.
		return (mix(seed ^ key(x, z)) >>> 11) * 0x1.0p-53;
	}

	/**
	 * Scrambles bits with two xor-shift-multiply rounds and a final xor-shift; equal inputs always
	 * give equal outputs.
	 */
	private static long mix(long value) {
		value = (value ^ value >>> 30) * -4_658_895_280_553_007_687L;
		value = (value ^ value >>> 27) * -7_723_592_293_110_705_685L;
		return value ^ value >>> 31;
	}
}
