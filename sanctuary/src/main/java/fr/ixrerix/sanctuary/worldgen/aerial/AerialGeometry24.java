/*
 * Maps site-local coordinates to world positions and defines the rock shape of aerial sites, all
 * computed from the site's fields and seed, so the same site always yields the same result. radial
 * gives a column's distance from the centre against a seed-wobbled edge. terrainTop and
 * terrainBottom bound each column, and fractureFloor cuts two rifts from above. mineralBody
 * combines these into the solid test that naturalSurface and trees build on. Fixed anchors such as
 * the chest, entry and merchant spots are local coordinates passed through world.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** World positions and terrain shape of aerial sites. */
public final class AerialGeometry24 {
    private AerialGeometry24() {
    }

    /** Local renderer coordinate: x/z from site origin, y from site minY. */
    public static BlockPos world(AerialPlan24.Site site, int x, int y, int z) {
        // worldX and worldZ each take both local x and z, so the horizontal mapping may mix axes;
        // y is only offset from minY.
        return new BlockPos(site.worldX(x, z), site.minY() + y, site.worldZ(x, z));
    }

    /**
     * Mineral islets bury the chest 3 below the terrain top at column (width/2+4, depth/2+2); for
     * width and depth 40 that is column (24, 22).
     */
    public static BlockPos chest(AerialPlan24.Site site) {
        return switch (site.kind()) {
            case MINERAL_ISLET -> world(site, site.width() / 2 + 4,
                    terrainTop(site, site.width() / 2 + 4, site.depth() / 2 + 2) - 3, site.depth() / 2 + 2);
            case MERCHANT_PROVISIONS, MERCHANT_TOOLS -> world(site, 7, 6, 22);
            case NATURAL_ISLET -> world(site, site.width() / 2 - 2, site.height() / 2, site.depth() / 2 + 2);
        };
    }

    /** Position of the fixed merchant NPC; only merchant ships have one. */
    public static BlockPos occupant(AerialPlan24.Site site) {
        if (!site.merchant()) {
            throw new IllegalArgumentException("Only merchant ships have occupants");
        }
        return world(site, 5, 6, 20);
    }

