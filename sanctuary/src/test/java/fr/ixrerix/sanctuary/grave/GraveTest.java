/*
 * Tests graves. Between begin and finish for a dying player, GraveService.collect takes drops into
 * a player head, which is dropped as an ItemEntity. GraveContainer, GraveMenu and
 * GraveInventoryMenu then let those items out. The head stores GraveContainer.SIZE slots in its
 * CONTAINER component. A stack the player held keeps its inventory index, and other stacks go from
 * GraveLayout.MAIN onward. collect returns false after finish or when the player's progress
 * effects are cleared, and then no head appears. The menus accept no items, page through the
 * contents and write every change back through the container's save callback.
 */
package fr.ixrerix.sanctuary.grave;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Graves: a death's drops are kept in a marked player head, opened as a two-page grave menu. */
class GraveTest {
    @Test
    void aDeathsDropsEndUpInTheGraveHeadWhereThePlayerHadThem(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // The position is set before the death so that its z of -9 can be checked in the head's
        // marker.
        p.setPos(4, 64, -9);
        ItemStack apples = new ItemStack(Items.APPLE, 5);
        p.getInventory().setItem(3, apples);
        GraveService.begin(p);
        // This is the stack sitting in slot 3, and the grave keeps it at index 3.
        assertTrue(GraveService.collect(p, apples));
        assertTrue(GraveService.collect(p, new ItemStack(Items.EMERALD, 2)));
        GraveService.finish(p);
        // finish drops the head into world.entities; isGrave picks it out from any other item
        // entity.
        ItemStack grave = world.entities.stream().filter(ItemEntity.class::isInstance).map(e -> ((ItemEntity) e).getItem())
                .filter(GraveService::isGrave).findFirst().orElseThrow();
        // copyInto fills an existing list, so it is pre-sized to GraveContainer.SIZE empty stacks.
        List<ItemStack> slots = new ArrayList<>(java.util.Collections.nCopies(GraveContainer.SIZE, ItemStack.EMPTY));
        grave.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(slots);
        assertTrue(slots.get(3).is(Items.APPLE) && slots.get(3).getCount() == 5, "kept in its inventory slot");
        assertTrue(slots.get(GraveLayout.MAIN).is(Items.EMERALD), "a stack from elsewhere goes after the inventory");
        assertNotNull(GraveLayout.read(grave), "opens as the inventory-shaped grave menu");
        // The head remembers the death: the cause in its lore, the place and the name in its marker.
        String cause = grave.get(DataComponents.LORE).lines().get(1).getString();
        assertTrue(cause.contains(p.getCombatTracker().getDeathMessage().getString()), cause);
        // The marker is a compound under GraveService.MARKER in the head's custom data; z and name
        // fall back to 0 and "" if missing.
        var marker = grave.get(DataComponents.CUSTOM_DATA).copyTag().getCompound(GraveService.MARKER).orElseThrow();
        assertEquals(-9, marker.getIntOr("z", 0));
        assertEquals(p.getName().getString(), marker.getStringOr("name", ""));
        assertFalse(GraveService.collect(p, new ItemStack(Items.APPLE)), "the death is over");
    }

    @Test
    void noGraveWithoutProgressionAndNoGraveFromAPlainHead(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // Clearing the progress effects leaves the player without graves, so collect refuses the
        // drop and finish spawns nothing.
        ProgressEffects.clear(p);
        GraveService.begin(p);
        assertFalse(GraveService.collect(p, new ItemStack(Items.APPLE)));
        GraveService.finish(p);
        assertTrue(world.entities.isEmpty());
        assertFalse(GraveService.isGrave(new ItemStack(Items.PLAYER_HEAD)), "a plain head is no grave");
    }

