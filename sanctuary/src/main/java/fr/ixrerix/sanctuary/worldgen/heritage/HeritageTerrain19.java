/*
 * Answers terrain questions for the heritage planner over one island, reading base noise columns
 * from the chunk generator, caching them per x/z, and refusing anything off the island.
 * discoverLandmarks must run before landmarks returns more than the empty list. It looks for one
 * dry entry beside each ruin network's access room and then for at most two city street-end
 * entries. Each entry comes from dryEntry, which needs a three-wide, level, dry and unprotected
 * ground strip with three air blocks above.
 */
package fr.ixrerix.sanctuary.worldgen.heritage;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlan17;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class HeritageTerrain19 implements HeritagePlanner19.Terrain {
	/**
	 * Direction index 0 to 3 steps -Z, +X, +Z and -X.
	 */
	private static final int[] DX = {0, 1, 0, -1};
	private static final int[] DZ = {-1, 0, 1, 0};
	private final ExpansionIsland island;
	private final NoiseBasedChunkGenerator generator;
	private final RandomState random;
	private final LevelHeightAccessor height;
	private final Predicate<BlockPos> protection;
	private final Map<Long, NoiseColumn> columns = new HashMap<>();
	private List<HeritagePlan19.Landmark> landmarks = List.of();

	public HeritageTerrain19(ExpansionIsland island, NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor height, Predicate<BlockPos> protection) {
		this.island = island;
		this.generator = generator;
		this.random = random;
		this.height = height;
		this.protection = protection;
	}

	/**
	 * Returns null off the island or, once 16000 columns are cached, for any uncached column;
	 * callers then see not solid, protected and no surface.
	 */
	private NoiseColumn column(int x, int z) {
		if (!owns(x, z)) {
			return null;
		}
		// Packs x into the high 32 bits and z into the low 32 bits as the cache key.
		long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
		NoiseColumn previous = columns.get(key);
		if (previous != null) {
			return previous;
		}
		if (columns.size() >= 16000) {
			return null;
		}
		NoiseColumn result = generator.getBaseColumn(x, z, height, random);
		columns.put(key, result);
		return result;
	}

	@Override
	public boolean owns(int x, int z) {
		return island.contains(x, z);
	}

	@Override
	public boolean solid(int x, int y, int z) {
		// Heights outside 0 to 383 never count as solid.
		if (y < 0 || y >= 384) {
			return false;
		}
		NoiseColumn column = column(x, z);
		return column != null && column.getBlock(y).isSolid() && column.getBlock(y).getFluidState().isEmpty();
	}

	@Override
	public boolean protectedAt(int x, int y, int z) {
		// Out-of-range heights, missing columns, fluid cells and positions the protection
		// predicate accepts are all protected.
		if (y < 0 || y >= 384) {
			return true;
		}
		NoiseColumn column = column(x, z);
		return column == null || !column.getBlock(y).getFluidState().isEmpty() || protection.test(new BlockPos(x, y, z));
	}

	@Override
	public int surfaceY(int x, int z) {
		NoiseColumn column = column(x, z);
		if (column == null) {
			return -1;
		}
		// The first non-air block from 380 down decides: solid and dry gives its height, fluid or
		// non-solid gives -1.
		for (int y = 380; y >= 1; y--) {
			BlockState state = column.getBlock(y);
			if (!state.isAir()) {
				return state.isSolid() && state.getFluidState().isEmpty() ? y : -1;
			}
		}
		return -1;
	}

	@Override
	public List<HeritagePlan19.Landmark> landmarks() {
		return landmarks;
	}

	public int columnsUsed() {
		return columns.size();
	}

	public void discoverLandmarks(LostCityPlan city, RuinsPlan17 ruins) {
		ArrayList<HeritagePlan19.Landmark> result = new ArrayList<>();
		for (RuinsPlan17.Network network : ruins.networks()) {
			RuinsPlan17.Room access = network.rooms().stream().filter(r -> r.kind() == RuinsPlan17.Kind.ACCESS).findFirst().orElse(null);
			if (access == null) {
				continue;
			}
			// Entries must sit within one block of this deck, two below the access room's top.
			int deck = access.maxY() - 2;
			for (int direction = 0; direction < 4; direction++) {
				// Probes three blocks out from the room center in direction order 0 to 3 and keeps
				// only the first dry entry per network; mine networks become MINE landmarks, all
				// others UTILITY.
				HeritagePlan19.Entry entry = dryEntry(access.centerX() + DX[direction] * 3, access.centerZ() + DZ[direction] * 3, deck, direction);
				if (entry != null) {
					HeritagePlan19.LandmarkKind kind = network.family() == RuinsPlan17.Family.MINE ? HeritagePlan19.LandmarkKind.MINE : HeritagePlan19.LandmarkKind.UTILITY;
					result.add(new HeritagePlan19.Landmark("old_" + network.id(), kind, entry));
					break;
				}
			}
		}
		int cityEntries = 0;
		for (LostCityPlan.District district : city.districts()) {
			for (LostCityPlan.Parcel parcel : district.parcels()) {
				if (parcel.kind() != LostCityPlan.Kind.STREET) {
					continue;
				}
				// Wider streets probe their east and west ends; square or deeper ones probe north
				// and south.
				boolean eastWest = parcel.width() > parcel.depth();
				for (int direction : eastWest ? new int[] {1, 3} : new int[] {0, 2}) {
					// For width 10 and depth 4 facing east, x is 9 and z is 2, so the probe lands
					// one block past the east edge at minX+10, minZ+2, with the deck taken from
					// the parcel's own surface at local (9, 2).
					int x = direction == 1 ? parcel.width() - 1 : direction == 3 ? 0 : parcel.width() / 2;
					int z = direction == 2 ? parcel.depth() - 1 : direction == 0 ? 0 : parcel.depth() / 2;
					HeritagePlan19.Entry entry = dryEntry(parcel.minX() + x + DX[direction], parcel.minZ() + z + DZ[direction], parcel.surfaceY(x, z), direction);
					if (entry != null) {
						result.add(new HeritagePlan19.Landmark("old_city_" + cityEntries++, HeritagePlan19.LandmarkKind.CITY, entry));
						// The second city entry overall ends the search, so at most two city
						// landmarks exist.
						if (cityEntries == 2) {
							landmarks = List.copyOf(result);
							return;
						}
					}
				}
			}
		}
		landmarks = List.copyOf(result);
	}

	private HeritagePlan19.Entry dryEntry(int x, int z, int deck, int direction) {
		int y = surfaceY(x, z);
		// Surfaces below 32, above 348 or more than one block from the deck are rejected.
		if (y < 32 || y > 348 || Math.abs(y - deck) > 1) {
			return null;
		}
		for (int side = -1; side <= 1; side++) {
			// Side offsets run perpendicular to the facing; facing -Z, the strip spans x-1 to x+1.
			int px = x + DZ[direction] * side;
			int pz = z + DX[direction] * side;
			NoiseColumn column = column(px, pz);
			if (column == null || surfaceY(px, pz) != y || !solid(px, y, pz)) {
				return null;
			}
			// Checks protection from one below the surface to three above, then requires air in
			// those three blocks above.
			for (int by = y - 1; by <= y + 3; by++) {
				if (protectedAt(px, by, pz)) {
					return null;
				}
			}
			for (int by = y + 1; by <= y + 3; by++) {
				if (!column.getBlock(by).isAir()) {
					return null;
				}
			}
		}
		// The entry sits on the block above the surface.
		return new HeritagePlan19.Entry(x, y + 1, z, direction);
	}
}
