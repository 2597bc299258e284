/*
 * Chooses deterministic positions for the aerial sites around a world's root island from the seed
 * and root diameter, reading terrain only through a Terrain interface. plan searches for two
 * merchant sites set off a shore. When no natural masses are supplied, it also searches for two
 * mineral islets floating above high ground. Each searched site gets up to 64 seeded attempts, and
 * each attempt must pass height, footprint, reservation, chunk-overlap and line-of-sight checks.
 * The chunks of every accepted site go into a shared claim set that later sites must not overlap,
 * and natural masses become fixed sites checked for rock cover instead of searched. One Probe
 * caches terrain columns for the whole plan under a hard budget.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.FloatingTerrain306;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24.Kind;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24.Site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Deterministically places complete gameplay aerial sites. */
public final class AerialPlanner24 {
	/**
	 * Attempts per site before plan aborts with an IllegalStateException.
	 */
	public static final int MAX_ATTEMPTS_PER_SITE = 64;
	/**
	 * Distinct columns the Probe may fetch across one whole plan, shared by every site.
	 */
	public static final int MAX_COLUMNS = 16_384;
	/**
	 * No site footprint or waterfall claim box may come horizontally nearer than this to the
	 * origin.
	 */
	public static final int ARRIVAL_RADIUS = 96;
	/**
	 * Vertical clearance kept above terrain under islets, and the least horizontal distance from a
	 * merchant footprint to its shore point.
	 */
	public static final int MIN_ISLET_GAP = 16;

	private AerialPlanner24() {
	}

	/**
	 * column must return non-null for every queried column inside the probe disc, or Probe.column
	 * throws.
	 */
	public interface Terrain {
		NoiseColumn column(int x, int z);

		/**
		 * Reports whether the one-column span from minY to maxY at x,z is already taken; the
		 * default reserves nothing.
		 */
		default boolean reserved(final int x, final int z, final int minY, final int maxY) {
			return false;
		}

		/** Whether the ground at the given position may serve as a dry viewpoint. */
		default boolean dryWitness(final int x, final int groundY, final int z) {
			return true;
		}
	}

	public static AerialPlan24 forWorld(final ServerLevel level, final SanctuaryChunkGenerator generator) {
		if (generator.rootGeneration() != 24)
			throw new IllegalArgumentException("Aerial planning requires generation24");
		if (!level.structureManager().shouldGenerateStructures() || !generator.experimentalStructures())
			return AerialPlan24.EMPTY;
		// Runs before plan, whose Terrain callbacks below read the generator's aerial sampling.
		generator.prepareAerialSampling24(level);
		return plan(level.getSeed(), generator.initialDiameter(), new Terrain() {
			public NoiseColumn column(final int x, final int z) {
				return generator.aerialBaseColumn24(x, z);
			}

			public boolean dryWitness(final int x, final int groundY, final int z) {
				return generator.aerialDryWitness30(x, groundY, z);
			}

			public boolean reserved(final int x, final int z, final int minY, final int maxY) {
				// Maps the query onto a one-column box from minY to maxY.
				return generator.intersectsExperimentalStructures(x, minY, z, x, maxY, z);
			}
		}, generator.naturalMasses306(level));
	}

	/**
	 * Without natural masses all four searched sites are placed.
	 */
	public static AerialPlan24 plan(final long seed, final int diameter, final Terrain terrain) {
		return plan(seed, diameter, terrain, null);
	}

