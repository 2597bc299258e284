/*
 * Checks that DryOcean307.mayWrite admits only positions inside the box of the innermost active
 * placing call. Returning from a nested call, normally or by exception, must restore the outer
 * box. With no call active, nothing may be written.
 */
package fr.ixrerix.sanctuary.worldgen.drained307;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

/**
 * Drained ocean ruins may write only inside the piece being placed. (Planning the ruins needs
 * the host's warm underwater-ruin templates, which the stand-in does not load.)
 */
class DryOceanWriteGuardTest {
    @Test
    void writesAreAllowedOnlyInsideThePieceBeingPlaced() {
        BoundingBox outer = new BoundingBox(0, 60, 0, 15, 70, 15);
        // The two boxes are disjoint, so a position can only pass for the box that is currently
        // active.
        BoundingBox inner = new BoundingBox(100, 60, 100, 110, 70, 110);
        BlockPos inOuter = new BlockPos(5, 65, 5);
        BlockPos inInner = new BlockPos(105, 65, 105);
        assertFalse(DryOcean307.isPlacing());
        assertFalse(DryOcean307.mayWrite(inOuter));
        DryOcean307.placing(outer, () -> {
            assertTrue(DryOcean307.mayWrite(inOuter));
            // y 71 is one above the box's top of 70; the test expects inclusive bounds to refuse
            // it.
            assertFalse(DryOcean307.mayWrite(new BlockPos(5, 71, 5)));
            DryOcean307.placing(inner, () -> {
                assertTrue(DryOcean307.mayWrite(inInner));
                // While the inner piece is active, the outer box no longer allows writes.
                assertFalse(DryOcean307.mayWrite(inOuter));
            });
            assertTrue(DryOcean307.mayWrite(inOuter), "the outer piece is active again");
            // The exception escapes placing, yet the next check expects the outer box to be active
            // again.
            assertThrows(IllegalStateException.class, () -> DryOcean307.placing(inner, () -> {
                throw new IllegalStateException("template failed");
            }));
            assertTrue(DryOcean307.mayWrite(inOuter) && !DryOcean307.mayWrite(inInner));
        });
        // Once the outermost call returns, nothing is being placed and every write is refused.
        assertFalse(DryOcean307.isPlacing());
        assertFalse(DryOcean307.mayWrite(inOuter));
    }
}
