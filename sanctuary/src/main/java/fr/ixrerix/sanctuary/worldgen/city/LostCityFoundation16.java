/*
 * Writes a city reservation's support platform and its anchors block by block through a
 * caller-supplied Writer, using only the reservation's integers and a seed. Each column from minY
 * up to floorY - 3 is filled by layer rules, then every anchor box is written over it.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Reconstructs the support platform from saved integer reservation data only. */
public final class LostCityFoundation16 {
    @FunctionalInterface public interface Writer { void set(int x, int y, int z, BlockState state); }
    private LostCityFoundation16() {}

    public static void render(LostCityPlanner16.Fallback reservation, long seed, Writer writer) {
        int floor = reservation.floorY();
        for (int z = reservation.minZ(); z <= reservation.maxZ(); z++) {
            for (int x = reservation.minX(); x <= reservation.maxX(); x++) {
                int lx = x - reservation.minX(), lz = z - reservation.minZ();
                // Local coordinates 0 and 48 form the outer walls; pillars stand where both local
                // axes are within one block of a pier centre.
                boolean diaphragm = lx == 0 || lx == 48 || lz == 0 || lz == 48;
                boolean pillar = nearPier(lx) && nearPier(lz);
                for (int y = reservation.minY(); y <= floor - 3; y++) {
                    BlockState state;
                    // The top band runs from floorY - 5 to floorY - 3: two masonry layers under a
                    // smooth cap. It is tested first, so it wins if minY falls inside it.
                    if (y >= floor - 5) {
                        state = y == floor - 3 ? LostCityPalette.SMOOTH
                                : LostCityPalette.masonry(seed, lx, y - floor, lz);
                    } else if (y == reservation.minY()) {
                        state = LostCityPalette.SMOOTH;
                    } else if (diaphragm || pillar || (y == floor - 6 && (nearPier(lx) || nearPier(lz)))) {
                        state = LostCityPalette.masonry(seed, lx, y - floor, lz);
                    } else {
                        state = LostCityPalette.AIR;
                    }
                    writer.set(x, y, z, state);
                }
            }
        }
        for (LostCityPlanner16.Anchor anchor : reservation.anchors()) {
            for (int z = anchor.minZ(); z <= anchor.maxZ(); z++)
                for (int x = anchor.minX(); x <= anchor.maxX(); x++)
                    for (int y = anchor.minY(); y <= anchor.maxY(); y++) {
                        // Anchors come after the platform and overwrite any cells they share;
                        // their masonry uses the platform's local coordinates, so the weathering
                        // pattern lines up.
                        writer.set(x, y, z, y == anchor.minY() || y == anchor.maxY()
                                ? LostCityPalette.SMOOTH
                                : LostCityPalette.masonry(seed,
                                        x - reservation.minX(), y - floor, z - reservation.minZ()));
                    }
        }
    }

    private static boolean nearPier(int value) {
        // Centres are 2, 13, 24, 35 and 46 with one block either side: 12, 13 and 14 match, 15
        // does not.
        for (int center = 2; center <= 46; center += 11) if (Math.abs(value - center) <= 1) return true;
        return false;
    }
}
