/*
 * Lays out the square of block positions that a group placement covers on the face of a clicked
 * block. basis picks two directions spanning that face's plane. orderedOffsets lists every offset
 * of a square with sides of 2r+1 in a fixed order, and positions moves the anchor by each offset
 * along the basis. The order runs ring by ring outward from the anchor, so a caller walking the
 * list meets nearer blocks before farther ones.
 */
package fr.ixrerix.sanctuary.building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class BuildPlane {
    private BuildPlane() {
    }

    /**
     * The radius must lie between 0 and BuildingLimits.MAX_RANK. Radius 0 yields only the anchor
     * and radius 7 yields 225 positions.
     */
    public static List<BlockPos> positions(BlockPos anchor, Direction face, Direction lookDirection, int radius) {
        if (radius < 0 || radius > BuildingLimits.MAX_RANK) {
            throw new IllegalArgumentException("Invalid build radius");
        }
        PlaneBasis basis = basis(face, horizontal(lookDirection));
        List<BlockPos> positions = new ArrayList<>();
        for (PlaneOffset offset : orderedOffsets(radius)) {
            positions.add(anchor.relative(basis.right(), offset.right())
                    .relative(basis.forwardOrUp(), offset.forwardOrUp())
                    .immutable());
        }
        return List.copyOf(positions);
    }

    /**
     * A top face uses the clockwise of the look as right and the look as forward; a bottom face
     * uses the counter-clockwise instead. A side face always spans right and UP, with right moved
     * to the look itself when the clockwise would run along the face's own axis. For example, an
     * EAST face seen while looking NORTH gets right = NORTH, because the clockwise of NORTH is
     * EAST.
     */
    static PlaneBasis basis(Direction face, Direction lookDirection) {
        Direction look = horizontal(lookDirection);
        if (face.getAxis() == Direction.Axis.Y) {
            Direction right = face == Direction.UP
                    ? look.getClockWise()
                    : look.getCounterClockWise();
            return new PlaneBasis(right, look);
        }

        Direction right = look.getClockWise();
        if (right.getAxis() == face.getAxis()) {
            right = look;
        }
        if (right.getAxis() == face.getAxis()) {
            right = face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        }
        return new PlaneBasis(right, Direction.UP);
    }

    /**
     * A look straight up or down has no horizontal meaning, so SOUTH stands in for it.
     */
    private static Direction horizontal(Direction direction) {
        return direction.getAxis().isHorizontal() ? direction : Direction.SOUTH;
    }

    private static List<PlaneOffset> orderedOffsets(int radius) {
        List<PlaneOffset> offsets = new ArrayList<>();
        for (int forwardOrUp = -radius; forwardOrUp <= radius; forwardOrUp++) {
            for (int right = -radius; right <= radius; right++) {
                offsets.add(new PlaneOffset(right, forwardOrUp));
            }
        }
        // Sorts by ring (the larger absolute offset), then by Manhattan distance, then by forward
        // before back, then by nearer the centre line, then left before right. At radius 1 this
        // gives (0,0), then (0,1), (-1,0), (1,0) and (0,-1), then the corners (-1,1), (1,1),
        // (-1,-1) and (1,-1).
        offsets.sort(Comparator
                .comparingInt((PlaneOffset offset) -> Math.max(
                        Math.abs(offset.right()),
                        Math.abs(offset.forwardOrUp())))
                .thenComparingInt(offset -> Math.abs(offset.right())
                        + Math.abs(offset.forwardOrUp()))
                .thenComparingInt(offset -> -offset.forwardOrUp())
                .thenComparingInt(offset -> Math.abs(offset.right()))
                .thenComparingInt(PlaneOffset::right));
        return offsets;
    }

    private record PlaneOffset(int right, int forwardOrUp) {
    }

    record PlaneBasis(Direction right, Direction forwardOrUp) {
    }
}
