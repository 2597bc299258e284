/*
 * Represents a validated construction plan: a bounding box plus a list of non-air block cells
 * positioned relative to its minimum corner. The compact constructor enforces the size limits and
 * cell rules. normalized builds a plan from absolute world positions, and rotate produces a new
 * plan turned a quarter turn clockwise.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public record BuildPlan(String name, int width, int height, int depth, List<Cell> cells) {
    public record Cell(BlockPos pos, BlockState state) {
        public Cell { pos = pos.immutable(); Objects.requireNonNull(state); }
    }

    /**
     * Each axis may be 1 to 256 blocks long, the box volume may be at most 2,097,152, and a plan
     * may hold at most 32,768 cells.
     */
    public static final int MAX_AXIS = 256, MAX_VOLUME = 2_097_152, MAX_BLOCKS = 32_768;

    public BuildPlan {
        // Sizes are checked first, so a bad box throws size_limit before the name or the cells are
        // examined.
        volume(width, height, depth);
        if (name == null || name.isBlank() || name.length() > 128) throw new IllegalArgumentException("name");
        if (cells.isEmpty() || cells.size() > MAX_BLOCKS) throw new IllegalArgumentException("block_limit");
        HashSet<BlockPos> positions = new HashSet<>();
        for (Cell cell : cells) {
            BlockPos pos = cell.pos();
            // Every cell must lie inside the box, must not be air, and must have a position no
            // other cell has. HashSet.add returning false catches duplicates.
            if (pos.getX() < 0 || pos.getX() >= width || pos.getY() < 0 || pos.getY() >= height
                    || pos.getZ() < 0 || pos.getZ() >= depth || cell.state().isAir() || !positions.add(pos)) {
                throw new IllegalArgumentException("invalid_cells");
            }
        }
        // Replaces the caller's list with an unmodifiable copy. List.copyOf also rejects null
        // elements.
        cells = List.copyOf(cells);
    }

    public static int volume(int width, int height, int depth) {
        if (width < 1 || height < 1 || depth < 1 || width > MAX_AXIS || height > MAX_AXIS || depth > MAX_AXIS
                || (long) width * height * depth > MAX_VOLUME) throw new IllegalArgumentException("size_limit");
        return width * height * depth;
    }

    public BuildPlan rotate() {
        // Swaps width and depth and maps (x, y, z) to (depth-1-z, y, x), rotating each block state
        // as well. With depth 3, the cell (0, 0, 2) moves to (0, 0, 0).
        return new BuildPlan(name, depth, height, width, cells.stream()
                .map(cell -> new Cell(new BlockPos(depth - 1 - cell.pos().getZ(), cell.pos().getY(),
                        cell.pos().getX()), cell.state().rotate(Rotation.CLOCKWISE_90))).toList());
    }

    public static BuildPlan normalized(String name, Map<BlockPos, BlockState> world) {
        if (world.isEmpty() || world.size() > MAX_BLOCKS) throw new IllegalArgumentException("block_limit");
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (BlockPos pos : world.keySet()) {
            minX = Math.min(minX, pos.getX()); minY = Math.min(minY, pos.getY()); minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX()); maxY = Math.max(maxY, pos.getY()); maxZ = Math.max(maxZ, pos.getZ());
        }
        // Subtracting the minimum corner puts the smallest coordinate on each axis at 0.
        BlockPos origin = new BlockPos(minX, minY, minZ);
        // Cells are ordered by y, then z, then x, so the bottom layer comes first and is laid out
        // row by row.
        List<Cell> cells = world.entrySet().stream().map(entry -> new Cell(entry.getKey().subtract(origin),
                entry.getValue())).sorted(Comparator.comparingInt((Cell cell) -> cell.pos().getY())
                .thenComparingInt(cell -> cell.pos().getZ()).thenComparingInt(cell -> cell.pos().getX())).toList();
        // Extents are computed in long, and toIntExact throws if a result would not fit in an int.
        // For example, x values from 5 to 7 give a width of 3.
        return new BuildPlan(name, Math.toIntExact((long) maxX - minX + 1L), Math.toIntExact((long) maxY - minY + 1L),
                Math.toIntExact((long) maxZ - minZ + 1L), cells);
    }
}
