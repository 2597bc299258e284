/*
 * Solves which Y heights a native mineshaft start can be moved to. heights samples at most
 * MAX_COLUMNS pieces spread evenly through the start. It records each sampled piece's noise column
 * with floor and roof offsets taken from the vertical middle of the start. choose then scores
 * candidate middle heights every 4 blocks and returns up to three heights, at least 8 apart,
 * ordered best first. The anchor rules for corridors mirror the pier search in MineshaftSupport28.
 */
package fr.ixrerix.sanctuary.expansion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;

/**
 * Shared placement solver for the native mineshaft.
 */
public final class MineshaftHeights29 {
    /** Aggregate sampling cap for arbitrarily long accepted mine systems. */
    public static final int MAX_COLUMNS = 32;

    /**
     * One sampled column. Adding a candidate middle Y to floorOffset or roofOffset gives the
     * absolute Y just below the piece's floor or just above its roof.
     */
    public record Probe(NoiseColumn column, int floorOffset, int roofOffset, boolean corridor) {
    }

    /**
     * A candidate's ranking data. covered counts supported probes, direct counts solid floor and
     * roof blocks, and distance is how far y is from the preferred height.
     */
    private record Score(int y, int covered, int direct, int distance) {
    }

    private MineshaftHeights29() {
    }

    public static List<Integer> heights(StructureStart start,
                                        int preferred,
                                        int minY,
                                        int maxY,
                                        BiFunction<Integer, Integer, NoiseColumn> columns) {
        List<StructurePiece> pieces = start.getPieces();
        var total = start.getBoundingBox();
        // The integer midpoint of the start; minY 20 and maxY 41 give 30.
        int originY = (total.minY() + total.maxY()) / 2;
        int count = Math.min(MAX_COLUMNS, pieces.size());
        var probes = new ArrayList<Probe>(count);
        for (int i = 0; i < count; i++) {
            // Spreads the sample evenly and always includes the first and last pieces; with 100
            // pieces, i = 31 picks 31*99/31 = 99. The count == 1 case avoids dividing by zero. A
            // start with no pieces gives no probes, so choose returns an empty list.
            StructurePiece piece = pieces.get(count == 1
                    ? 0
                    : i * (pieces.size() - 1) / (count - 1));
            BoundingBox box = piece.getBoundingBox();
            BlockPos center = box.getCenter();
            probes.add(new Probe(columns.apply(center.getX(), center.getZ()),
                    box.minY() - 1 - originY,
                    box.maxY() + 1 - originY,
                    piece instanceof MineshaftPieces.MineShaftCorridor));
        }
        // Converts the world limits into limits on the middle Y. With minY -64, total.minY 20 and
        // originY 30 the lowest allowed middle is -51, which puts the moved bottom at -61, three
        // blocks above minY. The top stays at least four blocks below maxY.
        return choose(probes, preferred,
                minY + 3 + originY - total.minY(),
                maxY - 4 - total.maxY() + originY);
    }

    /**
     * minY and maxY bound the candidate middle heights, both inclusive. A candidate needs at least
     * one supported probe to be kept.
     */
    public static List<Integer> choose(List<Probe> probes, int preferred, int minY, int maxY) {
        var scores = new ArrayList<Score>();
        // Starts at the smallest multiple of 4 not below minY; floorDiv keeps this right for
        // negatives, so -51 starts at -48.
        for (int y = Math.floorDiv(minY + 3, 4) * 4; y <= maxY; y += 4) {
            int covered = 0;
            int direct = 0;
            for (var probe : probes) {
                int floor = y + probe.floorOffset();
                int roof = y + probe.roofOffset();
                boolean floorMass = solid(probe.column(), floor);
                boolean roofMass = solid(probe.column(), roof);
                // A corridor counts as supported if its floor is solid, or if a solid block lies
                // within 20 below the floor or between the roof and floor+50, with no fluid met
                // first. Any other piece needs a solid block within 6 of both its floor and its
                // roof.
                boolean supported = probe.corridor()
                        ? floorMass
                        || anchor(probe.column(), floor - 1, floor - 20, -1)
                        || anchor(probe.column(), roof, floor + 50, 1)
                        : near(probe.column(), floor, 6) && near(probe.column(), roof, 6);
                if (supported) {
                    covered++;
                }
                if (floorMass) {
                    direct++;
                }
                if (roofMass) {
                    direct++;
                }
            }
            if (covered > 0) {
                scores.add(new Score(y, covered, direct, Math.abs(y - preferred)));
            }
        }
        // Ranks by most supported probes, then most direct floor or roof contact, then nearest to
        // preferred, then lowest Y, so the order is fully decided.
        scores.sort(Comparator
                .comparingInt(Score::covered).reversed()
                .thenComparing(Comparator.comparingInt(Score::direct).reversed())
                .thenComparingInt(Score::distance)
                .thenComparingInt(Score::y));
        var chosen = new ArrayList<Integer>(3);
        for (var score : scores) {
            // A candidate less than 8 blocks from one already chosen is skipped. Sorted candidates
            // 40, 44, 52, 36 yield 40 and 52.
            if (chosen.stream().anyMatch(y -> Math.abs(y - score.y()) < 8)) {
                continue;
            }
            chosen.add(score.y());
            if (chosen.size() == 3) {
                break;
            }
        }
        return List.copyOf(chosen);
    }

    /**
     * A waterlogged solid block does not count.
     */
    private static boolean solid(NoiseColumn column, int y) {
        BlockState state = column.getBlock(y);
        return state.isSolid() && state.getFluidState().isEmpty();
    }

    private static boolean near(NoiseColumn column, int y, int reach) {
        for (int offset = -reach; offset <= reach; offset++) {
            if (solid(column, y + offset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from `from` to `to` inclusive in the direction of step. The first fluid ends the
     * search with false, and the first solid dry block ends it with true.
     */
    private static boolean anchor(NoiseColumn column, int from, int to, int step) {
        for (int y = from; step > 0 ? y <= to : y >= to; y += step) {
            if (!column.getBlock(y).getFluidState().isEmpty()) {
                return false;
            }
            if (solid(column, y)) {
                return true;
            }
        }
        return false;
    }
}
