/*
 * Tests hotbar row rotation and inventory sorting by sending Rotate and Sort payloads to the world
 * receiver and reading accepted from the last Ack. Each payload carries a new sequence number, the
 * open menu's container id and state id, the player's progress revision, and a direction or zone.
 * The receiver uses these to refuse replays and stale requests. Players get a chosen number of
 * rows through InventoryCapacityTest.rows.
 */
package fr.ixrerix.sanctuary.inventory;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hotbar row rotation (hotbar_rotate) and inventory sorting (inventory_sort) through the receivers the mod registered. */
class HotbarAndSortTest {
    /**
     * Shared by every helper call, which pre-increments it so each payload is new;
     * rotationRefusals resends the current value to check replay refusal.
     */
    private static int sequence;

    /**
     * Builds the Rotate payload from the player's open menu and current revision, then returns
     * whether the last Ack accepted it.
     */
    private static boolean rotate(SanctuaryWorld world, SanctuaryWorld.Player p, int direction) {
        var menu = p.containerMenu;
        world.receive(p, new HotbarPayloads.Rotate(++sequence, menu.containerId, menu.getStateId(),
                ProgressEffects.get(p).revision(), direction));
        return p.last(HotbarPayloads.Ack.class).accepted();
    }

    /**
     * Same as rotate, but sends a Sort payload for the given zone.
     */
    private static boolean sort(SanctuaryWorld world, SanctuaryWorld.Player p, int zone) {
        var menu = p.containerMenu;
        world.receive(p, new InventorySortPayloads.Sort(++sequence, menu.containerId, menu.getStateId(),
                ProgressEffects.get(p).revision(), zone));
        return p.last(InventorySortPayloads.Ack.class).accepted();
    }

    @Test
    void rotatingBringsTheNextRowIntoTheHotbar(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(InventoryCapacityTest.rows(6));
        p.getInventory().setItem(0, new ItemStack(Items.APPLE));
        // Extra rows start at slot 43, so 43 + 9 is the first slot of row 5 and 43 + 9 + 3 is its
        // fourth column.
        p.getInventory().setItem(43 + 9 + 3, new ItemStack(Items.CLAY));
        // Direction -1 moves the selection from row 0 to row 1.
        assertTrue(rotate(world, p, -1));
        assertEquals(1, HotbarRows.selected(p));
        assertTrue(rotate(world, p, 1));
        // Two steps of +1 go from row 1 to row 0, then wrap to row 5, the last of 6 rows.
        assertTrue(rotate(world, p, 1));
        assertEquals(5, HotbarRows.selected(p), "wraps around to the last row");
        // Selecting row 5 swaps it with the hotbar, so the clay lands in slot 3 and the apple
        // moves to row 5's first slot.
        assertTrue(p.getInventory().getItem(3).is(Items.CLAY), "row 5 now fills the hotbar");
        assertTrue(p.getInventory().getItem(43 + 9).is(Items.APPLE), "the old hotbar sits where row 5 was");
        assertEquals(5, p.last(HotbarPayloads.State.class).row());
    }

    @Test
    void rotationRefusals(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player one = world.player(InventoryCapacityTest.rows(1));
        // With a single row there is nothing to rotate into.
        assertFalse(rotate(world, one, 1), "a single row cannot rotate");
        SanctuaryWorld.Player p = world.player(InventoryCapacityTest.rows(3));
        // A step of 2 is refused.
        assertFalse(rotate(world, p, 2));
        p.containerMenu.setCarried(new ItemStack(Items.APPLE));
        assertFalse(rotate(world, p, 1), "not while holding an item on the cursor");
        p.containerMenu.setCarried(ItemStack.EMPTY);
        // The sequence is not incremented, so this payload repeats the last one.
        world.receive(p, new HotbarPayloads.Rotate(sequence, p.containerMenu.containerId, p.containerMenu.getStateId(),
                ProgressEffects.get(p).revision(), 1));
        assertFalse(p.last(HotbarPayloads.Ack.class).accepted(), "a replayed sequence");
        world.receive(p, new HotbarPayloads.Rotate(++sequence, p.containerMenu.containerId, p.containerMenu.getStateId(), 99, 1));
        assertFalse(p.last(HotbarPayloads.Ack.class).accepted(), "a stale revision");
        // None of the refused payloads changed the selection.
        assertEquals(0, HotbarRows.selected(p));
        // With 3 rows, +1 from row 0 wraps to row 2.
        assertTrue(rotate(world, p, 1));
        assertEquals(2, HotbarRows.selected(p));
    }

    @Test
    void sortingMergesAndOrdersTheMainRows(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        // Four rows plus one purchase of the sorting aptitude.
        SanctuaryWorld.Player p = world.player(InventoryCapacityTest.rows(4).buy("sorting", 1));
        p.getInventory().setItem(0, new ItemStack(Items.EMERALD));
        p.getInventory().setItem(30, new ItemStack(Items.CLAY, 40));
        p.getInventory().setItem(12, new ItemStack(Items.APPLE, 5));
        p.getInventory().setItem(20, new ItemStack(Items.CLAY, 40));
        // Zone 0 sorts the main rows, 9 to 35. The apples go to slot 9, and the two 40-clay stacks
        // merge into 64 in slot 10 and 16 in slot 11, leaving slot 30 empty.
        assertTrue(sort(world, p, 0));
        assertTrue(p.getInventory().getItem(9).is(Items.APPLE));
        assertEquals(64, p.getInventory().getItem(10).getCount());
        assertEquals(16, p.getInventory().getItem(11).getCount());
        assertTrue(p.getInventory().getItem(30).isEmpty());
        assertTrue(p.getInventory().getItem(0).is(Items.EMERALD), "the hotbar is its own zone");
    }

    @Test
    void sortingNeedsTheAptitudeAndAFreeCursor(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(InventoryCapacityTest.rows(4));
        p.getInventory().setItem(20, new ItemStack(Items.CLAY));
        // Without the sorting aptitude the request is refused and the slots stay as they were.
        assertFalse(sort(world, p, 0));
        assertTrue(p.getInventory().getItem(20).is(Items.CLAY));
        SanctuaryWorld.Player sorter = world.player(InventoryCapacityTest.rows(4).buy("sorting", 1));
        sorter.containerMenu.setCarried(new ItemStack(Items.APPLE));
        assertFalse(sort(world, sorter, 0));
        sorter.containerMenu.setCarried(ItemStack.EMPTY);
        assertFalse(sort(world, sorter, 2), "unknown zone");
        sorter.getInventory().setItem(20, new ItemStack(Items.CLAY, 99));
        // Clay stacks to 64, so a stack of 99 cannot be put back after sorting; the whole sort is
        // refused.
        assertFalse(sort(world, sorter, 0), "an oversized stack could not be put back");
    }
}
