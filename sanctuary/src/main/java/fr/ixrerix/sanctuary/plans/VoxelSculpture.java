package fr.ixrerix.sanctuary.plans;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * A clay miniature: at most 16 voxels on each axis, each cell a position and an ARGB colour.
 * Cells are kept sorted by key, so equal sculptures compare equal whatever order built them.
 */
public record VoxelSculpture(String modelId, String name, int width, int height, int depth, List<Cell> cells) {
	public static final int SIZE = 16;

	/** One voxel; its key packs x, y and z into 12 bits as x | y << 4 | z << 8. */
	public record Cell(int x, int y, int z, int color) {
		public Cell {
			if (x < 0 || x >= SIZE || y < 0 || y >= SIZE || z < 0 || z >= SIZE)
				throw new IllegalArgumentException("sculpture_cell");
		}

		public int key() {
			return x | y << 4 | z << 8;
		}
	}

	/** Ids and names are capped at 128 characters, as the packets write them. */
	public VoxelSculpture {
		if (modelId == null || name == null || modelId.length() > 128 || name.length() > 128)
			throw new IllegalArgumentException("sculpture_name");
		if (width < 1 || width > SIZE || height < 1 || height > SIZE || depth < 1 || depth > SIZE)
			throw new IllegalArgumentException("sculpture_size");
		if (cells == null || cells.isEmpty() || cells.size() > SIZE * SIZE * SIZE)
			throw new IllegalArgumentException("sculpture_limit");
		BitSet seen = new BitSet(SIZE * SIZE * SIZE);
		for (Cell cell : cells) {
			// Every cell must sit inside the stated box and appear once.
			if (cell.x() >= width || cell.y() >= height || cell.z() >= depth || seen.get(cell.key()))
				throw new IllegalArgumentException("sculpture_cell");
			seen.set(cell.key());
		}
		cells = cells.stream().sorted(Comparator.comparingInt(Cell::key)).toList();
	}

	/** Builds a sculpture from voxelized blocks whose coordinates start at 0. */
	public static VoxelSculpture of(String modelId, String name, Map<BlockPos, Integer> miniature) {
		int width = 0, height = 0, depth = 0;
		List<Cell> cells = new ArrayList<>(miniature.size());
		for (Map.Entry<BlockPos, Integer> entry : miniature.entrySet()) {
			BlockPos pos = entry.getKey();
			cells.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), entry.getValue()));
			width = Math.max(width, pos.getX() + 1);
			height = Math.max(height, pos.getY() + 1);
			depth = Math.max(depth, pos.getZ() + 1);
		}
		return new VoxelSculpture(modelId, name, width, height, depth, cells);
	}

	/** Reverses {@link #packed()}: pairs of key and colour. */
	public static VoxelSculpture unpack(String modelId, String name, int width, int height, int depth, int[] packed) {
		if (packed.length % 2 != 0) throw new IllegalArgumentException("sculpture_voxels");
		List<Cell> cells = new ArrayList<>(packed.length / 2);
		for (int i = 0; i < packed.length; i += 2) {
			int key = packed[i];
			if (key < 0 || key >= SIZE * SIZE * SIZE) throw new IllegalArgumentException("sculpture_cell");
			cells.add(new Cell(key & 15, key >> 4 & 15, key >> 8 & 15, packed[i + 1]));
		}
		return new VoxelSculpture(modelId, name, width, height, depth, cells);
	}

	/** Key and colour of each cell in turn, as stored in block-entity data. */
	public int[] packed() {
		int[] result = new int[cells.size() * 2];
		for (int i = 0; i < cells.size(); i++) {
			result[i * 2] = cells.get(i).key();
			result[i * 2 + 1] = cells.get(i).color();
		}
		return result;
	}

	/**
	 * A quarter turn clockwise seen from above, the way a south facing turns to west: x takes the
	 * mirrored z and z takes x, and width and depth swap.
	 */
	public VoxelSculpture rotate() {
		List<Cell> turned = new ArrayList<>(cells.size());
		for (Cell cell : cells) turned.add(new Cell(depth - 1 - cell.z(), cell.y(), cell.x(), cell.color()));
		return new VoxelSculpture(modelId, name, depth, height, width, turned);
	}
}