    /** Deterministic merchant UUID derived from the site id and seed. */
    public static UUID occupantUuid(AerialPlan24.Site site) {
        return UUID.nameUUIDFromBytes(("sanctuary:aerial24:" + site.id() + ":" + site.seed() + ":merchant")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Fixed position of the merchant's workstation block. */
    public static BlockPos workstation(AerialPlan24.Site site) {
        return world(site, 7, 6, 19);
    }

    /** Position of the waterfall source; only waterfall sites have one. */
    public static BlockPos waterfallSource(AerialPlan24.Site site) {
        if (!site.waterfall()) {
            throw new IllegalArgumentException("This site has no waterfall");
        }
        // Sits one block above the basin that terrainTop lowers to rock-4 for |x-width/2| <= 2 and
        // z <= 6.
        return world(site, site.width() / 2, rockHeight(site) - 3, 3);
    }

    /**
     * On a mineral islet the entry is one block above the terrain top at the centre column, so it
     * stands on the surface.
     */
    public static BlockPos entry(AerialPlan24.Site site) {
        return switch (site.kind()) {
            case MINERAL_ISLET -> world(site, site.width() / 2, terrainTop(site, site.width() / 2, site.depth() / 2) + 1,
                    site.depth() / 2);
            case MERCHANT_PROVISIONS, MERCHANT_TOOLS -> world(site, 7, 6, 12);
            case NATURAL_ISLET -> world(site, site.width() / 2, 2, site.depth() / 2 - 3);
        };
    }

    /**
     * Merchant sites list the entry, two deck spots and the occupant; natural islets list the
     * entry and a centre spot at y 2; other kinds list the entry alone.
     */
    public static List<BlockPos> interiorChecks(AerialPlan24.Site site) {
        if (site.merchant()) {
            return List.of(entry(site), world(site, 5, 6, 16), occupant(site), world(site, 5, 6, 23));
        }
        if (site.kind() == AerialPlan24.Kind.NATURAL_ISLET) {
            return List.of(entry(site), world(site, site.width() / 2, 2, site.depth() / 2));
        }
        return List.of(entry(site));
    }

    /**
     * The cases are tried in order: the waterfall basin, then a flat core where radial < 0.13,
     * then a wave. The roll rounds 2sin+1.5cos into [-3, 4], so rock-3+roll spans rock-6 to rock+1
     * and the clamp caps it at rock-1; rock 20 with roll 4 gives 21, clamped to 19.
     */
    public static int terrainTop(AerialPlan24.Site site, int x, int z) {
        int rock = rockHeight(site);
        if (site.waterfall() && Math.abs(x - site.width() / 2) <= 2 && z <= 6) {
            return rock - 4;
        }
        if (radial(site, x, z) < 0.13) {
            return rock - 1;
        }
        // The low 10 bits of the seed give a phase from 0 to 10.23 radians.
        double phase = (site.seed() & 1023L) * 0.01;
        int roll = (int) Math.round(2.0 * Math.sin(x * 0.17 + phase) + 1.5 * Math.cos(z * 0.13 - phase));
        return Math.clamp(rock - 3 + roll, rock - 7, rock - 1);
    }

    public static int rockHeight(AerialPlan24.Site site) {
        return site.rockHeight();
    }

    /**
     * Gives 1.0 on the island rim. dx and dz are scaled by 0.48 of the width and depth around the
     * centre. The edge term varies between about 0.655 and 1.025 with the angle, and a waterfall
     * site widens it toward -PI/2 (the z=0 side) up to 0.90.
     */
    public static double radial(AerialPlan24.Site site, int x, int z) {
        double dx = (x - (site.width() - 1) * 0.5) / (site.width() * 0.48);
        double dz = (z - (site.depth() - 1) * 0.5) / (site.depth() * 0.48);
        double phase = (site.seed() & 1023L) * 0.01;
        double angle = Math.atan2(dz, dx);
        var edge = 0.84
                + 0.105 * Math.sin(angle * 3.0 + phase)
                + 0.055 * Math.cos(angle * 5.0 - phase)
                + 0.025 * Math.sin(angle * 9.0 + phase * 0.7);
        if (site.waterfall()) {
            edge = Math.max(edge, 0.90 - 2.5 * Math.pow(angle + Math.PI / 2.0, 2.0));
        }
        return Math.hypot(dx, dz) / edge;
    }

    /**
     * Capping r at 1 keeps columns outside the rim at a full taper. Columns with r < 0.065 reach
     * down to y 0; otherwise the bottom rises toward top-1 as taper goes from 0 to 1, and the
     * belly adds at most 0.5 at taper 0.5. At taper 1 the column is two blocks thick, top-1 to
     * top.
     */
    public static int terrainBottom(AerialPlan24.Site site, int x, int z) {
        double r = Math.min(1.0, radial(site, x, z));
        if (r < 0.065) {
            return 0;
        }
        int top = terrainTop(site, x, z);
        double taper = (r - 0.065) / 0.935;
        double angle = Math.atan2(z - site.depth() * 0.5, x - site.width() * 0.5);
        double belly = 2.0 * Math.sin(angle * 5.0 + (site.seed() & 255L) * 0.02) * taper * (1.0 - taper);
        return Math.clamp((int) Math.round((top - 1) * Math.pow(taper, 0.85) + belly), 0, top - 1);
    }

    /** Height from which the two seed-angled rifts cut the rock away; Integer.MAX_VALUE where none applies. */
    public static int fractureFloor(AerialPlan24.Site site, int x, int z) {
        // The corridor is one wider and two longer than the basin, so the rifts never cut the
        // basin walls.
        if (site.waterfall() && Math.abs(x - site.width() / 2) <= 3 && z <= 8) {
            return Integer.MAX_VALUE;
        }
        double dx = x - (site.width() - 1) * 0.5;
        double dz = z - (site.depth() - 1) * 0.5;
        double phase = (site.seed() & 1023L) * 0.006;
        // Rifts begin 0.21 of the smaller side out from the centre, so the core stays whole.
        double axis = Math.min(site.width(), site.depth()) * 0.21;
        int floor = Integer.MAX_VALUE;
        for (int fracture = 0; fracture < 2; fracture++) {
            // The two rifts run at the seed phase and 2.45 radians further round.
            double angle = phase + fracture * 2.45;
            double along = dx * Math.cos(angle) + dz * Math.sin(angle);
            double across = -dx * Math.sin(angle) + dz * Math.cos(angle);
            double bend = 1.1 * Math.sin(along * 0.24 + fracture);
            // Only the outward half counts. The band is 1.05 wide at the axis, widens by 0.09 per
            // block beyond it and is shifted by the sine bend.
            if (along > axis && Math.abs(across + bend) < 1.05 + (along - axis) * 0.09) {
                // The floor starts 2 below the top and drops 1.3 per block past the axis; 5 blocks
                // past gives top-8. The minimum keeps the deeper cut where the rifts overlap.
                floor = Math.min(floor, terrainTop(site, x, z) - 2 - (int) ((along - axis) * 1.3));
            }
        }
        return floor;
    }

    public static boolean mineralBody(AerialPlan24.Site site, int x, int y, int z) {
        if (x < 0 || z < 0 || x >= site.width() || z >= site.depth()) {
            return false;
        }
        if (site.waterfall() && Math.abs(x - site.width() / 2) <= 2 && z <= 6) {
            // Basin floor is 4 blocks thick, one thicker per step toward z=0 for the first three
            // rows (z=0 floor at rock-11).
            return y >= rockHeight(site) - 8 - Math.max(0, 3 - z) && y <= rockHeight(site) - 4;
        }
        // fractureFloor is compared strictly, so the floor block itself is removed.
        return radial(site, x, z) <= 1.0
                && y >= terrainBottom(site, x, z)
                && y <= terrainTop(site, x, z)
                && y < fractureFloor(site, x, z);
    }

    public static boolean naturalSurface(AerialPlan24.Site site, int x, int z) {
        // Clears a wider area than the basin, keeping grass off its edges.
        if (site.waterfall() && Math.abs(x - site.width() / 2) <= 4 && z <= 9) {
            return false;
        }
        int top = terrainTop(site, x, z);
        // The column's top block and the block beneath must both be solid, so rift cuts and the
        // outer rim (r > 0.97) stay bare.
        if (radial(site, x, z) > 0.97 || !mineralBody(site, x, top, z) || !mineralBody(site, x, top - 1, z)) {
            return false;
        }
        double phase = (site.seed() & 1023L) * 0.01;
        double patch = 0.60 * Math.sin(x * 0.17 + phase)
                + 0.45 * Math.cos(z * 0.14 - phase)
                + 0.25 * Math.sin((x + z) * 0.24);
        // The patch sum can fall to -1.3, so only its deepest troughs leave bare rock.
        return patch > -0.75;
    }

    /** 3x3 column around the site centre. */
    public static boolean arrivalColumn(AerialPlan24.Site site, int x, int z) {
        return Math.abs(x - site.width() / 2) <= 1 && Math.abs(z - site.depth() / 2) <= 1;
    }

    /** Deterministic tree placement on a mineral islet. */
    public record Tree(int x, int groundY, int z, int trunkHeight, boolean birch) {
    }

    public static List<Tree> trees(AerialPlan24.Site site) {
        if (site.kind() != AerialPlan24.Kind.MINERAL_ISLET) {
            return List.of();
        }
        var trees = new ArrayList<Tree>();
        // Widths 40 and 49 give 2 trees and width 60 gives 4; the loop may stop at 256 attempts
        // with fewer.
        int target = 2 + (site.width() - 40) / 10;
        for (int attempt = 0; attempt < 256 && trees.size() < target; attempt++) {
            long hash = mix(site.seed() ^ 0x24A11F0AE57L ^ attempt * -7046029254386353131L);
            // floorMod needs width and depth above 12; x falls in [6, width-7].
            int x = 6 + Math.floorMod(hash, site.width() - 12);
            int z = 6 + Math.floorMod(mix(hash), site.depth() - 12);
            int dx = x - site.width() / 2;
            int dz = z - site.depth() / 2;
            // Keeps trees 6 blocks from the centre column and 5 from the mineral-islet chest
            // column at (width/2+4, depth/2+2).
            if (dx * dx + dz * dz < 36 || (dx - 4) * (dx - 4) + (dz - 2) * (dz - 2) < 25) {
                continue;
            }
            // Accepted trees stay at least 9 blocks apart.
            if (trees.stream().anyMatch(t -> (t.x() - x) * (t.x() - x) + (t.z() - z) * (t.z() - z) < 81)) {
                continue;
            }
            int ground = terrainTop(site, x, z);
            if (!naturalSurface(site, x, z)) {
                continue;
            }
            boolean supported = true;
            // The 5x5 footprint must be solid and within one block of the ground; the outer
            // condition ends the scan after the inner break.
            for (int ox = -2; ox <= 2 && supported; ox++) {
                for (int oz = -2; oz <= 2; oz++) {
                    int neighbour = terrainTop(site, x + ox, z + oz);
                    if (Math.abs(neighbour - ground) > 1 || !mineralBody(site, x + ox, neighbour, z + oz)) {
                        supported = false;
                        break;
                    }
                }
            }
            if (supported) {
                // Trunks are 4 or 5 from the hash's low bit; every third accepted tree (index 1,
                // 4, 7, ...) is birch.
                trees.add(new Tree(x, ground, z, 4 + (int) (hash & 1L), trees.size() % 3 == 1));
            }
        }
        return List.copyOf(trees);
    }

    /** Deterministic 64-bit bit mixer. */
    static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