	private static AerialPlan24 plan(final long seed, final int diameter, final Terrain terrain,
			final List<FloatingTerrain306.Mass> natural) {
		if (diameter != 512 && diameter != 724 && diameter != 1_024)
			throw new IllegalArgumentException("Unsupported aerial root size");
		// Sampling radius: 512 gives 288, 1024 gives 544, and 724 is set to 395; columns at or
		// beyond it read as empty.
		final int radius = diameter == 724 ? 395 : diameter / 2 + 32;
		final Probe probe = new Probe(terrain, radius);
		final ArrayList<Site> sites = new ArrayList<>();
		final HashSet<Long> claimed = new HashSet<>();
		// kinds and ids are parallel arrays indexed by ordinal; only ordinal 2 is built with a
		// waterfall, per the last Site argument.
		final Kind[] kinds = {Kind.MERCHANT_PROVISIONS, Kind.MERCHANT_TOOLS, Kind.MINERAL_ISLET,
				Kind.MINERAL_ISLET};
		final String[] ids = {"merchant_provisions", "merchant_tools", "mineral_islet_water",
				"mineral_islet_dry"};
		// Shared base bearing in radians, in [0, 2π), from which every site bearing is offset.
		final double initialAngle = unit(mix(seed ^ 0xa24ae21aL)) * Math.PI * 2.0;
		// With natural masses only the two merchant ordinals are searched.
		for (int ordinal = 0; ordinal < (natural == null ? kinds.length : 2); ordinal++) {
			final long siteSeed = ExpansionIsland.deriveSeed(seed ^ 0xa24ae21aL, ids[ordinal]);
			final boolean merchant = ordinal < 2;
			// Merchants are 11 by 28 with body height 18; islets are square, 40 to 64 wide in
			// steps of 4, with body height 20 to 35 plus 8.
			final int width = merchant ? 11 : 40 + 4 * Math.floorMod(siteSeed, 7);
			final int depth = merchant ? 28 : width;
			final int bodyHeight = merchant ? 18 : 20 + Math.floorMod(mix(siteSeed), 16);
			final int height = bodyHeight + (merchant ? 0 : 8);
			Site accepted = null;
			attempt:
			for (int attempt = 0; attempt < MAX_ATTEMPTS_PER_SITE; attempt++) {
				// Label reported if the column budget runs out during this attempt.
				probe.candidate = ids[ordinal] + " attempt=" + attempt;
				final long draw = mix(siteSeed + attempt * 0x9e3779b97f4a7c15L);
				// Bearing is the base plus (ordinal+1) fifths of a turn, jittered by up to ±0.45
				// rad, turned a further 0.41 rad per 16 attempts; e.g. ordinal 0, attempt 20, unit
				// 0.5 gives base + 1.2566 + 0.41.
				double angle = initialAngle + (ordinal + 1) * 1.2566370614359172
						+ (unit(draw) - 0.5) * 0.9 + (attempt / 16) * 0.41;
				// From the fifth attempt, islets step around the circle by the golden angle,
				// spreading retries over all bearings.
				if (!merchant && attempt >= 4)
					angle = initialAngle + (attempt - 4) * 2.399963229728653;
				// Odd facings turn the site a quarter turn, so its world footprint swaps width and
				// depth.
				final int facing = Math.floorMod(mix(draw), 4);
				final int worldWidth = facing % 2 == 0 ? width : depth;
				final int worldDepth = facing % 2 == 0 ? depth : width;
				int cx;
				int cz;
				int bottom;
				Shore shore;

				if (merchant) {
					shore = shore(probe, angle, radius);
					if (shore == null)
						continue;
					final double dx = Math.cos(angle), dz = Math.sin(angle);
					// Pushes the centre out past the shore by the footprint's half-extent along
					// the bearing, plus the gap, plus 0, 8 or 16; e.g. bearing +X, facing 0,
					// attempt 1: 5.5 + 16 + 8 = 29.5.
					final double offset = Math.abs(dx) * worldWidth / 2.0
							+ Math.abs(dz) * worldDepth / 2.0 + MIN_ISLET_GAP
							+ attempt % 3 * 8;
					cx = shore.x + (int) Math.round(dx * offset);
					cz = shore.z + (int) Math.round(dz * offset);
					// Merchant floor sits 1 to 5 blocks below the shore's standing level.
					bottom = shore.y - 5 + Math.floorMod(draw, 5);
				} else {
					// Islets are centred at 48% to 63% of the sampling radius from the origin.
					final double distance = radius * (0.48 + 0.15 * unit(mix(draw ^ 0x28a1L)));
					cx = (int) Math.round(Math.cos(angle) * distance);
					cz = (int) Math.round(Math.sin(angle) * distance);
					final int top = probe.surface(cx, cz);
					if (top < 120 || top + MIN_ISLET_GAP + 1 + height > 350
							|| probe.terrain.reserved(cx, cz, top, top + 3))
						continue;
					// The viewpoint for an islet must be dry, unreserved ground near its centre.
					shore = dryViewpoint(probe, cx, cz);
					if (shore == null)
						continue;
					int highest = top;
					// Coarse 4-block scan of the tallest block under the footprint; once a sample
					// would push the top above 350 the attempt is dropped.
					for (int ox = -worldWidth / 2; ox <= worldWidth / 2; ox += 4)
						for (int oz = -worldDepth / 2; oz <= worldDepth / 2; oz += 4) {
							highest = Math.max(highest, probe.highest(cx + ox, cz + oz));
							if (highest + MIN_ISLET_GAP + 1 + height > 350)
								continue attempt;
						}
					// Provisional floor 17 above the tallest sampled block, refined once the exact
					// shape is scanned.
					bottom = highest + MIN_ISLET_GAP + 1;
				}
				// Every kind needs a floor at 32 or more and a top at 350 or less.
				if (bottom < 32 || bottom + height > 350)
					continue;

				// Corner is the centre minus half the world footprint, while width and depth stay
				// local and facing carries the turn.
				Site site = new Site(ids[ordinal], kinds[ordinal], cx - worldWidth / 2, bottom,
						cz - worldDepth / 2, width, height, depth, facing, siteSeed, shore.x, shore.y,
						shore.z, ordinal == 2);
				if (!outsideArrival(site))
					continue;
				// Sharing any chunk with an earlier site rejects the attempt.
				if (site.claimedChunks().stream().anyMatch(c -> claimed.contains(c.pack())))
					continue;
				if (!merchant) {
					// At least three quarters of the islet footprint must rest over solid ground,
					// first on a coarse grid, then column by column.
					int coarseCount = 0, coarseSupported = 0;
					// Coarse support test on every 4th local column of the shape; e.g. 9 of 12
					// supported gives 36 against 36 and passes, 8 of 12 fails.
					for (int x = 0; x < width; x += 4)
						for (int z = 0; z < depth; z += 4)
							if (isletColumn(site, x, z)) {
								coarseCount++;
								if (probe.surface(site.worldX(x, z), site.worldZ(x, z)) >= 120)
									coarseSupported++;
							}
					if (coarseSupported * 4 < coarseCount * 3)
						continue;
					int highest = 0;
					int supported = 0;
					int count = 0;
					// Exact pass over every islet column; highest restarts at 0, so only this scan
					// sets it.
					for (int x = 0; x < width; x++)
						for (int z = 0; z < depth; z++)
							if (isletColumn(site, x, z)) {
								final int wx = site.worldX(x, z), wz = site.worldZ(x, z);
								highest = Math.max(highest, probe.highest(wx, wz));
								if (highest + MIN_ISLET_GAP + 1 + height > 350)
									continue attempt;
								if (probe.surface(wx, wz) >= 120)
									supported++;
								count++;
							}
					if (supported * 4 < count * 3)
						continue;
					// A waterfall islet also needs clearance above its outlet claim area.
					if (site.waterfall()) {
						final BoundingBox outlet = site.waterfallClaimBounds();
						for (int x = outlet.minX(); x <= outlet.maxX(); x++)
							for (int z = outlet.minZ(); z <= outlet.maxZ(); z++) {
								highest = Math.max(highest, probe.highest(x, z));
								if (highest + MIN_ISLET_GAP + 1 + height > 350)
									continue attempt;
							}
					}
					// Raise the islet so it clears everything beneath its footprint.
					bottom = Math.max(bottom, highest + MIN_ISLET_GAP + 1);
					if (bottom + height > 350)
						continue;
					// Rebuilt with the raised floor; corner, size, facing and shore stay the same.
					site = new Site(site.id(), site.kind(), site.minX(), bottom, site.minZ(), width,
							height, depth, facing, siteSeed, shore.x, shore.y, shore.z,
							site.waterfall());
					if (!clearReservations(probe, site))
						continue;
				} else {
					// A merchant footprint must lie 16 to 48 blocks from its shore point and clear
					// the terrain and reservations below and around it.
					if (shoreDistance(site) < MIN_ISLET_GAP || shoreDistance(site) > 48
							|| !clearShip(probe, site))
						continue;
				}
				// Sight target is 4 blocks below the top of the body, above the attempt's centre.
				if (!visible(probe, shore, cx, bottom + bodyHeight - 4, cz))
					continue;
				accepted = site;
				break;
			}
			// Running out of attempts aborts the whole plan rather than dropping one site.
			if (accepted == null)
				throw new IllegalStateException("aerial_sites_unavailable: could not place "
						+ ids[ordinal] + " within the bounded search");
			sites.add(accepted);
			// Claims are recorded only once a site is accepted, so later ordinals are checked
			// against it.
			accepted.claimedChunks().forEach(c -> claimed.add(c.pack()));
		}
		if (natural != null) {
			// 1024 roots need three natural masses, the others two.
			if (natural.size() != (diameter == 1_024 ? 3 : 2))
				throw new IllegalStateException("Missing natural upper terrain");
			for (int i = 0; i < natural.size(); i++) {
				final FloatingTerrain306.Mass m = natural.get(i);
				final Shore coast = shore(probe, Math.atan2(m.z(), m.x()), radius);
				if (coast == null)
					throw new IllegalStateException("No shore witness for natural islet");
				// Box spans 1.8 times each horizontal radius and 1.5 times the depth on both sides
				// of the mass centre, rounded up, so each size is odd and centred.
				final int rx = (int) Math.ceil(m.rx() * 1.8);
				final int rz = (int) Math.ceil(m.rz() * 1.8);
				final int half = (int) Math.ceil(m.depth() * 1.5);
				final Site site = new Site("natural_islet_" + i, Kind.NATURAL_ISLET, m.x() - rx,
						m.y() - half, m.z() - rz, rx * 2 + 1, half * 2 + 1, rz * 2 + 1, 0,
						ExpansionIsland.deriveSeed(seed, "natural_islet_" + i), coast.x, coast.y,
						coast.z, false);
				// The treasure chest must be fully enclosed by solid rock.
				final BlockPos chest = AerialGeometry24.chest(site);
				// Checks 3 by 3 columns around the chest, from one below to two above it.
				for (int dx = -1; dx <= 1; dx++)
					for (int dz = -1; dz <= 1; dz++)
						for (int dy = -1; dy <= 2; dy++)
							if (!probe.column(chest.getX() + dx, chest.getZ() + dz)
									.getBlock(chest.getY() + dy).isSolid())
								throw new IllegalStateException("Natural treasure has no stable rock cover: " + site.id());
				if (site.claimedChunks().stream().anyMatch(c -> claimed.contains(c.pack())))
					throw new IllegalStateException("Natural treasure reservation overlaps another aerial site");
				sites.add(site);
				site.claimedChunks().forEach(c -> claimed.add(c.pack()));
			}
		}
		final AerialPlan24 result = new AerialPlan24(sites);
		// Logs the columns sampled so use can be compared with MAX_COLUMNS.
		System.getLogger(AerialPlanner24.class.getName()).log(System.Logger.Level.INFO,
				"Aerial24 seed=" + seed + " diameter=" + diameter + " sites=" + result.sites().size()
						+ " claims=" + result.claimsChunks().size() + " columns=" + probe.columns.size());
		return result;
	}

