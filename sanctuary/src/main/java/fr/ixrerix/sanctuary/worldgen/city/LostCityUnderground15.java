/*
 * Plans and draws underground networks of rooms beneath a city surface plan. plan walks each
 * district, picks flat street or plaza spots as shaft anchors, and grows a network from a vertical
 * access shaft by placing rooms one cell away and joining them with short passages. Each candidate
 * box is checked against terrain through a caching Probe that shares one sampling budget, is given
 * pillar or chain supports where its base lacks rock, and is rejected on collisions with surface
 * parcels or other modules. The best-scoring network of each district is kept if it clashes with
 * no earlier one. render then writes one module's blocks in local coordinates through a block
 * writer.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class LostCityUnderground15 {
	/**
	 * Cap on uncached terrain queries across one plan call; a fresh block lookup costs two samples
	 * and a fresh column-ownership lookup costs one, and Plan rejects counts above it.
	 */
	public static final int MAX_SAMPLES = 180_000;
	/**
	 * Unit steps per direction index: 0 moves toward negative z, 1 toward positive x, 2 toward
	 * positive z and 3 toward negative x, so (d + 2) & 3 is always the opposite direction and bit
	 * d of a module's openings marks the wall on that side.
	 */
	private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};
	/**
	 * Distance between the centers of a parent module and each room connected to it.
	 */
	private static final int CELL = 20;

	private LostCityUnderground15() {
	}

	/**
	 * Terrain questions the planner asks, always through Probe so each answer is cached and
	 * counted against the budget.
	 */
	public interface Terrain {
		boolean solid(int x, int y, int z);

		boolean protectedAt(int x, int y, int z);

		/**
		 * certify rejects a module if any column of its footprint is not owned.
		 */
		boolean owns(int x, int z);
	}

	/**
	 * ACCESS is the vertical shaft from the surface and PASSAGE the corridor between two modules;
	 * the other kinds are rooms that connect places.
	 */
	public enum Kind {ACCESS, SEWER, POOLROOM, GARAGE, PASSAGE, EXPANSION_HALL}

	public enum Type {PILLAR, CHAIN}

	/**
	 * Vertical run of blocks holding a module up: a PILLAR rises from rock below its base, a CHAIN
	 * hangs from rock above its ceiling; the constructor keeps it inside the world and at most
	 * eight blocks tall.
	 */
	public record Support(Type type, int x, int minY, int z, int maxY) {
		public Support {
			if (type == null || minY < 1 || maxY > 382 || minY > maxY || maxY - minY >= 8)
				throw new IllegalArgumentException("Invalid underground support");
		}
	}

	/**
	 * Axis-aligned box in world coordinates whose minY layer is the stone base and minY + 1 the
	 * floor; openings holds one bit per direction index for each wall that has a doorway.
	 */
	public record Module(Kind kind, int minX, int minY, int minZ, int width, int height, int depth, int openings, long seed, List<Support> supports) {
		public Module {
			if (kind == null || width < 5 || depth < 5 || width > 31 || depth > 31 || height < 6 || height > 36 || minY < 8
					|| minY + height > 383 || openings < 0 || openings > 0b1111 || supports.size() > 24)
				throw new IllegalArgumentException("Invalid underground module");
			// Copied before the footprint check so later changes to the caller's list cannot reach
			// the record.
			supports = List.copyOf(supports);
			for (Support support : supports) {
				if (support.x() < minX || support.x() >= minX + width || support.z() < minZ || support.z() >= minZ + depth)
					throw new IllegalArgumentException("Support is outside its module footprint");
			}
		}

		public int floorY() {
			return minY + 1;
		}

		public int maxX() {
			return minX + width - 1;
		}

		public int maxY() {
			return minY + height - 1;
		}

		public int maxZ() {
			return minZ + depth - 1;
		}

		public int centerX() {
			return minX + width / 2;
		}

		public int centerZ() {
			return minZ + depth / 2;
		}

		public int boundsMinX() {
			return minX;
		}

		public int boundsMaxX() {
			return maxX();
		}

		public int boundsMinZ() {
			return minZ;
		}

		public int boundsMaxZ() {
			return maxZ();
		}

		public int boundsMinY() {
			// Supports reach below or above the body, so the vertical bounds stretch to cover
			// them; with no supports the body's own range is returned.
			return Math.min(minY, supports.stream().mapToInt(Support::minY).min().orElse(minY));
		}

		public int boundsMaxY() {
			return Math.max(maxY(), supports.stream().mapToInt(Support::maxY).max().orElse(maxY()));
		}

		public boolean contains(int x, int y, int z) {
			if (x < minX || x > maxX() || z < minZ || z > maxZ()) return false;
			if (y >= minY && y <= maxY()) return true;
			// Outside the body's height a point still counts if it lies in a support's column
			// within that support's recorded range.
			return supports.stream().anyMatch(s -> s.x() == x && s.z() == z && y >= s.minY() && y <= s.maxY());
		}

		/**
		 * Records are immutable, so adding a doorway builds a copy, and the constructor re-runs
		 * all validation.
		 */
		private Module opening(int direction) {
			return new Module(kind, minX, minY, minZ, width, height, depth, openings | (1 << direction), seed, supports);
		}

		private Module supported(List<Support> values) {
			return new Module(kind, minX, minY, minZ, width, height, depth, openings, seed, values);
		}
	}

	public record Network(int startChunkX, int startChunkZ, long seed, List<Module> modules) {
		public Network {
			modules = List.copyOf(modules);
			if (modules.isEmpty() || modules.size() > 21) throw new IllegalArgumentException("Invalid underground network");
			for (Module module : modules) {
				if (Math.abs(Math.floorDiv(module.boundsMinX(), 16) - startChunkX) > 7
						|| Math.abs(Math.floorDiv(module.boundsMaxX(), 16) - startChunkX) > 7
						|| Math.abs(Math.floorDiv(module.boundsMinZ(), 16) - startChunkZ) > 7
						|| Math.abs(Math.floorDiv(module.boundsMaxZ(), 16) - startChunkZ) > 7)
					throw new IllegalArgumentException("Underground network exceeds native reference range");
			}
		}
	}

	public record Plan(List<Network> networks, int samples) {
		public Plan {
			networks = List.copyOf(networks);
			if (samples < 0 || samples > MAX_SAMPLES) throw new IllegalArgumentException("Invalid sampling budget");
		}

		public boolean isEmpty() {
			return networks.isEmpty();
		}

		public boolean contains(int x, int y, int z) {
			return networks.stream().anyMatch(n -> n.modules().stream().anyMatch(m -> m.contains(x, y, z)));
		}
	}

	public static Plan plan(long seed, LostCityPlan surface, Terrain terrain) {
		Probe probe = new Probe(terrain);
		ArrayList<Network> networks = new ArrayList<>();
		for (LostCityPlan.District district : surface.districts()) {
			// A district reached after the budget is spent is skipped without any sampling.
			if (probe.samples >= MAX_SAMPLES) break;
			int centerX = (district.minX() + district.maxX()) / 2, centerZ = (district.minZ() + district.maxZ()) / 2;
			// Up to eight access parcels nearest the district center, by Manhattan distance
			// between centers with ties broken by a seeded hash, each give up to four anchors, and
			// at most 24 anchors are tried in that order.
			List<Anchor> anchors = district.parcels().stream().filter(LostCityUnderground15::accessParcel)
					.sorted(Comparator.<LostCityPlan.Parcel>comparingInt(p -> Math.abs(p.minX() + p.width() / 2 - centerX) + Math.abs(p.minZ() + p.depth() / 2 - centerZ)).thenComparingLong(p -> mix(seed ^ p.seed()))).limit(8)
					.flatMap(p -> anchors(p).stream()).limit(24).toList();
			Network accepted = null;
			// attempts counts network attempts across every anchor and drop of this district and
			// is capped at eight.
			int bestScore = -1, attempts = 0;
			try {
				search:
				for (Anchor anchor : anchors) {
					int x = anchor.parcel().minX() + anchor.localX(), z = anchor.parcel().minZ() + anchor.localZ(), top = anchor.top();
					// Shaft depths tried for each anchor; a floor below y 32 is skipped.
					for (int drop : new int[]{22, 26, 18}) {
						int floor = top - drop;
						if (floor < 32) continue;
						long networkSeed = mix(seed ^ district.seed() ^ anchor.parcel().seed() ^ drop);
						// The shaft spans minY = floor - 1 up to maxY = floor + drop + 2 = top +
						// 2; for top 70 and drop 22 the floor is 48, minY 47, height 26 and maxY
						// 72.
						Module access = new Module(Kind.ACCESS, x - 2, floor - 1, z - 2, 5, drop + 4, 5, 0, networkSeed, List.of());
						access = certify(access, district, surface, probe, false);
						if (access == null) continue;
						for (int attempt = 0; attempt < 4; attempt++) {
							if (attempts++ >= 8 || probe.samples >= MAX_SAMPLES) break search;
							// Adding the attempt number rotates the starting direction, so four
							// attempts from one shaft try all four sides.
							int direction = (roll(networkSeed, 4) + attempt) & 3;
							ArrayList<Module> modules = new ArrayList<>();
							modules.add(access);
							// The first sewer lands at index 1 with its passage at index 2;
							// sharedNetwork branches from index 1 as that sewer.
							if (!connect(modules, 0, Kind.SEWER, direction, district, surface, probe, networkSeed)) continue;
							// Running out of budget here still leaves a consistent list, because
							// connect and link change it only after all their checks pass, so the
							// partial network is still scored.
							try {
								sharedNetwork(modules, direction, district, surface, probe, networkSeed);
							} catch (BudgetExceeded ignored) {
							}
							Network candidate = new Network(district.startChunkX(), district.startChunkZ(), networkSeed, modules);
							int score = networkScore(candidate);
							if (score > bestScore) {
								bestScore = score;
								accepted = candidate;
							}
							// 12_014 is reached, for example, by a hall (10_000), a pool room and
							// a garage (1000 each) and 14 modules, so the search stops once such a
							// network exists.
							if (score >= 12_014 || probe.samples >= MAX_SAMPLES) break search;
						}
					}
				}
			} catch (BudgetExceeded ignored) {
			}
			// A budget failure while certifying a shaft or first sewer ends this district's search
			// but keeps the best network found so far.
			if (accepted != null) {
				Network candidate = accepted;
				// The candidate is dropped whole if any of its modules has bounds, supports
				// included, touching a module of an already accepted network, or a support or
				// hall-foundation clash with one.
				if (networks.stream().noneMatch(n -> n.modules().stream().anyMatch(a -> candidate.modules().stream().anyMatch(b -> boundsOverlap(a, b) || supportConflict(a, b)))))
					networks.add(candidate);
			}
		}
		// samples reports the total spent, which cannot pass MAX_SAMPLES because count throws
		// first.
		return new Plan(networks, probe.samples);
	}

	/**
	 * Halls dominate the score, then pool rooms and garages, with module count deciding ties; one
	 * hall among 7 modules scores 10_007.
	 */
	private static int networkScore(Network network) {
		int score = network.modules().size();
		for (Module module : network.modules()) {
			score += switch (module.kind()) {
				case EXPANSION_HALL -> 10_000;
				case POOLROOM, GARAGE -> 1000;
				default -> 0;
			};
		}
		return score;
	}

	private static void sharedNetwork(List<Module> modules, int direction, LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
		// side turns left or right of the main direction by a seeded choice, and back is the main
		// direction reversed.
		int side = (direction + (roll(seed + 2, 2) == 0 ? 1 : 3)) & 3, back = (direction + 2) & 3;
		// Each attach returns the new room's index or -1, so later steps branch only from rooms
		// that exist.
		int hall = attach(modules, 1, Kind.EXPANSION_HALL, direction, district, surface, probe, mix(seed + 10));
		int junction = attach(modules, 1, Kind.SEWER, side, district, surface, probe, mix(seed + 11));
		int corner = junction < 0 ? -1 : attach(modules, junction, Kind.SEWER, direction, district, surface, probe, mix(seed + 12));
		// corner lies one cell sideways and one ahead of the first sewer and the hall one cell
		// ahead of it, so both sit 20 blocks apart on one line and link can join them, closing a
		// loop.
		if (corner >= 0 && hall >= 0) link(modules, corner, hall, district, surface, probe, mix(seed + 13));
		// If the hall could not go ahead of the first sewer, it is tried ahead of the corner
		// instead.
		if (hall < 0 && corner >= 0) hall = attach(modules, corner, Kind.EXPANSION_HALL, direction, district, surface, probe, mix(seed + 14));
		int pool = attach(modules, 1, Kind.POOLROOM, (side + 2) & 3, district, surface, probe, mix(seed + 15));
		// Without a junction the garage attaches to the first sewer on the same side.
		int garage = attach(modules, junction < 0 ? 1 : junction, Kind.GARAGE, side, district, surface, probe, mix(seed + 16));
		if (pool >= 0) attach(modules, pool, Kind.SEWER, back, district, surface, probe, mix(seed + 17));
		if (garage >= 0) attach(modules, garage, Kind.SEWER, back, district, surface, probe, mix(seed + 18));
		if (corner >= 0 && hall >= 0 && modules.size() <= 19) attach(modules, corner, Kind.SEWER, side, district, surface, probe, mix(seed + 19));
	}

	/**
	 * A successful connect appends the room and then its passage, so the room's index is the list
	 * size before the call; refusing above 19 modules keeps the two additions within the 21 that
	 * Network allows.
	 */
	private static int attach(List<Module> modules, int parent, Kind kind, int direction, LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
		if (modules.size() > 19) return -1;
		int index = modules.size();
		return connect(modules, parent, kind, direction, district, surface, probe, seed) ? index : -1;
	}

	/**
	 * Only building-free street or plaza parcels at least 5 by 5 can host the 5 by 5 shaft.
	 */
	private static boolean accessParcel(LostCityPlan.Parcel p) {
		return (p.kind() == LostCityPlan.Kind.STREET || p.kind() == LostCityPlan.Kind.PLAZA) && p.width() >= 5 && p.depth() >= 5 && p.floors() == 0;
	}

	private record Anchor(LostCityPlan.Parcel parcel, int localX, int localZ, int top) {
	}

	/**
	 * A plaza gives one candidate only when at least 17 by 17; a street gives candidates along its
	 * longer axis, two blocks in from each end, on its middle line; the four nearest the parcel
	 * center are kept.
	 */
	private static List<Anchor> anchors(LostCityPlan.Parcel p) {
		ArrayList<Anchor> values = new ArrayList<>();
		if (p.kind() == LostCityPlan.Kind.PLAZA) {
			if (p.width() >= 17 && p.depth() >= 17) addAnchor(values, p, 3, p.depth() / 2);
		} else if (p.width() >= p.depth()) {
			for (int x = 2; x <= p.width() - 3; x++) addAnchor(values, p, x, p.depth() / 2);
		} else {
			for (int z = 2; z <= p.depth() - 3; z++) addAnchor(values, p, p.width() / 2, z);
		}
		values.sort(Comparator.comparingInt(a -> Math.abs(a.localX() - p.width() / 2) + Math.abs(a.localZ() - p.depth() / 2)));
		return values.stream().limit(4).toList();
	}

	/**
	 * An anchor needs the whole 5 by 5 square around it at one surface height, matching the
	 * shaft's footprint; any step in height drops it.
	 */
	private static void addAnchor(List<Anchor> values, LostCityPlan.Parcel p, int cx, int cz) {
		int top = p.surfaceY(cx, cz);
		for (int z = cz - 2; z <= cz + 2; z++)
			for (int x = cx - 2; x <= cx + 2; x++) if (p.surfaceY(x, z) != top) return;
		values.add(new Anchor(p, cx, cz, top));
	}

	/**
	 * Places a room one cell away at the parent's minY, then a corridor between them. Cheap
	 * overlap tests run before each certify because certify spends samples, and support checks
	 * follow certify because supports exist only after it. The list changes only at the end: the
	 * parent gains a doorway, then room and passage are appended.
	 */
	private static boolean connect(List<Module> modules, int parentIndex, Kind kind, int direction, LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
		Module parent = modules.get(parentIndex);
		int x = parent.centerX() + DX[direction] * CELL, z = parent.centerZ() + DZ[direction] * CELL;
		// Rooms are square: sewers 9, halls 25, pool rooms and garages 17 across; garages are 8
		// tall, halls 10 and other rooms 7.
		int width = kind == Kind.SEWER ? 9 : kind == Kind.EXPANSION_HALL ? 25 : 17;
		int height = kind == Kind.GARAGE ? 8 : kind == Kind.EXPANSION_HALL ? 10 : 7;
		// The new room's doorway is on the wall facing back toward the parent.
		Module room = new Module(kind, x - width / 2, parent.minY(), z - width / 2, width, height, width, 1 << ((direction + 2) & 3), seed, List.of());
		for (Module existing : modules) if (overlap(room, existing)) return false;
		room = certify(room, district, surface, probe, false);
		if (room == null) return false;
		for (Module existing : modules) if (supportConflict(room, existing)) return false;
		Module passage = corridor(parent, room, direction, mix(seed));
		if (passage == null) return false;
		for (int i = 0; i < modules.size(); i++) if (i != parentIndex && overlap(passage, modules.get(i))) return false;
		// One passage in four may hang free, skipping the 48 percent solid-rock rule in certify.
		passage = certify(passage, district, surface, probe, roll(seed, 4) == 0);
		if (passage == null) return false;
		if (supportConflict(passage, room)) return false;
		for (Module existing : modules) if (supportConflict(passage, existing)) return false;
		modules.set(parentIndex, parent.opening(direction));
		modules.add(room);
		modules.add(passage);
		return true;
	}

	/**
	 * Builds a 5-wide, 6-tall passage centered on the room's cross coordinate, running from the
	 * near wall of one box to the near wall of the other, wall columns included. For a shaft
	 * centered at x and a sewer 20 east, the shaft's maxX is x + 2 and the sewer's minX x + 16,
	 * giving spanX 15; overlapping boxes or ones over 31 blocks apart give a span out of range and
	 * null.
	 */
	private static Module corridor(Module parent, Module room, int direction, long seed) {
		int x = room.centerX(), z = room.centerZ(), minX, minZ, spanX, spanZ;
		if (DX[direction] != 0) {
			minX = Math.min(parent.maxX(), room.maxX());
			int endX = Math.max(parent.minX(), room.minX());
			minZ = z - 2;
			spanX = endX - minX + 1;
			spanZ = 5;
		} else {
			minX = x - 2;
			minZ = Math.min(parent.maxZ(), room.maxZ());
			int endZ = Math.max(parent.minZ(), room.minZ());
			spanX = 5;
			spanZ = endZ - minZ + 1;
		}
		if (spanX < 5 || spanZ < 5 || spanX > 31 || spanZ > 31) return null;
		return new Module(Kind.PASSAGE, minX, parent.minY(), minZ, spanX, 6, spanZ, (1 << direction) | (1 << ((direction + 2) & 3)), seed, List.of());
	}

	/**
	 * Joins two existing modules with one passage only when they share minY and one center
	 * coordinate; direction points from first to second, and each gets a doorway on the facing
	 * wall.
	 */
	private static boolean link(List<Module> modules, int from, int to, LostCityPlan.District district, LostCityPlan surface, Probe probe, long seed) {
		if (modules.size() >= 21) return false;
		Module first = modules.get(from), second = modules.get(to);
		if (first.minY() != second.minY() || (first.centerX() != second.centerX() && first.centerZ() != second.centerZ())) return false;
		int direction = first.centerX() == second.centerX() ? (second.centerZ() > first.centerZ() ? 2 : 0) : (second.centerX() > first.centerX() ? 1 : 3);
		Module passage = corridor(first, second, direction, seed);
		if (passage == null) return false;
		for (int i = 0; i < modules.size(); i++) if (i != from && i != to && overlap(passage, modules.get(i))) return false;
		passage = certify(passage, district, surface, probe, false);
		if (passage == null) return false;
		for (Module existing : modules) if (supportConflict(passage, existing)) return false;
		modules.set(from, first.opening(direction));
		modules.set(to, second.opening(direction + 2 & 3));
		modules.add(passage);
		return true;
	}

	/**
	 * Footprints that only share an edge row or column do not count, since a passage's end shares
	 * a wall column with the room it opens into; heights compare inclusively.
	 */
	private static boolean overlap(Module a, Module b) {
		return a.minX() < b.maxX() && a.maxX() > b.minX() && a.minZ() < b.maxZ() && a.maxZ() > b.minZ() && a.minY() <= b.maxY() && a.maxY() >= b.minY();
	}

	/**
	 * Inclusive on every axis and widened by supports; used between networks, where no shared wall
	 * is allowed.
	 */
	private static boolean boundsOverlap(Module a, Module b) {
		return a.boundsMinX() <= b.boundsMaxX() && a.boundsMaxX() >= b.boundsMinX() && a.boundsMinZ() <= b.boundsMaxZ()
				&& a.boundsMaxZ() >= b.boundsMinZ() && a.boundsMinY() <= b.boundsMaxY() && a.boundsMaxY() >= b.boundsMinY();
	}

	/**
	 * Modules clash when a hall's two-layer foundation meets the other module or its supports,
	 * when a support column passes through the other body, or when two supports share a column
	 * with overlapping ranges, anchor blocks included.
	 */
	static boolean supportConflict(Module a, Module b) {
		if (hallFoundationIntersects(a, b) || hallFoundationIntersects(b, a)) return true;
		for (Support support : a.supports()) {
			if (supportIntersectsBody(support, b)) return true;
			for (Support other : b.supports()) {
				if (support.x() == other.x() && support.z() == other.z() && supportMinY(support) <= supportMaxY(other) && supportMaxY(support) >= supportMinY(other))
					return true;
			}
		}
		for (Support support : b.supports()) if (supportIntersectsBody(support, a)) return true;
		return false;
	}

	private static boolean hallFoundationIntersects(Module hall, Module other) {
		if (hall.kind() != Kind.EXPANSION_HALL) return false;
		// The two layers under a hall's base must stay solid, so they are reserved like part of
		// its body.
		int minY = hall.minY() - 2, maxY = hall.minY() - 1;
		if (hall.minX() <= other.maxX() && hall.maxX() >= other.minX() && hall.minZ() <= other.maxZ()
				&& hall.maxZ() >= other.minZ() && minY <= other.maxY() && maxY >= other.minY()) return true;
		for (Support support : other.supports())
			if (support.x() >= hall.minX() && support.x() <= hall.maxX() && support.z() >= hall.minZ()
					&& support.z() <= hall.maxZ() && minY <= supportMaxY(support) && maxY >= supportMinY(support))
				return true;
		return false;
	}

	private static boolean supportIntersectsBody(Support support, Module module) {
		return support.x() >= module.minX() && support.x() <= module.maxX() && support.z() >= module.minZ()
				&& support.z() <= module.maxZ() && supportMinY(support) <= module.maxY() && supportMaxY(support) >= module.minY();
	}

	/**
	 * A pillar's range extends one block down to the rock it stands on.
	 */
	private static int supportMinY(Support support) {
		return support.minY() - (support.type() == Type.PILLAR ? 1 : 0);
	}

	/**
	 * A chain's range extends one block up to the rock it hangs from.
	 */
	private static int supportMaxY(Support support) {
		return support.maxY() + (support.type() == Type.CHAIN ? 1 : 0);
	}

	/**
	 * Lowest block a module depends on, counting a hall's foundation layers and support anchors.
	 */
	private static int dependencyMinY(Module module) {
		int minY = module.minY() - (module.kind() == Kind.EXPANSION_HALL ? 2 : 0);
		for (Support support : module.supports()) minY = Math.min(minY, supportMinY(support));
		return minY;
	}

	private static int dependencyMaxY(Module module) {
		int maxY = module.maxY();
		for (Support support : module.supports()) maxY = Math.max(maxY, supportMaxY(support));
		return maxY;
	}

	/**
	 * Returns the module with supports attached, or null when it fails. Every footprint corner
	 * must lie within seven chunks of the district's start chunk, every column must be owned and
	 * free of protected blocks over the module's height, and solid blocks are counted over that
	 * volume.
	 */
	private static Module certify(Module m, LostCityPlan.District district, LostCityPlan surface, Probe probe, boolean hanging) {
		if (Math.abs(Math.floorDiv(m.minX(), 16) - district.startChunkX()) > 7
				|| Math.abs(Math.floorDiv(m.maxX(), 16) - district.startChunkX()) > 7
				|| Math.abs(Math.floorDiv(m.minZ(), 16) - district.startChunkZ()) > 7
				|| Math.abs(Math.floorDiv(m.maxZ(), 16) - district.startChunkZ()) > 7) return null;
		int solid = 0, volume = 0;
		for (int z = m.minZ(); z <= m.maxZ(); z++)
			for (int x = m.minX(); x <= m.maxX(); x++) {
				if (!probe.owns(x, z)) return null;
				for (int y = m.minY(); y <= m.maxY(); y++) {
					if (probe.protectedAt(x, y, z)) return null;
					if (probe.solid(x, y, z)) solid++;
					volume++;
				}
			}
		// A 9 by 7 by 9 sewer has volume 567 and needs solid * 100 >= 567 * 48 = 27216, so at
		// least 273 solid blocks.
		if (m.kind() != Kind.ACCESS && !hanging && solid * 100L < volume * 48L) return null;
		// The access shaft needs 60 percent solid whatever hanging says.
		if (m.kind() == Kind.ACCESS && solid * 100L < volume * 60L) return null;
		if (m.kind() == Kind.EXPANSION_HALL) {
			// Halls need 60 percent solid rock instead of 48.
			if (solid * 100L < volume * 60L) return null;
			for (int z = m.minZ(); z <= m.maxZ(); z++) {
				for (int x = m.minX(); x <= m.maxX(); x++) {
					// The whole hall footprint needs two solid, unprotected layers beneath it.
					if (!probe.solid(x, m.minY() - 1, z) || !probe.solid(x, m.minY() - 2, z)
							|| probe.protectedAt(x, m.minY() - 1, z)
							|| probe.protectedAt(x, m.minY() - 2, z)) {
						return null;
					}
				}
			}
		}
		// Checked before supports are searched, as supports only widen the vertical range.
		if (surfaceCollision(m, surface)) return null;
		ArrayList<Support> supports = new ArrayList<>();
		// Support columns are tested every four blocks plus the far edge; a column with two solid
		// layers under the base needs none.
		for (int z : lattice(m.minZ(), m.maxZ()))
			for (int x : lattice(m.minX(), m.maxX())) {
				if (probe.solid(x, m.minY() - 1, z) && probe.solid(x, m.minY() - 2, z)) continue;
				Support support = support(m, x, z, probe);
				// One unsupported column or a 25th support rejects the module, as Module allows
				// 24.
				if (support == null || supports.size() >= 24) return null;
				supports.add(support);
			}
		Module result = m.supported(supports);
		// Re-checked because supports can now reach a parcel's footing or body.
		return surfaceCollision(result, surface) ? null : result;
	}

	/**
	 * Counts from min in steps of 4 and adds max when the steps miss it: 10 to 18 gives 10, 14,
	 * 18, and 10 to 20 gives 10, 14, 18, 20. Module sizes keep min <= max, so the list is never
	 * empty when getLast runs.
	 */
	private static List<Integer> lattice(int min, int max) {
		ArrayList<Integer> values = new ArrayList<>();
		for (int n = min; n <= max; n += 4) values.add(n);
		if (values.getLast() != max) values.add(max);
		return values;
	}

	/**
	 * Searches up to eight blocks below the base for two stacked solid blocks and builds a pillar
	 * from the upper one to the base's underside; failing that, searches above the ceiling the
	 * same way for a chain ending at the lower one. A protected block or the world's edge ends
	 * each search, keeping the result within Support's limits.
	 */
	private static Support support(Module m, int x, int z, Probe probe) {
		for (int distance = 1; distance <= 8; distance++) {
			int y = m.minY() - distance;
			if (y <= 1 || probe.protectedAt(x, y, z)) break;
			if (probe.solid(x, y, z) && probe.solid(x, y - 1, z))
				return new Support(Type.PILLAR, x, y, z, m.minY() - 1);
		}
		for (int distance = 1; distance <= 8; distance++) {
			int y = m.maxY() + distance;
			if (y >= 382 || probe.protectedAt(x, y, z)) break;
			if (probe.solid(x, y, z) && probe.solid(x, y + 1, z))
				return new Support(Type.CHAIN, x, m.maxY() + 1, z, y);
		}
		return null;
	}

	/**
	 * Tests every parcel of every district whose footprint meets the module's; a shaft lying
	 * wholly inside an access parcel may pass through that parcel.
	 */
	private static boolean surfaceCollision(Module m, LostCityPlan surface) {
		for (LostCityPlan.District district : surface.districts())
			for (LostCityPlan.Parcel p : district.parcels()) {
				if (m.maxX() < p.minX() || m.minX() > p.maxX() || m.maxZ() < p.minZ() || m.minZ() > p.maxZ()) continue;
				if (m.kind() == Kind.ACCESS && accessParcel(p) && m.minX() >= p.minX() && m.maxX() <= p.maxX()
						&& m.minZ() >= p.minZ() && m.maxZ() <= p.maxZ())
					continue;
				// A parcel reserves one block under its bottom, a bridge two; for a parcel with
				// minY 64 the footing is 63, so a module depending on y 63 collides.
				int footing = p.minY() - (p.kind() == LostCityPlan.Kind.BRIDGE ? 2 : 1);
				if (dependencyMaxY(m) >= footing && dependencyMinY(m) <= p.maxY()) return true;
			}
		return false;
	}

	/**
	 * Writes in module-local coordinates: layer 0 stone, layer 1 smooth stone, walls and ceiling
	 * from the palette and air inside, then doorways, kind-specific features and supports, in that
	 * order so later writes win.
	 */
	public static void render(Module m, LostCityRenderer.BlockWriter writer) {
		BlockState air = Blocks.AIR.defaultBlockState(), floor = Blocks.SMOOTH_STONE.defaultBlockState();
		for (int y = 0; y < m.height(); y++)
			for (int z = 0; z < m.depth(); z++)
				for (int x = 0; x < m.width(); x++) {
					boolean wall = x == 0 || z == 0 || x == m.width() - 1 || z == m.depth() - 1;
					BlockState block = y == 0 ? Blocks.STONE.defaultBlockState()
							: y == 1 ? floor
							: wall || y == m.height() - 1
							? LostCityPalette.masonry(m.seed(), x, y, z)
							: air;
					writer.set(x, y, z, block);
				}
		// Each doorway is 3 wide and 3 tall, y 2 to 4, centered on its wall.
		for (int direction = 0; direction < 4; direction++) if ((m.openings() & (1 << direction)) != 0)
			for (int side = -1; side <= 1; side++)
				for (int y = 2; y <= 4; y++) writer.set(DX[direction] == 0 ? m.width() / 2 + side : direction == 1 ? m.width() - 1 : 0, y, DZ[direction] == 0 ? m.depth() / 2 + side : direction == 2 ? m.depth() - 1 : 0, air);
		switch (m.kind()) {
			case ACCESS -> access(m, writer);
			case SEWER -> sewer(m, writer);
			case POOLROOM -> pools(m, writer);
			case GARAGE -> garage(m, writer);
			case EXPANSION_HALL -> expansionHall(m, writer);
			default -> {
			}
		}
		// Support heights are world values made local by subtracting minY, so pillars get negative
		// y and chains y past height - 1.
		for (Support support : m.supports())
			for (int y = support.minY(); y <= support.maxY(); y++)
				writer.set(support.x() - m.minX(), y - m.minY(), support.z() - m.minZ(), support.type() == Type.PILLAR ? Blocks.STONE_BRICKS.defaultBlockState() : y == support.maxY() ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.IRON_CHAIN.defaultBlockState());
	}

	private static void access(Module m, LostCityRenderer.BlockWriter writer) {
		// The exit is the lowest opening bit, or direction 0 when there is none; the ladder goes
		// on the opposite wall, facing into the shaft.
		int exit = Integer.numberOfTrailingZeros(m.openings() == 0 ? 1 : m.openings());
		int wall = (exit + 2) & 3;
		int x = wall == 1 ? m.width() - 2 : wall == 3 ? 1 : m.width() / 2;
		int z = wall == 2 ? m.depth() - 2 : wall == 0 ? 1 : m.depth() / 2;
		Direction facing = switch (wall) {
			case 0 -> Direction.SOUTH;
			case 1 -> Direction.WEST;
			case 2 -> Direction.NORTH;
			default -> Direction.EAST;
		};
		for (int y = 2; y <= m.height() - 3; y++)
			writer.set(x, y, z, Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
		// Layer height - 3 lies at minY + drop + 1 = floor + drop, the anchor's surface height for
		// a planned shaft; it becomes a cap with the ladder passing through, the two layers above
		// are cleared, and a trapdoor sits on top of the ladder.
		for (int zz = 0; zz < m.depth(); zz++)
			for (int xx = 0; xx < m.width(); xx++) {
				writer.set(xx, m.height() - 3, zz, xx == x && zz == z ? Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing) : Blocks.SMOOTH_STONE.defaultBlockState());
				writer.set(xx, m.height() - 2, zz, Blocks.AIR.defaultBlockState());
				writer.set(xx, m.height() - 1, zz, Blocks.AIR.defaultBlockState());
			}
		writer.set(x, m.height() - 2, z, Blocks.DARK_OAK_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
	}

	private static void sewer(Module m, LostCityRenderer.BlockWriter writer) {
		// Water runs along the middle row of the floor layer, two blocks clear of each end wall,
		// always along x whatever the openings.
		int z = m.depth() / 2;
		for (int x = 2; x < m.width() - 2; x++) writer.set(x, 1, z, Blocks.WATER.defaultBlockState());
		writer.set(1, 3, 1, Blocks.REDSTONE_WALL_TORCH.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
	}

	private static void pools(Module m, LostCityRenderer.BlockWriter writer) {
		// Four 5 by 5 basins start at offsets 2 and 10, fitting the 17-wide room connect builds:
		// calcite bottom on the floor layer, smooth stone rim and water inside on layers 2 and 3.
		for (int startX : new int[]{2, 10})
			for (int startZ : new int[]{2, 10})
				for (int x = startX; x <= startX + 4; x++)
					for (int z = startZ; z <= startZ + 4; z++) {
						writer.set(x, 1, z, Blocks.CALCITE.defaultBlockState());
						boolean rim = x == startX || x == startX + 4 || z == startZ || z == startZ + 4;
						for (int y = 2; y <= 3; y++)
							writer.set(x, y, z, rim ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.WATER.defaultBlockState());
					}
		for (int z : new int[]{4, 12}) writer.set(7, 2, z, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
		writer.set(8, m.height() - 1, 8, Blocks.SEA_LANTERN.defaultBlockState());
	}

	private static void garage(Module m, LostCityRenderer.BlockWriter writer) {
		// Fixed offsets fit the 17-wide garage: floor stripes on four rows leave x 7 to 9 clear
		// down the middle, and andesite columns stand near the corners.
		for (int x = 2; x <= 14; x++)
			for (int z : new int[]{3, 7, 9, 13})
				if (x < 7 || x > 9) writer.set(x, 1, z, Blocks.CONCRETE.white().defaultBlockState());
		for (int x : new int[]{3, 13})
			for (int z : new int[]{4, 12}) {
				for (int y = 2; y < m.height() - 1; y++)
					writer.set(x, y, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
				writer.set(x, 2, z + 1, Blocks.IRON_BARS.defaultBlockState());
			}
		writer.set(1, 2, 1, Blocks.BARREL.defaultBlockState());
		writer.set(m.width() - 2, 2, m.depth() - 2, Blocks.CAULDRON.defaultBlockState());
	}

	private static void expansionHall(Module m, LostCityRenderer.BlockWriter writer) {
		// Halls are square, so middle serves both axes; for width 25 it is 12.
		int middle = m.width() / 2;
		// A raised 5 by 5 dais in the center, with stairs up to it from each side.
		for (int x = middle - 2; x <= middle + 2; x++)
			for (int z = middle - 2; z <= middle + 2; z++)
				writer.set(x, 2, z, Blocks.SMOOTH_STONE.defaultBlockState());
		for (int n = middle - 1; n <= middle + 1; n++) {
			writer.set(n, 2, middle - 3, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
			writer.set(n, 2, middle + 3, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
			writer.set(middle - 3, 2, n, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
			writer.set(middle + 3, 2, n, Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
		}
		for (int x : new int[]{4, m.width() - 5})
			for (int z : new int[]{4, m.depth() - 5})
				for (int y = 2; y < m.height() - 1; y++)
					writer.set(x, y, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
		// Four chains drop from the ceiling, each ending in a hanging lantern one block below.
		for (int x : new int[]{7, m.width() - 8})
			for (int z : new int[]{7, m.depth() - 8}) {
				for (int y = m.height() - 3; y < m.height() - 1; y++)
					writer.set(x, y, z, Blocks.IRON_CHAIN.defaultBlockState());
				writer.set(x, m.height() - 4, z, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
			}
		// Bookshelves two high on both side walls at four rows, each with a dark oak stair seat
		// facing it.
		for (int z : new int[]{5, 8, m.depth() - 9, m.depth() - 6}) {
			for (int y = 2; y <= 3; y++) {
				writer.set(1, y, z, Blocks.BOOKSHELF.defaultBlockState());
				writer.set(m.width() - 2, y, z, Blocks.BOOKSHELF.defaultBlockState());
			}
			writer.set(3, 2, z, Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
			writer.set(m.width() - 4, 2, z, Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
		}
		// A cross of andesite is laid into the floor through the center on both axes.
		for (int n = 2; n < m.width() - 2; n++) {
			writer.set(n, 1, middle, Blocks.POLISHED_ANDESITE.defaultBlockState());
			writer.set(middle, 1, n, Blocks.POLISHED_ANDESITE.defaultBlockState());
		}
	}

	private record Point(int x, int y, int z) {
	}

	/**
	 * Wraps Terrain with caches so each column and block is sampled once; every fresh lookup calls
	 * count, which throws BudgetExceeded once MAX_SAMPLES is reached.
	 */
	private static final class Probe {
		final Terrain terrain;
		/**
		 * In each value, bit 1 means solid and bit 2 protected.
		 */
		final Map<Point, Byte> blocks = new HashMap<>();
		final Map<Long, Boolean> columns = new HashMap<>();
		int samples;

		Probe(Terrain terrain) {
			this.terrain = terrain;
		}

		void count() {
			if (samples >= MAX_SAMPLES) throw new BudgetExceeded();
			samples++;
		}

		boolean owns(int x, int z) {
			// Packs x into the high 32 bits and z into the low 32; & binds tighter than ^, so z is
			// masked before the xor.
			long key = ((long) x << 32) ^ z & 0xffff_ffffL;
			return columns.computeIfAbsent(key, ignored -> {
				count();
				return terrain.owns(x, z);
			});
		}

		byte block(int x, int y, int z) {
			// If count throws inside the mapping function, nothing is stored and the exception
			// unwinds to plan.
			return blocks.computeIfAbsent(new Point(x, y, z), ignored -> {
				count();
				boolean protectedCell = terrain.protectedAt(x, y, z);
				count();
				return (byte) ((protectedCell ? 2 : 0) | (terrain.solid(x, y, z) ? 1 : 0));
			});
		}

		boolean solid(int x, int y, int z) {
			// Heights outside 0 to 383 read as not solid and as protected without sampling, so
			// nothing is planned or anchored there.
			return y >= 0 && y < 384 && (block(x, y, z) & 1) != 0;
		}

		boolean protectedAt(int x, int y, int z) {
			return y < 0 || y >= 384 || (block(x, y, z) & 2) != 0;
		}
	}

	/**
	 * Unchecked, so it can leave a computeIfAbsent mapping function and reach the catch blocks in
	 * plan.
	 */
	private static final class BudgetExceeded extends RuntimeException {
	}

	/**
	 * The unsigned remainder keeps the result in 0 to bound - 1 even when the hash is negative.
	 */
	private static int roll(long value, int bound) {
		return (int) Long.remainderUnsigned(mix(value), bound);
	}

	/**
	 * Scrambles a seed with xor-shifts and multiplications so nearby seeds give unrelated values.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}
}
