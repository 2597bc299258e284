/*
 * Defines the underground abandoned village structure and its cavern piece type. It records on
 * each thread the cavern being placed, so other code can check whether a write falls inside the
 * cavern and what floor height a column has. Plan holds a start, its cavern and named diagnostic
 * counts; EMPTY has neither start nor cavern.
 */
package fr.ixrerix.sanctuary.worldgen.underground306;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class Village306 {
    public static final ResourceKey<Structure> KEY = ResourceKey.create(
            Registries.STRUCTURE,
            SanctuaryMod.id("underground_abandoned_village")
    );
    public static final StructureType<VillageStructure306> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE,
            SanctuaryMod.id("underground_site_v306"),
            () -> VillageStructure306.CODEC
    );
    public static final StructurePieceType PIECE = Registry.register(
            BuiltInRegistries.STRUCTURE_PIECE,
            SanctuaryMod.id("village_cavern_v306"),
            VillageCavern306::new
    );

    private Village306() {
    }

    /**
     * Empty; calling it forces class loading, which runs the registrations above.
     */
    public static void register() {
    }

    public record Plan(StructureStart start, VillageCavern306 cavern, Map<String, Integer> diagnostics) {
        public static final Plan EMPTY = new Plan(null, null, Map.of());

        /**
         * Coordinates are inclusive BoundingBox corners. A plan with no cavern intersects nothing.
         */
        public boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
            return cavern != null && cavern.getBoundingBox().intersects(new BoundingBox(x0, y0, z0, x1, y1, z1));
        }
    }

    private static final ThreadLocal<VillageCavern306> PLACING = new ThreadLocal<>();
    /**
     * Uses the first cavern piece in the start. If the start has none, any cavern already set on
     * this thread stays in effect during the action. The earlier value is put back afterwards,
     * even if the action throws.
     */
    public static void placing(StructureStart start, Runnable action) {
        VillageCavern306 cavity = start.getPieces().stream().filter(VillageCavern306.class::isInstance)
                .map(VillageCavern306.class::cast).findFirst().orElse(null);
        VillageCavern306 previous = PLACING.get();
        if (cavity != null) PLACING.set(cavity);
        try {
            action.run();
        } finally {
            if (previous == null) PLACING.remove();
            else PLACING.set(previous);
        }
    }

    public static boolean isPlacing() {
        return PLACING.get() != null;
    }

    /**
     * Allows a write only while a cavern is being placed and the position lies in its bounding
     * box; otherwise false.
     */
    public static boolean mayWrite(BlockPos pos) {
        VillageCavern306 c = PLACING.get();
        return c != null && c.getBoundingBox().isInside(pos);
    }

    /**
     * Returns the cavern floor Y where the cavern has at least two blocks of headroom, and null
     * elsewhere or when nothing is being placed.
     */
    public static Integer projectedHeight(int x, int z) {
        VillageCavern306 c = PLACING.get();
        return c != null && c.projects(x, z) ? c.floorY() : null;
    }
}