	/**
	 * Clamps the shore into the footprint rectangle to find its nearest point; e.g. shore at 0,0
	 * with X 20..30 and Z -5..5 gives 20, and a shore over the footprint gives 0.
	 */
	public static double shoreDistance(final Site site) {
		return Math.hypot(site.shoreX() - Math.clamp(site.shoreX(), site.minX(), site.maxX()),
				site.shoreZ() - Math.clamp(site.shoreZ(), site.minZ(), site.maxZ()));
	}

	private static boolean outsideArrival(final Site site) {
		// Clamping the origin into the box gives the box point nearest the origin.
		if (Math.hypot(Math.clamp(0, site.minX(), site.maxX()),
				Math.clamp(0, site.minZ(), site.maxZ())) < ARRIVAL_RADIUS)
			return false;
		if (!site.waterfall())
			return true;
		final BoundingBox box = site.waterfallClaimBounds();
		return Math.hypot(Math.clamp(0, box.minX(), box.maxX()), Math.clamp(0, box.minZ(), box.maxZ())) >= ARRIVAL_RADIUS;
	}

	/**
	 * Inside the shape when radial is at most 1, or, for a waterfall islet, in the 5-column strip
	 * around width/2 with local z up to 6.
	 */
	private static boolean isletColumn(final Site site, final int x, final int z) {
		return AerialGeometry24.radial(site, x, z) <= 1.0
				|| site.waterfall() && Math.abs(x - site.width() / 2) <= 2 && z <= 6;
	}