    @Test
    void graveMenuShowsTwoPagesAndOnlyLetsItemsOut(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(ProgressRecord.INITIAL);
        List<ItemContainerContents> saved = new ArrayList<>();
        List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(GraveContainer.SIZE, ItemStack.EMPTY));
        items.set(0, new ItemStack(Items.APPLE, 3));
        // Index 60 is past the first page. It shows on page 1 at slot 6, which makes a page 54
        // slots wide: 60 - 54 = 6.
        items.set(60, new ItemStack(Items.EMERALD, 4));
        // The supplier decides whether the grave is still valid, and each save is recorded in
        // saved so the test can see write-backs.
        GraveContainer source = new GraveContainer(ItemContainerContents.fromItems(items), () -> true, saved::add);
        GraveMenu menu = new GraveMenu(1, p.getInventory(), source, ItemStack.EMPTY, () -> true);
        assertTrue(menu.getSlot(0).getItem().is(Items.APPLE));
        assertFalse(menu.getSlot(1).mayPlace(new ItemStack(Items.APPLE)));
        // Button 2 is refused; button 1 turns to page 1.
        assertFalse(menu.clickMenuButton(p, 2));
        assertTrue(menu.clickMenuButton(p, 1));
        assertEquals(1, menu.page());
        assertTrue(menu.getSlot(6).getItem().is(Items.EMERALD));
        // Shift-clicking menu slot 6 on page 1 moves the emerald from container index 60 into the
        // player's main slots.
        menu.quickMoveStack(p, 6);
        assertTrue(source.getItem(60).isEmpty());
        assertTrue(java.util.stream.IntStream.range(0, 36).anyMatch(i -> p.getInventory().getItem(i).is(Items.EMERALD)));
        assertFalse(saved.isEmpty(), "every change is written back to the grave");
        menu.setCarried(new ItemStack(Items.CLAY));
        assertFalse(menu.clickMenuButton(p, 0), "no page change while dragging");
        // A menu whose validity supplier answers false is no longer valid for the player.
        assertFalse(new GraveMenu(2, p.getInventory(), source, ItemStack.EMPTY, () -> false).stillValid(p));
    }

    @Test
    void inventoryShapedGraveMenuKeepsTheGearSlotRules(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(ProgressRecord.INITIAL);
        List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(GraveContainer.SIZE, ItemStack.EMPTY));
        items.set(0, new ItemStack(Items.APPLE, 3));
        items.set(1, new ItemStack(Items.GOLDEN_HELMET));
        GraveContainer source = new GraveContainer(ItemContainerContents.fromItems(items), () -> true, contents -> {});
        // Info(2, 3, 1) passes the two constructor checks asserted at the end of this test.
        GraveInventoryMenu menu = new GraveInventoryMenu(3, p.getInventory(), source, ItemStack.EMPTY, () -> true,
                new GraveLayout.Info(2, 3, 1));
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.APPLE)), "the grave is only emptied");
        // Shift-clicks fill the equipment first, but an armor slot takes only what is worn there.
        menu.quickMoveStack(p, 0);
        // Quick-moving menu slot 1 puts the golden helmet in inventory slot 39, the head armor
        // slot. The apples from slot 0 skip the armor slots and land in the main 36.
        menu.quickMoveStack(p, 1);
        assertTrue(p.getInventory().getItem(39).is(Items.GOLDEN_HELMET), "the helmet goes on the head");
        assertTrue(java.util.stream.IntStream.range(0, 36).anyMatch(i -> p.getInventory().getItem(i).is(Items.APPLE)), "apples are no armor");
        // GEAR + 5 is a slot that accepts the zero cape but not apples and holds one item at most.
        var cape = menu.getSlot(GraveInventoryMenu.GEAR + 5);
        assertTrue(cape.mayPlace(new ItemStack(fr.ixrerix.sanctuary.cosmetics.AccessoryService.ZERO_CAPE)));
        assertFalse(cape.mayPlace(new ItemStack(Items.APPLE)));
        assertEquals(1, cape.getMaxStackSize());
        assertThrows(IllegalArgumentException.class, () -> new GraveLayout.Info(2, 1, 0), "fewer visible rows than rows");
        assertThrows(IllegalArgumentException.class, () -> new GraveLayout.Info(2, 3, 3), "the hotbar must be a visible row");
    }
}
