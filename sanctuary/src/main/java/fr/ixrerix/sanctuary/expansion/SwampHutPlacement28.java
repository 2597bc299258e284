/*
 * Decides whether a vanilla swamp hut start may be placed, returning a short reason string for the
 * first failed check or null when every check passes. rejection scans each hut piece's footprint
 * in noise columns for headroom, fluid kind and water depth, then walks four pier posts down to
 * ground. hydrologyRejection separately tests a bounding box against a region plan's protected
 * springs, spills, lava flows and river cells. piers and worldPosition turn piece-local
 * coordinates into world positions using the piece's facing.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.worldgen.PopulationHydrology;
import fr.ixrerix.sanctuary.worldgen.PopulationHydrologyRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.SwampHutPiece;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Placement checks for a vanilla swamp hut: terrain fluids, pier support, and protected hydrology. */
public final class SwampHutPlacement28 {
    /**
     * Limits both how far below the floor the fluid scan starts and how many replaceable blocks a
     * pier may pass through.
     */
    public static final int MAX_PIER_DROP = 8;
    private SwampHutPlacement28() {}

    public static String rejection(StructureStart start,
                                   BiFunction<Integer, Integer, NoiseColumn> columns) {
        for (StructurePiece raw : start.getPieces()) {
            // A single piece that is not a swamp hut rejects the whole start.
            if (!(raw instanceof SwampHutPiece piece)) return "hut-unexpected-piece";
            BoundingBox b = piece.getBoundingBox();
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    NoiseColumn column = columns.apply(x, z);
                    // Sentinels: top stays MIN_VALUE when the scanned column holds no fluid, which
                    // skips the depth and bed checks.
                    int top = Integer.MIN_VALUE;
                    int bottom = Integer.MAX_VALUE;
                    for (int y = b.minY() - MAX_PIER_DROP; y <= b.maxY(); y++) {
                        BlockState state = column.getBlock(y);
                        FluidState fluid = state.getFluidState();
                        // Terrain from two blocks above the floor up to the box top must be air.
                        if (y >= b.minY() + 2 && !state.isAir()) return "hut-natural-headroom";
                        if (!fluid.isEmpty()) {
                            if (fluid.getType() != Fluids.WATER || !fluid.isSource()) {
                                return "hut-flowing-or-nonwater";
                            }
                            top = Math.max(top, y);
                            bottom = Math.min(bottom, y);
                        }
                    }
                    if (top != Integer.MIN_VALUE) {
                        // The span is measured from the lowest to the highest fluid block seen,
                        // gaps included; with bottom 60 and top 63 it is 4 and passes, while
                        // bottom 59 gives 5 and fails.
                        if (top > b.minY() || top - bottom + 1 > 4) return "hut-deep-water";
                        // The two blocks under the lowest water must be solid and hold no fluid.
                        if (!solid(column.getBlock(bottom - 1))
                                || !solid(column.getBlock(bottom - 2))) {
                            return "hut-unsealed-bed";
                        }
                    }
                }
            }
            for (BlockPos post : piers(piece)) {
                NoiseColumn column = columns.apply(post.getX(), post.getZ());
                int y = post.getY();
                int clear = 0;
                // Walk down through replaceable blocks until the pier reaches ground.
                while (replaceable(column.getBlock(y)) && clear <= MAX_PIER_DROP) {
                    y--;
                    clear++;
                }
                // The loop leaves clear at 9 when the drop is too deep. Otherwise the stopping
                // block and the one below it must be solid: a post at y 63 over air down to 59
                // stops at 58 with clear 5.
                if (clear > MAX_PIER_DROP || !solid(column.getBlock(y))
                        || !solid(column.getBlock(y - 1))) {
                    return "hut-unsupported-pier";
                }
            }
        }
        return null;
    }

    public static String hydrologyRejection(PopulationHydrologyRuntime.RegionPlan region,
                                            BoundingBox b) {
        // Water features get a margin of 3 blocks and lava flows a margin of 4.
        for (PopulationHydrology.Spring spring : region.water().springs()) {
            if (intersects(b, spring.flowBounds(), 3)) return "hut-protected-spring";
        }
        for (PopulationHydrology.Spill spill : region.water().spills()) {
            if (intersects(b, spill.flowBounds(), 3)) return "hut-protected-spill";
        }
        for (PopulationHydrology.FlowBounds bounds : region.lava().flowBounds()) {
            if (intersects(b, bounds, 4)) return "hut-protected-lava";
        }
        // River ids are collected once, so each cell test is a set lookup.
        Set<Long> rivers = region.water().features().stream()
                .filter(feature -> feature.kind() == PopulationHydrology.Kind.RIVER)
                .map(PopulationHydrology.Feature::id)
                .collect(Collectors.toSet());
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                for (PopulationHydrology.Cell cell : region.water().cellsAt(x, z)) {
                    // A river cell is protected from one block below its sediment up to carveTop.
                    // With bedY 50 and sedimentDepth 2, that is y 47 up to carveTop.
                    if (rivers.contains(cell.featureId())
                            && b.minY() <= cell.carveTop()
                            && b.maxY() >= cell.bedY() - cell.sedimentDepth() - 1) {
                        return "hut-protected-river";
                    }
                }
            }
        }
        return null;
    }

    public static List<BlockPos> piers(StructurePiece piece) {
        List<BlockPos> result = new ArrayList<>(4);
        // Four posts, at local x 1 and 5 and z 2 and 7, one block below the floor.
        for (int z : new int[]{2, 7}) {
            for (int x : new int[]{1, 5}) {
                result.add(worldPosition(piece, x, -1, z));
            }
        }
        return List.copyOf(result);
    }

    public static BlockPos worldPosition(StructurePiece piece, int x, int y, int z) {
        BoundingBox b = piece.getBoundingBox();
        Direction facing = piece.getOrientation();
        if (facing == null || facing.getAxis().isVertical()) {
            throw new IllegalArgumentException("A hut requires horizontal orientation");
        }
        // Facing EAST or WEST maps local z onto world x, with WEST counting back from maxX. With
        // minX 100, EAST turns z 7 into x 107.
        int wx = switch (facing) {
                    case WEST -> b.maxX() - z;
                    case EAST -> b.minX() + z;
                    default -> b.minX() + x;
                };
        // NORTH counts local z back from maxZ, so z 2 with maxZ 208 gives 206. EAST and WEST map
        // local x onto world z from minZ.
        int wz = switch (facing) {
                    case NORTH -> b.maxZ() - z;
                    case SOUTH -> b.minZ() + z;
                    default -> b.minZ() + x;
                };
        return new BlockPos(wx, b.minY() + y, wz);
    }

    private static boolean solid(BlockState state) {
        // Waterlogged blocks fail this because their fluid state is not empty.
        return state.isSolid() && state.getFluidState().isEmpty();
    }

    private static boolean replaceable(BlockState state) {
        // Liquids and the listed plants count as open space the pier may replace.
        return state.isAir() || state.liquid()
                || state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.SEAGRASS)
                || state.is(Blocks.TALL_SEAGRASS);
    }

    private static boolean intersects(BoundingBox b, PopulationHydrology.FlowBounds flow,
                                      int margin) {
        // An inclusive overlap after widening the flow by margin on every side. With flow maxX 10
        // and margin 3, a box minX of 13 overlaps but 14 does not.
        return b.minX() <= flow.maxX() + margin && b.maxX() >= flow.minX() - margin
                && b.minY() <= flow.maxY() + margin && b.maxY() >= flow.minY() - margin
                && b.minZ() <= flow.maxZ() + margin && b.maxZ() >= flow.minZ() - margin;
    }
}