	/**
	 * Every footprint column's tallest block must be at least 4 below the floor, and the span
	 * widened by one block must be unreserved.
	 */
	private static boolean clearShip(final Probe probe, final Site site) {
		for (int x = site.minX(); x <= site.maxX(); x++)
			for (int z = site.minZ(); z <= site.maxZ(); z++)
				if (probe.highest(x, z) >= site.minY() - 3
						|| probe.terrain.reserved(x, z, site.minY() - 1, site.maxY() + 1))
					return false;
		return true;
	}

	/**
	 * Checks the site span widened by one block, then the waterfall claim box over its own height.
	 */
	private static boolean clearReservations(final Probe probe, final Site site) {
		for (int x = site.minX(); x <= site.maxX(); x++)
			for (int z = site.minZ(); z <= site.maxZ(); z++)
				if (probe.terrain.reserved(x, z, site.minY() - 1, site.maxY() + 1))
					return false;
		if (!site.waterfall())
			return true;
		final BoundingBox box = site.waterfallClaimBounds();
		for (int x = box.minX(); x <= box.maxX(); x++)
			for (int z = box.minZ(); z <= box.maxZ(); z++)
				if (probe.terrain.reserved(x, z, box.minY(), box.maxY()))
					return false;
		return true;
	}

	/**
	 * Walks inward in 8-block steps from the radius down to 32, taking the first dry top between
	 * 120 and 326 that is unreserved, then moves outward one block at a time, up to 8, while that
	 * still holds; e.g. a hit at r 264 may end at r 270.
	 */
	private static Shore shore(final Probe probe, final double angle, final int radius) {
		final double dx = Math.cos(angle), dz = Math.sin(angle);
		for (int r = radius; r >= 32; r -= 8) {
			final int x = (int) Math.round(dx * r), z = (int) Math.round(dz * r);
			final int top = probe.surface(x, z);
			if (top >= 120 && top <= 326 && !probe.terrain.reserved(x, z, top, top + 3)) {
				Shore best = new Shore(x, top + 1, z);
				for (int fine = 1; fine <= 8; fine++) {
					final int fx = (int) Math.round(dx * (r + fine));
					final int fz = (int) Math.round(dz * (r + fine));
					final int ft = probe.surface(fx, fz);
					if (ft < 120 || ft > 326 || probe.terrain.reserved(fx, fz, ft, ft + 3))
						break;
					best = new Shore(fx, ft + 1, fz);
				}
				return best;
			}
		}
		return null;
	}

