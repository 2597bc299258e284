/*
 * Builds a VillageCavern306 under one HALL box and checks which block each position is overridden
 * with, where the roof lies, and which boxes the resulting Village306.Plan intersects. It wraps
 * the cavern in a StructureStart and checks that Village306 allows writes inside the cavern only
 * while placing runs a callback, and that this state clears after the callback returns or throws.
 * The second test lists constructor inputs that are refused.
 */
package fr.ixrerix.sanctuary.worldgen.underground306;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import org.junit.jupiter.api.Test;

/**
 * The underground village's cavern: the rock it carves and the writes it allows while its start
 * is placed. (Choosing the site needs the host's jigsaw village, which the stand-in cannot build.)
 */
class VillageCavernTest {
    private static final BoundingBox HALL = new BoundingBox(0, 100, 0, 60, 140, 60);

    @Test
    void cavernCarvesUnderItsRoofAndGuardsWritesWhilePlaced() {
        VillageCavern306 cavern = new VillageCavern306(112, 306L, new BlockPos(30, 112, 30), List.of(HALL));
        // The first constructor argument acts as the floor here: y 111 is dirt, 112 upward is cave
        // air, and y 104 lower down is stone.
        assertEquals(Blocks.DIRT.defaultBlockState(), cavern.terrainOverride(30, 111, 30));
        assertEquals(Blocks.CAVE_AIR.defaultBlockState(), cavern.terrainOverride(30, 112, 30));
        assertEquals(Blocks.STONE.defaultBlockState(), cavern.terrainOverride(30, 104, 30));
        int roof = cavern.roofAt(30, 30);
        // With HALL's maxY of 140, the roof must fall within 135..139.
        assertTrue(roof >= HALL.maxY() - 5 && roof <= HALL.maxY() - 1, "roof " + roof);
        assertNull(cavern.terrainOverride(30, roof + 1, 30));
        assertNull(cavern.terrainOverride(0, 112, 0), "rounded corners are left alone");
        // x 90 lies past HALL's maxX of 60.
        assertNull(cavern.terrainOverride(90, 112, 30));
        // A StructureStart with a null structure, chunk 1,1 and 0 references, holding the cavern
        // as its only piece.
        StructureStart start = new StructureStart(null, new ChunkPos(1, 1), 0, new PiecesContainer(List.of(cavern)));
        Village306.Plan plan = new Village306.Plan(start, cavern, Map.of());
        // The box 50..70 overlaps HALL in x and z (50..60) and in y (130..140); the next box
        // starts at 70, past 60.
        assertTrue(plan.intersects(50, 130, 50, 70, 150, 70));
        assertFalse(plan.intersects(70, 130, 70, 80, 150, 80));
        assertFalse(Village306.Plan.EMPTY.intersects(0, 0, 0, 100, 300, 100));
        assertFalse(Village306.isPlacing());
        // Outside placing, even a point inside the cavern is refused.
        assertFalse(Village306.mayWrite(new BlockPos(30, 112, 30)));
        Village306.placing(start, () -> {
            assertTrue(Village306.mayWrite(new BlockPos(30, 112, 30)));
            assertFalse(Village306.mayWrite(new BlockPos(61, 112, 30)));
            assertEquals(112, Village306.projectedHeight(30, 30));
            // 200, 200 is outside the cavern, so no height is projected.
            assertNull(Village306.projectedHeight(200, 200));
        });
        assertFalse(Village306.isPlacing());
        assertThrows(IllegalStateException.class, () -> Village306.placing(start, () -> {
            throw new IllegalStateException("piece failed");
        }));
        assertFalse(Village306.isPlacing(), "a failed placement leaves no cavern active");
    }

    @Test
    void impossibleCavernsAreRefused() {
        BlockPos entry = new BlockPos(0, 100, 0);
        assertThrows(IllegalArgumentException.class, () -> new VillageCavern306(2, 1L, entry, List.of(HALL)));
        // Boxes reaching x 300 or y 370 are refused.
        assertThrows(IllegalArgumentException.class, () -> new VillageCavern306(112, 1L, entry, List.of(new BoundingBox(0, 100, 0, 300, 140, 10))));
        assertThrows(IllegalArgumentException.class, () -> new VillageCavern306(112, 1L, entry, List.of(new BoundingBox(0, 100, 0, 10, 370, 10))));
        // An empty box list only has to throw some RuntimeException, not a specific type.
        assertThrows(RuntimeException.class, () -> new VillageCavern306(112, 1L, entry, List.of()));
    }
}
