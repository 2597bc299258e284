/*
 * Chooses the block for one layer of rift sediment. Grass shores get grass on top and dirt
 * beneath. Other cells use smooth seeded noise, so neighbouring columns share clay, sand, gravel
 * or rock in patches, and a second noise field picks the rock type.
 */
package fr.ixrerix.sanctuary.worldgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class RiftMaterials {
	public static BlockState sedimentBlock(PopulationHydrology.Cell cell, long seed, int depth) {
		if (cell.material() == PopulationHydrology.ShoreMaterial.GRASS) {
			return (depth == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
		}

		// Patches are coherent instead of independent on every block. Beds below water are
		// noticeably more likely to be clay, but remain patchy rather than becoming uniform.
		double patch = patch(seed, cell.x(), cell.z(), 32);
		Block material;
		// Clay is possible only under water; a dry cell with patch below 0.24 gets sand.
		if (cell.hasWater() && patch < 0.24) {
			material = Blocks.CLAY;
		} else if (patch < 0.53) {
			material = Blocks.SAND;
		} else if (patch < 0.68) {
			material = Blocks.GRAVEL;
		} else {
			// A separate seed and a 40-block scale make the rock pattern independent of the
			// sediment patches.
			double rock = patch(seed ^ 0x4c6179657273L, cell.x(), cell.z(), 40);
			material = rock < 0.28 ? Blocks.GRANITE
					: rock < 0.45 ? Blocks.DIORITE
					: rock < 0.65 ? Blocks.ANDESITE : Blocks.STONE;
		}
		return material.defaultBlockState();
	}

	/**
	 * Bilinear value noise on scale-sized squares with smoothstep weights. floorDiv and floorMod
	 * keep negative coordinates continuous, so x -1 at scale 32 is lattice -1 with weight from
	 * 31/32.
	 */
	private static double patch(long seed, int x, int z, int scale) {
		int gx = Math.floorDiv(x, scale);
		int gz = Math.floorDiv(z, scale);
		double tx = smooth(Math.floorMod(x, scale) / (double) scale);
		double tz = smooth(Math.floorMod(z, scale) / (double) scale);
		double near = lerp(value(seed, gx, gz), value(seed, gx + 1, gz), tx);
		double far = lerp(value(seed, gx, gz + 1), value(seed, gx + 1, gz + 1), tx);
		return lerp(near, far, tz);
	}

	/**
	 * Scales the top 53 bits of the hashed lattice seed into [0, 1).
	 */
	private static double value(long seed, int x, int z) {
		return (WoodlandGroveGeometry.seed(seed, x, 0, z, 357695443525L)
				>>> 11) * 0x1.0p-53;
	}

	private static double smooth(double t) { return t * t * (3 - 2 * t); }

	private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

	private RiftMaterials() {}
}
