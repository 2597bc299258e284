/*
 * Writes a planned chamber into a BlockWriter in chamber-local coordinates. For each column in the
 * requested bounds it reads the chamber's floor, ceiling, radius, pillar and portal shape, then
 * picks rock or air for every y. rock chooses each solid block: first ore bands, then an optional
 * rare vein, then a seeded mix of stone variants. Floor edges that drop by one block become
 * stairs.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Writes the chamber's rock shell, floor steps and ore seams. */
public final class MineralSanctuaryRenderer23 {
    private MineralSanctuaryRenderer23() {
    }

    public static void render(MineralSanctuaryPlan23.Chamber chamber,
            LostCityRenderer.BlockWriter writer) {
        // Covers every local column.
        render(chamber, writer, 0, 0, chamber.width() - 1, chamber.depth() - 1);
    }

    /** Renders only the chamber-local columns inside the given inclusive bounds. */
    public static void render(MineralSanctuaryPlan23.Chamber chamber,
            LostCityRenderer.BlockWriter writer, int minX, int minZ, int maxX, int maxZ) {
        // Bounds are clamped to the chamber; inverted bounds write nothing.
        for (int z = Math.max(0, minZ); z <= Math.min(chamber.depth() - 1, maxZ); z++) {
            for (int x = Math.max(0, minX); x <= Math.min(chamber.width() - 1, maxX); x++) {
                int floor = chamber.floor(x, z);
                int ceiling = chamber.ceiling(x, z);
                double radius = chamber.radius(x, z);
                // A radius of 1 or less marks the inside of the room shape, shell included.
                boolean room = radius <= 1.0;
                boolean access = chamber.accessFootprint(x, z);
                boolean pillar = chamber.pillar(x, z);
                // The portal is tested once per column, one block above the floor, and applies to
                // the whole column.
                boolean bandOpening = chamber.portal(x, floor + 1, z);
                for (int y = 0; y < chamber.height(); y++) {
                    // The opening spans the five blocks above the floor.
                    boolean opening = bandOpening && y > floor && y <= floor + 5;
                    // Outside the room only opening cells and access-floor cells (y at or below
                    // floor) are written; other cells are left as they were.
                    if (!room && !opening && (!access || y > floor)) {
                        continue;
                    }
                    // Rock fills at or below the floor, at or above the ceiling, in the outer
                    // shell past 0.95, and in pillars.
                    boolean solid = y <= floor || y >= ceiling || radius > 0.95 || pillar;
                    // An opening cuts through shell and pillar alike.
                    if (opening) {
                        solid = false;
                    }
                    BlockState state = solid
                            ? rock(chamber, x, y, z, floor, radius, pillar)
                            : Blocks.AIR.defaultBlockState();
                    // Turns a plain stone or cobblestone floor block into stairs when a footprint
                    // neighbour's floor is one lower. For example, a lower neighbour to the north
                    // gives a stair facing south. Only the first match in north, east, south, west
                    // order is used.
                    if (solid && y == floor && !chamber.centralFloor(x, z)
                            && !chamber.pillar(x, z)
                            && (state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE))) {
                        for (Direction direction : new Direction[]{Direction.NORTH,
                                Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                            int nx = x + direction.getStepX();
                            int nz = z + direction.getStepZ();
                            if (nx >= 0 && nx < chamber.width() && nz >= 0 && nz < chamber.depth()
                                    && chamber.footprint(nx, nz) && chamber.floor(nx, nz) == floor - 1) {
                                state = (state.is(Blocks.COBBLESTONE)
                                        ? Blocks.COBBLESTONE_STAIRS : Blocks.STONE_STAIRS)
                                        .defaultBlockState().setValue(StairBlock.FACING,
                                                direction.getOpposite());
                                break;
                            }
                        }
                    }
                    writer.set(x, y, z, state);
                }
            }
        }
    }

