/*
 * Tests the dynamic light pipeline. A Collector gathers light-emitting entities, merges drops that
 * share a cell into their brightest one, and finishes into Sources. A DynamicLightField takes
 * those sources, tells whether they changed, and queues the sections whose light must be redone
 * for callers to drain in batches. Its snapshot raises an existing packed light value at a
 * position by the nearest source's falloff. Section keys pack three section coordinates into one
 * long.
 */
package fr.ixrerix.sanctuary.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Dynamic light: light-emitting items held or dropped light up nearby blocks, relit section by section. */
class DynamicLightFieldTest {
    @Test
    void heldTorchLightsNearbyBlocksAndMovingItRelightsBothPlaces() {
        var collector = new DynamicLightField.Collector(2);
        collector.add(7, false, 8.2, 64.0, 8.0, ItemLightEmission.of(new ItemStack(Items.BLAZE_ROD)));
        // Drops in the same cell merge into their brightest one; unlit entities are ignored.
        collector.add(1, true, 20.1, 64, 20.1, 6);
        collector.add(2, true, 20.4, 64, 20.4, 8);
        // An apple emits 0 and is left out of the clusters.
        collector.add(3, false, 0, 64, 0, ItemLightEmission.of(new ItemStack(Items.APPLE)));
        assertEquals(2, collector.clusterCount());
        List<DynamicLightField.Source> sources = collector.finish(8, 0, 64, 0, 7);
        // The held blaze rod comes first with light 10, the merged drop last with 8.
        assertEquals(10, sources.getFirst().light());
        assertEquals(8, sources.getLast().light());

        DynamicLightField field = new DynamicLightField();
        // update returns whether the sources changed, so the same list a second time changes
        // nothing.
        assertTrue(field.update(sources));
        assertFalse(field.update(sources));
        // Light 10 at 8.0 is 10 - 2 = 8 levels at two blocks away, scaled by 16; far blocks stay dark.
        assertEquals(8 * 16, field.snapshot().apply(0, 8.0, 64.0, 10.0) & 0xff);
        assertEquals(0, field.snapshot().apply(0, 100.0, 64.0, 100.0));
        // At the source the field gives 10 * 16 = 160, less than the 0xf0 (240) already there, so
        // the brighter existing value is kept.
        assertEquals(0xf0, field.snapshot().apply(0xf0, 8.0, 64.0, 8.0));
        List<Long> dirty = new ArrayList<>();
        int pending = field.pendingCount();
        // drain hands out at most the given number of pending section keys and removes them from
        // the queue.
        assertEquals(3, field.drain(3, dirty::add));
        assertEquals(pending - 3, field.pendingCount());
        field.drain(Integer.MAX_VALUE, dirty::add);
        // Moving the torch far away queues its old and new sections again.
        field.update(List.of(new DynamicLightField.Source(sources.getFirst().id(), 200, 64, 200, 10)));
        List<Long> moved = new ArrayList<>();
        field.drain(Integer.MAX_VALUE, moved::add);
        // The old position at x 8, y 64 lies in section (0, 4, 0), and the new one at x and z 200
        // lies in section (12, 4, 12), since 200 / 16 rounds down to 12.
        assertTrue(moved.contains(DynamicLightField.sectionKey(0, 4, 0)));
        assertTrue(moved.contains(DynamicLightField.sectionKey(12, 4, 12)));
    }

    @Test
    void sectionKeysRoundTripAndSourcesAreChecked() {
        // Negative and large coordinates both come back intact after packing into one long.
        long key = DynamicLightField.sectionKey(-3, -4, 1_000);
        assertEquals(-3, DynamicLightField.sectionX(key));
        assertEquals(-4, DynamicLightField.sectionY(key));
        assertEquals(1_000, DynamicLightField.sectionZ(key));
        var id = new DynamicLightField.Id(false, 1);
        // Positions must be finite, and light may not exceed 15.
        assertThrows(IllegalArgumentException.class, () -> new DynamicLightField.Source(id, Double.NaN, 0, 0, 5));
        assertThrows(IllegalArgumentException.class, () -> new DynamicLightField.Source(id, 0, 0, 0, 16));
        assertEquals(15, ItemLightEmission.of(new ItemStack(Items.LAVA_BUCKET)));
        assertEquals(0, ItemLightEmission.of(ItemStack.EMPTY));
    }
}