	/**
	 * Samples one point per block of horizontal distance, from 2 above the shore point to the
	 * target, skipping both ends; any non-air block or reserved cell blocks the view.
	 */
	private static boolean visible(final Probe probe, final Shore shore, final int targetX, final int targetY,
			final int targetZ) {
		final double distance = Math.hypot(targetX - shore.x, targetZ - shore.z);
		final int steps = (int) Math.ceil(distance);
		for (int step = 1; step < steps; step++) {
			final double t = step / (double) steps;
			final int x = (int) Math.floor(shore.x + 0.5 + (targetX - shore.x) * t);
			final int z = (int) Math.floor(shore.z + 0.5 + (targetZ - shore.z) * t);
			final int y = (int) Math.floor(shore.y + 2.0 + (targetY - shore.y - 2.0) * t);
			if (probe.solid(x, y, z) || probe.terrain.reserved(x, z, y, y))
				return false;
		}
		return true;
	}

	/**
	 * y is one above the surface block.
	 */
	private record Shore(int x, int y, int z) {
	}

	/**
	 * Tries square rings of even offsets, radius 0 to 12, nearest first, returning the first
	 * column at 120 or higher that passes dryWitness and is unreserved.
	 */
	private static Shore dryViewpoint(final Probe probe, final int x, final int z) {
		for (int r = 0; r <= 12; r += 2)
			for (int dx = -r; dx <= r; dx += 2)
				for (int dz = -r; dz <= r; dz += 2) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r)
						continue;
					final int top = probe.surface(x + dx, z + dz);
					if (top >= 120 && probe.terrain.dryWitness(x + dx, top, z + dz)
							&& !probe.terrain.reserved(x + dx, z + dz, top, top + 3))
						return new Shore(x + dx, top + 1, z + dz);
				}
		return null;
	}

	/**
	 * Memoising view of Terrain clipped to a disc of the planning radius.
	 */
	private static final class Probe {
		private final Terrain terrain;
		private final int radius;
		private String candidate = "unassigned";
		private final Map<Long, NoiseColumn> columns = new HashMap<>();

		Probe(final Terrain terrain, final int radius) {
			this.terrain = terrain;
			this.radius = radius;
		}

		NoiseColumn column(final int x, final int z) {
			if (Math.hypot(x, z) >= radius)
				return null;
			// x fills the high 32 bits and z the low 32, so distinct pairs never collide.
			final long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
			final var present = columns.get(key);
			if (present != null)
				return present;
			// Only uncached columns count against the budget.
			if (columns.size() >= MAX_COLUMNS)
				throw new IllegalStateException("aerial_sites_unavailable: terrain column budget exhausted at "
						+ candidate);
			final NoiseColumn result = terrain.column(x, z);
			if (result == null)
				throw new IllegalStateException("Aerial terrain query returned no column");
			columns.put(key, result);
			return result;
		}

		/**
		 * Topmost solid block without fluid at 382 or below; 0 outside the disc or when none
		 * exists.
		 */
		int surface(final int x, final int z) {
			final NoiseColumn column = column(x, z);
			if (column == null)
				return 0;
			for (int y = 382; y > 0; y--)
				if (column.getBlock(y).isSolid() && column.getBlock(y).getFluidState().isEmpty())
					return y;
			return 0;
		}

		/**
		 * Topmost non-air block at 382 or below, fluids included; 0 outside the disc or when none
		 * exists.
		 */
		int highest(final int x, final int z) {
			final NoiseColumn column = column(x, z);
			if (column == null)
				return 0;
			for (int y = 382; y > 0; y--)
				if (!column.getBlock(y).isAir())
					return y;
			return 0;
		}

		/**
		 * Outside the disc every position counts as open.
		 */
		boolean solid(final int x, final int y, final int z) {
			final NoiseColumn column = column(x, z);
			return column != null && !column.getBlock(y).isAir();
		}
	}

	/**
	 * SplitMix64 finalizer, so nearby inputs give unrelated outputs.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	/**
	 * Top 53 bits scaled into [0, 1).
	 */
	private static double unit(final long value) {
		return (value >>> 11) * 0x1.0p-53;
	}
}
