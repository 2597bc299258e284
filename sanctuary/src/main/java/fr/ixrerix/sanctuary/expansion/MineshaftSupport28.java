/*
 * Finds pier anchors for a mineshaft corridor piece. Each section of the corridor is probed at two
 * pier columns one block below its floor. A pier anchors on a sturdy dry floor, or else on the
 * nearest solid ground found below or above with no fluid in the way. The two public entry points
 * differ only in whether a direct floor may count. If any section ends up with no anchor, the
 * result is null.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Replacement containment for native mineshafts.
 *
 * <p>Each corridor section needs at least one pier column anchored either on a sturdy floor or
 * on solid ground found above or below it.
 */
public final class MineshaftSupport28 {
    private MineshaftSupport28() {
    }

    /** True when every section can be anchored without relying on a direct floor. */
    public static boolean anchored(StructurePiece piece,
                                   BiFunction<Integer, Integer, NoiseColumn> columns) {
        // In this mode a direct floor never counts. A pier without ground above or below fails the
        // whole piece at once, so both piers of every section must find ground.
        return anchorVolumes(piece, columns, false) != null;
    }

    /** Anchor volumes for the piece, or null if some section cannot be anchored. */
    public static java.util.List<BoundingBox> anchorVolumes(StructurePiece piece,
                                                            BiFunction<Integer, Integer, NoiseColumn> columns) {
        return anchorVolumes(piece, columns, true);
    }

    private static java.util.List<BoundingBox> anchorVolumes(StructurePiece piece,
                                                             BiFunction<Integer, Integer, NoiseColumn> columns,
                                                             boolean allowDirectFloor) {
        var volumes = new ArrayList<BoundingBox>();
        BoundingBox box = piece.getBoundingBox();
        // The section positions are measured along the corridor's run, the Z span for Z-facing
        // pieces and the X span otherwise.
        int length = piece.getOrientation().getAxis() == Direction.Axis.Z
                ? box.getZSpan()
                : box.getXSpan();
        // A corridor longer than 5 has two sections, at local z 2 and length-3, so a length of 10
        // gives 2 and 7. Shorter corridors have only the section at 2.
        for (int z : length > 5 ? new int[] { 2, length - 3 } : new int[] { 2 }) {
            int sectionAnchors = volumes.size();
            // The two pier columns sit at local x 0 and 2, at local y -1, and are converted to
            // world positions through SwampHutPlacement28.worldPosition.
            for (int x : new int[] { 0, 2 }) {
                BlockPos pier = SwampHutPlacement28.worldPosition(piece, x, -1, z);
                NoiseColumn column = columns.apply(pier.getX(), pier.getZ());
                BlockState floor = column.getBlock(pier.getY());
                // A dry floor with a sturdy top that is neither oak nor dark oak planks anchors
                // the pier by itself, as a one-block volume.
                if (allowDirectFloor && floor.getFluidState().isEmpty() && !floor.is(Blocks.OAK_PLANKS)
                        && !floor.is(Blocks.DARK_OAK_PLANKS)
                        && floor.isFaceSturdy(EmptyBlockGetter.INSTANCE, pier, Direction.UP)) {
                    volumes.add(new BoundingBox(pier));
                    continue;
                }
                Integer below = null;
                Integer above = null;
                // Looks down at most 20 blocks. Fluid stops the search without a result.
                for (int y = pier.getY() - 1; y >= pier.getY() - 20; y--) {
                    BlockState state = column.getBlock(y);
                    if (!state.getFluidState().isEmpty()) {
                        break;
                    }
                    if (state.isSolid()) {
                        below = y;
                        break;
                    }
                }
                // The upward search starts above the piece's top, not at the pier, and goes up to
                // 50 blocks above the pier.
                for (int y = box.maxY() + 1; y <= pier.getY() + 50; y++) {
                    BlockState state = column.getBlock(y);
                    if (!state.getFluidState().isEmpty()) {
                        break;
                    }
                    if (state.isSolid()) {
                        above = y;
                        break;
                    }
                }
                // In permissive mode a pier with no ground is skipped, and the section can still
                // pass through its other pier. In strict mode it fails the piece.
                if (below == null && above == null) {
                    if (allowDirectFloor) {
                        continue;
                    }
                    return null;
                }
                // The nearer ground wins and a tie goes below; a pier at 30 with ground at 25 and
                // 35 uses the ground below.
                boolean useBelow = below != null
                        && (above == null || pier.getY() - below <= above - pier.getY());
                if (useBelow) {
                    // The volume is a one-block-wide column spanning from the ground to the pier,
                    // inclusive.
                    volumes.add(new BoundingBox(pier.getX(), below, pier.getZ(), pier.getX(), pier.getY(), pier.getZ()));
                } else {
                    volumes.add(new BoundingBox(pier.getX(), pier.getY(), pier.getZ(), pier.getX(), above, pier.getZ()));
                }
            }
            // No volume was added for this section. The diagnostic line is logged only in
            // permissive mode when the sanctuary.expansion.structureDiagnostics system property is
            // true.
            if (volumes.size() == sectionAnchors) {
                if (allowDirectFloor && Boolean.getBoolean("sanctuary.expansion.structureDiagnostics")) {
                    SanctuaryMod.LOGGER.info("Native29 mine unanchored section: piece {} facing {} localZ {} floorY {}", box, piece.getOrientation(), z, box.minY() - 1);
                }
                return null;
            }
        }
        return java.util.List.copyOf(volumes);
    }
}
