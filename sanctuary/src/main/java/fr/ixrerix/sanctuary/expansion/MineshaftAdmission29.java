/*
 * Builds the keep-out volumes of a native mineshaft and tests a box against a region's planned
 * water and lava. volumes pads every piece's bounding box through body and adds the anchor volumes
 * that MineshaftSupport28 finds for corridor pieces. intersects checks one box against such a
 * list. hydrology compares a box against the water and lava plan of a region, each feature kind
 * with its own margin. No state is kept between calls.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.worldgen.PopulationHydrology;
import fr.ixrerix.sanctuary.worldgen.PopulationHydrologyRuntime;
import fr.ixrerix.sanctuary.worldgen.PopulationLavaDeposit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;

/**
 * Structural/hydrological admission for native mineshafts.
 */
public final class MineshaftAdmission29 {
    private MineshaftAdmission29() {
    }

    /**
     * The list returned is immutable. If any corridor has a section that cannot be anchored, the
     * whole result is null and the volumes gathered so far are dropped, so callers must handle
     * null.
     */
    public static List<BoundingBox> volumes(StructureStart start,
                                            BiFunction<Integer, Integer, NoiseColumn> columns) {
        var result = new ArrayList<BoundingBox>();
        for (var piece : start.getPieces()) {
            var box = piece.getBoundingBox();
            result.add(body(box));
            if (piece instanceof MineshaftPieces.MineShaftCorridor) {
                var anchors = MineshaftSupport28.anchorVolumes(piece, columns);
                if (anchors == null) {
                    return null;
                }
                result.addAll(anchors);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Pads the box by two blocks on each horizontal side, one block below and two above; for
     * example (0,10,0)-(4,12,8) becomes (-2,9,-2)-(6,14,10).
     */
    public static BoundingBox body(BoundingBox box) {
        return new BoundingBox(box.minX() - 2, box.minY() - 1, box.minZ() - 2,
                box.maxX() + 2, box.maxY() + 2, box.maxZ() + 2);
    }

    /**
     * An empty list always gives false.
     */
    public static boolean intersects(List<BoundingBox> volumes, BoundingBox other) {
        return volumes.stream().anyMatch(box -> box.intersects(other));
    }

    /**
     * Returns true on the first planned water or lava feature that comes near the box, and false
     * only after every kind has been checked.
     */
    public static boolean hydrology(PopulationHydrologyRuntime.RegionPlan region, BoundingBox box) {
        PopulationHydrology.Plan water = region.water();
        PopulationLavaDeposit.Plan lava = region.lava();
        // Looks up water cells in every column of the footprint plus a one-block ring around it.
        for (int x = box.minX() - 1; x <= box.maxX() + 1; x++) {
            for (int z = box.minZ() - 1; z <= box.maxZ() + 1; z++) {
                for (PopulationHydrology.Cell cell : water.cellsAt(x, z)) {
                    // The cell's vertical band runs from one block above carveTop down to two
                    // blocks below the bottom of its sediment; with carveTop 60, bedY 55 and
                    // sedimentDepth 3 the band is 50..61, so a box spanning 58..62 hits it.
                    if (box.minY() <= cell.carveTop() + 1
                            && box.maxY() >= cell.bedY() - cell.sedimentDepth() - 2) {
                        return true;
                    }
                }
            }
        }
        // Spring flow bounds are grown by 2, and the spring source is tested as a cube reaching 3
        // blocks each way.
        for (PopulationHydrology.Spring spring : water.springs()) {
            var b = spring.flowBounds();
            if (intersects(box, b.minX() - 2, b.minY() - 2, b.minZ() - 2,
                    b.maxX() + 2, b.maxY() + 2, b.maxZ() + 2)) {
                return true;
            }
            var p = spring.source();
            if (intersects(box, p.x() - 3, p.y() - 3, p.z() - 3,
                    p.x() + 3, p.y() + 3, p.z() + 3)) {
                return true;
            }
        }
        // Lava flows get the widest margin, 8 blocks on every side.
        for (var b : lava.flowBounds()) {
            if (intersects(box, b.minX() - 8, b.minY() - 8, b.minZ() - 8,
                    b.maxX() + 8, b.maxY() + 8, b.maxZ() + 8)) {
                return true;
            }
        }
        // Spill flow bounds are grown by 3.
        for (var spill : water.spills()) {
            var b = spill.flowBounds();
            if (intersects(box, b.minX() - 3, b.minY() - 3, b.minZ() - 3,
                    b.maxX() + 3, b.maxY() + 3, b.maxZ() + 3)) {
                return true;
            }
        }
        // Each lava cell, and below each lava support, counts as a 5x5x5 cube centred on it.
        for (var cell : lava.cells()) {
            if (intersects(box, cell.x() - 2, cell.y() - 2, cell.z() - 2,
                    cell.x() + 2, cell.y() + 2, cell.z() + 2)) {
                return true;
            }
        }
        for (var support : lava.supports()) {
            if (intersects(box, support.x() - 2, support.y() - 2, support.z() - 2,
                    support.x() + 2, support.y() + 2, support.z() + 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overlap test on inclusive bounds, so boxes that only share a face count as overlapping.
     */
    private static boolean intersects(BoundingBox b,
                                      int minX, int minY, int minZ,
                                      int maxX, int maxY, int maxZ) {
        return b.minX() <= maxX && b.maxX() >= minX
                && b.minY() <= maxY && b.maxY() >= minY
                && b.minZ() <= maxZ && b.maxZ() >= minZ;
    }
}
