/*
 * Decides whether a mineshaft crossing piece may stay, returning a rejection reason or null. It
 * reads the layer just below the crossing's floor in each column of its footprint. A wet floor
 * rejects the crossing at once. A floor that is not sturdy is allowed only if an opaque block
 * covers the column above the crossing. Once any such column is found, some corridor among the
 * given pieces must join the crossing and be anchorable through MineshaftSupport28.
 */
package fr.ixrerix.sanctuary.expansion;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;

/**
 * A crossing's floor must be dry and placeable, and where it is not sturdy the crossing must
 * join an anchored corridor.
 */
public final class MineshaftCrossing29 {
    private MineshaftCrossing29() {
    }

    /**
     * The first failing column decides the reason, scanning x then z. Within a column the wet
     * check comes before the sturdiness check. maxY is an exclusive upper bound for the cover
     * search.
     */
    public static String rejection(StructurePiece crossing,
                                   List<StructurePiece> pieces,
                                   BiFunction<Integer, Integer, NoiseColumn> columns,
                                   int maxY) {
        BoundingBox box = crossing.getBoundingBox();
        boolean needsCarriedConnection = false;
        int floorY = box.minY() - 1;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                NoiseColumn column = columns.apply(x, z);
                BlockState floor = column.getBlock(floorY);
                if (!floor.getFluidState().isEmpty()) {
                    return "mineshaft-crossing-wet-floor";
                }
                if (!floor.isFaceSturdy(EmptyBlockGetter.INSTANCE,
                        new BlockPos(x, floorY, z), Direction.UP)) {
                    needsCarriedConnection = true;
                    boolean interior = false;
                    // Searches from just above the crossing's roof up to maxY for a block that the
                    // OCEAN_FLOOR_WG heightmap counts as opaque. A column with no such block in
                    // that range is rejected as unplaceable.
                    for (int y = box.maxY() + 1; y < maxY; y++) {
                        if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque()
                                .test(column.getBlock(y))) {
                            interior = true;
                            break;
                        }
                    }
                    if (!interior) {
                        return "mineshaft-crossing-unplaceable-floor";
                    }
                }
            }
        }
        // The flag is set only for columns that were not sturdy but did pass the cover check. One
        // joining corridor with anchorable sections is enough.
        if (needsCarriedConnection && pieces.stream()
                .noneMatch(piece -> piece instanceof MineshaftPieces.MineShaftCorridor
                        && joins(box, piece)
                        && MineshaftSupport28.anchorVolumes(piece, columns) != null)) {
            return "mineshaft-crossing-no-carried-connection";
        }
        return null;
    }

    /**
     * The corridor must start at the same floor Y. Along its own axis it must touch the crossing
     * with no gap, and across that axis the two must overlap by at least 3 blocks. For example, a
     * corridor along X with maxX 9 and Z 4..6 joins a crossing with minX 10 and Z 3..7, because
     * min(6,7)-max(4,3)+1 = 3.
     */
    private static boolean joins(BoundingBox crossing, StructurePiece corridor) {
        BoundingBox box = corridor.getBoundingBox();
        if (box.minY() != crossing.minY()) {
            return false;
        }
        if (corridor.getOrientation().getAxis() == Direction.Axis.X) {
            return (box.maxX() + 1 == crossing.minX()
                    || crossing.maxX() + 1 == box.minX())
                    && Math.min(box.maxZ(), crossing.maxZ())
                    - Math.max(box.minZ(), crossing.minZ()) + 1 >= 3;
        }
        return (box.maxZ() + 1 == crossing.minZ() || crossing.maxZ() + 1 == box.minZ())
                && Math.min(box.maxX(), crossing.maxX())
                - Math.max(box.minX(), crossing.minX()) + 1 >= 3;
    }
}