    private static BlockState rock(MineralSanctuaryPlan23.Chamber chamber, int x, int y,
            int z, int floor, double radius, boolean pillar) {
        // A seed-based phase from 0 to about 6.14 that shifts the wavy ore bands per chamber.
        double strata = (chamber.seed() & 1023) * 0.006;
        double coal = z + Math.sin(x * 0.065 + strata) * 4.0 + Math.sin(y * 0.19) * 2.0;
        // Ore bands appear only within 2 blocks above the floor, in the shell up to 12 above the
        // floor, or in pillars.
        boolean stratum = y <= floor + 2 || radius > 0.9 && y <= floor + 12 || pillar;
        Block ore = null;
        // Coal follows a wavy line near 29% of the depth; with depth 73 that is z ≈ 21.2 ± 1.8.
        // Iron sits near 67%, about 48.9 ± 1.5. Copper follows a wavy x line near 64% of the
        // width, about 50.6 ± 1.4.
        if (stratum && Math.abs(coal - chamber.depth() * 0.29) < 1.8) {
            ore = Blocks.COAL_ORE;
        } else if (stratum && Math.abs(coal - chamber.depth() * 0.67) < 1.5) {
            ore = Blocks.IRON_ORE;
        } else if (stratum && Math.abs(x + Math.sin(z * 0.09 + strata) * 3.0
                - chamber.width() * 0.64) < 1.4) {
            ore = Blocks.COPPER_ORE;
        }
        if (ore != null) {
            return ore.defaultBlockState();
        }
        Block rare = rareVein(chamber, x, y, z);
        if (rare != null) {
            return rare.defaultBlockState();
        }

        // x and z are divided by 4 and y by 3, so one hash covers a 4×3×4 block cell and the stone
        // varies in patches.
        long pattern = mix(chamber.seed() ^ ((long) (x / 4) << 40)
                ^ ((long) (z / 4) << 20) ^ (y / 3));
        // Residues 0 and 1 of 13 give cobblestone, about 15% of cells.
        if (Math.floorMod(pattern, 13) < 2) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
        // Below absolute Y 100 part of the rock turns to deepslate.
        if (chamber.minY() + y < 100 && Math.floorMod(pattern, 5) == 0) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        // Of 29 residues, two give andesite, one diorite, one granite, two tuff, and the rest
        // stone.
        return switch (Math.floorMod(pattern, 29)) {
            case 0, 1 -> Blocks.ANDESITE.defaultBlockState();
            case 2 -> Blocks.DIORITE.defaultBlockState();
            case 3 -> Blocks.GRANITE.defaultBlockState();
            case 4, 5 -> Blocks.TUFF.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /**
     * Optional single ellipsoidal vein of a rarer ore; its presence, position and block are derived from
     * the chamber seed and depth.
     */
    private static Block rareVein(MineralSanctuaryPlan23.Chamber chamber, int x, int y, int z) {
        // The roll depends only on the seed, so each chamber has at most one vein with fixed
        // placement and ore.
        long roll = mix(chamber.seed() ^ 0x23da7aL);
        // No vein for chambers with origin at 160 or above, nor when the roll's low bit is 0.
        if (chamber.minY() >= 160 || (roll & 1) == 0) {
            return null;
        }
        // The vein centre lies within 18 blocks of the x middle and 26 blocks to either z side of
        // the middle, chosen by bit 2; it sits one block under the floor.
        int veinX = chamber.width() / 2 + Math.floorMod(roll >>> 8, 37) - 18;
        int veinZ = chamber.depth() / 2 + ((roll & 4) == 0 ? -26 : 26);
        int veinY = chamber.floor(veinX, veinZ) - 1;
        double dx = x - veinX;
        double dy = y - veinY;
        double dz = z - veinZ;
        // An ellipsoid with semi-axes √5, √3 and 2; for example dx 2, dy 1, dz 0 gives 0.8 + 0.33
        // = 1.13, which is outside.
        if (dx * dx / 5.0 + dy * dy / 3.0 + dz * dz / 4.0 > 1.0) {
            return null;
        }
        // Diamond needs an origin below 96 and one roll value in six; redstone needs an origin
        // below 128 and one in three. Otherwise the vein is emerald one time in seven and gold the
        // rest.
        if (chamber.minY() < 96 && Math.floorMod(roll >>> 16, 6) == 0) {
            return Blocks.DIAMOND_ORE;
        }
        if (chamber.minY() < 128 && Math.floorMod(roll >>> 16, 3) == 0) {
            return Blocks.REDSTONE_ORE;
        }
        return Math.floorMod(roll >>> 20, 7) == 0 ? Blocks.EMERALD_ORE : Blocks.GOLD_ORE;
    }

    /**
     * Applies the same mixing steps as the planner, so seeds hash the same way in both.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
