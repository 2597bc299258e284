/*
 * Checks the three-slot accessory container from two sides. Changes to the cape and head, followed
 * by setChanged(), are published into the player's APPEARANCE attachment. Each slot accepts only
 * its kind of item, one at a time, both through the container and through the menu slot. The Zero
 * Cape is registered under the mod's id and listed in the tools and utilities creative tab.
 */
package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.AccessorySlot;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The accessory loadout (egg, cape, head) with its synced appearance, and the Zero Cape. */
class AccessoriesTest {
    @Test
    void wornCapeAndHeadArePublishedToTheAppearance(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(ProgressRecord.INITIAL);
        assertSame(AccessoryService.ZERO_CAPE, BuiltInRegistries.ITEM.getValue(SanctuaryMod.id("zero_cape")));
        FabricCreativeModeTabOutput tools = new FabricCreativeModeTabOutput();
        // Fires the tab's modify event on a fresh output, so the cape appearing in it shows the
        // mod's listener adds it.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).invoker().modifyOutput(tools);
        assertTrue(tools.entries().contains(AccessoryService.ZERO_CAPE));
        AccessoryContainer gear = AccessoryAccess.of(p);
        gear.setItem(AccessoryContainer.CAPE, new ItemStack(AccessoryService.ZERO_CAPE));
        gear.setItem(AccessoryContainer.HEAD, new ItemStack(Items.APPLE));
        // setChanged is the call after which the appearance is checked, so it follows each change,
        // including the removal below.
        gear.setChanged();
        AccessoryService.Appearance shown = p.getAttached(AccessoryService.APPEARANCE);
        assertTrue(shown.cape().is(AccessoryService.ZERO_CAPE));
        assertTrue(shown.head().is(Items.APPLE));
        gear.removeItem(AccessoryContainer.CAPE, 1);
        gear.setChanged();
        assertTrue(p.getAttached(AccessoryService.APPEARANCE).cape().isEmpty());
    }

    @Test
    void eachSlotTakesOnlyItsKindOfItemOneAtATime(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        ItemStack egg = new ItemStack(new SpawnEggItem(EntityTypes.BAT, new Item.Properties()));
        // A spawn egg fits the familiar slot and an apple does not. Two apples are refused by the
        // head slot even though a single apple is accepted there above. Index 3 is outside the
        // slots, and an empty stack fits any slot.
        assertTrue(AccessoryContainer.accepts(AccessoryContainer.FAMILIAR, egg));
        assertFalse(AccessoryContainer.accepts(AccessoryContainer.FAMILIAR, new ItemStack(Items.APPLE)));
        assertFalse(AccessoryContainer.accepts(AccessoryContainer.HEAD, new ItemStack(Items.APPLE, 2)));
        assertFalse(AccessoryContainer.accepts(3, new ItemStack(Items.APPLE)));
        assertTrue(AccessoryContainer.accepts(AccessoryContainer.CAPE, ItemStack.EMPTY));
        AccessoryContainer gear = AccessoryAccess.of(p);
        // setItem throws instead of storing an item that does not fit.
        assertThrows(IllegalArgumentException.class, () -> gear.setItem(AccessoryContainer.CAPE, new ItemStack(Items.APPLE)));
        // The menu slot applies the same placement rule, and pickup needs both an item in the slot
        // and the owning player.
        AccessorySlot cape = new AccessorySlot(gear, AccessoryContainer.CAPE);
        assertFalse(cape.mayPlace(new ItemStack(Items.APPLE)));
        assertTrue(cape.mayPlace(new ItemStack(AccessoryService.ZERO_CAPE)));
        assertFalse(cape.mayPickup(p), "nothing to take");
        gear.setItem(AccessoryContainer.CAPE, new ItemStack(AccessoryService.ZERO_CAPE));
        assertTrue(cape.mayPickup(p));
        assertFalse(cape.mayPickup(world.player(ProgressRecord.INITIAL)), "only the owner takes from it");
    }
}
