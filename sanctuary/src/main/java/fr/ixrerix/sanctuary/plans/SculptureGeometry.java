/*
 * Turns a sculpture to face a block direction and works out where its cells sit inside the 16-unit
 * block. place rotates the cells and returns offsets that move their bounding box to the origin
 * chosen by the anchor and height; shape builds one collision box of that size and origin without
 * rotating any cells.
 */
package fr.ixrerix.sanctuary.plans;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared geometry for sculpture placement and collision shapes. */
public final class SculptureGeometry {
	/** A rotated sculpture together with its offset inside the block. */
	public record Placement(
		VoxelSculpture sculpture,
		int offsetX,
		int offsetY,
		int offsetZ) {
	}

	private SculptureGeometry() {
	}

	public static Placement place(
		VoxelSculpture sculpture,
		Direction facing,
		SculptureAnchor anchor,
		SculptureHeight height) {
		// SOUTH and any other facing need no turns; WEST, NORTH and EAST apply rotate one, two and
		// three times.
		int turns = switch (facing) {
			case WEST -> 1;
			case NORTH -> 2;
			case EAST -> 3;
			default -> 0;
		};
		for (int i = 0; i < turns; i++) {
			sculpture = sculpture.rotate();
		}
		// Extremes are seeded at the block bounds, and the maxima are exclusive, one past the last
		// cell.
		int minimumX = 16;
		int minimumY = 16;
		int minimumZ = 16;
		int maximumX = 0;
		int maximumY = 0;
		int maximumZ = 0;

		for (VoxelSculpture.Cell cell : sculpture.cells()) {
			minimumX = Math.min(minimumX, cell.x());
			minimumZ = Math.min(minimumZ, cell.z());
			minimumY = Math.min(minimumY, cell.y());
			maximumX = Math.max(maximumX, cell.x() + 1);
			maximumZ = Math.max(maximumZ, cell.z() + 1);
			maximumY = Math.max(maximumY, cell.y() + 1);
		}
		// Subtracting each minimum moves the box's low corner onto the chosen origin; for example
		// CENTER height with cells at y 2 to 5 gives originY (16 - 4) / 2 = 6 and offsetY 4, so
		// the cells land at 6 to 9.
		return new Placement(
			sculpture,
			anchor.originX(maximumX - minimumX) - minimumX,
			height.originY(minimumY, maximumY) - minimumY,
			anchor.originZ(maximumZ - minimumZ) - minimumZ);
	}

	public static VoxelShape shape(
		VoxelSculpture sculpture,
		Direction facing,
		SculptureAnchor anchor,
		SculptureHeight height) {
		int minimumX = 16;
		int minimumY = 16;
		int minimumZ = 16;
		int maximumX = 0;
		int maximumY = 0;
		int maximumZ = 0;
		for (VoxelSculpture.Cell cell : sculpture.cells()) {
			minimumX = Math.min(minimumX, cell.x());
			minimumY = Math.min(minimumY, cell.y());
			minimumZ = Math.min(minimumZ, cell.z());
			maximumX = Math.max(maximumX, cell.x() + 1);
			maximumY = Math.max(maximumY, cell.y() + 1);
			maximumZ = Math.max(maximumZ, cell.z() + 1);
		}
		int width = maximumX - minimumX;
		int depth = maximumZ - minimumZ;
		// The cells are not rotated here, so east and west facings, an odd number of quarter
		// turns, swap the horizontal extents instead; a sculpture 4 wide and 10 deep facing east
		// gets a box 10 wide and 4 deep.
		if (facing.getAxis() == Direction.Axis.X) {
			int transpose = width;
			width = depth;
			depth = transpose;
		}
		int x = anchor.originX(width);
		int z = anchor.originZ(depth);
		int y = height.originY(minimumY, maximumY);
		return Block.box(
			x,
			y,
			z,
			x + width,
			y + maximumY - minimumY,
			z + depth);
	}
}
