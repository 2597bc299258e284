/*
 * Drives FamiliarService by ticking the world for that service while spawn eggs sit in accessory
 * slot 0. The first test covers the whole lifecycle: no familiar without an egg, one familiar
 * spawned beside its owner and kept across ticks, and catching up on its own tick. It also covers
 * renaming with a name tag, removal in spectator mode, respawn back in survival, and removal when
 * the egg is taken off. The second test swaps the egg species between ticks. The old familiar's AI
 * step must not throw. The next tick then removes it and rebinds the owner's bond to the new
 * species.
 */
package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import fr.ixrerix.sanctuary.progression.StarterCompanions;
import java.nio.file.Path;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server tick spawns one familiar beside each player wearing a familiar egg, and takes it away with the egg. */
class FamiliarSpawnTest {
    @Test
    void theEquippedEggSpawnsTheFamiliarAndItLeavesWithTheEgg(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // Ticks only this service's handler, so nothing else in the world runs.
        world.tick(FamiliarService.class);
        assertNull(FamiliarService.active(p), "no egg, no familiar");

        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.BAT, new Item.Properties())));
        world.tick(FamiliarService.class);
        FamiliarEntity pet = FamiliarService.active(p);
        assertNotNull(pet);
        assertSame(p, pet.owner());
        assertTrue(world.entities.contains(pet), "added to the player's level");
        assertTrue(ItemStack.isSameItemSameComponents(pet.egg(), AccessoryAccess.of(p).getItem(0)), "bound to the sized egg in the slot");
        // Squared distances: above 2 means more than about 1.41 blocks from the owner, below 36
        // means within 6 blocks.
        assertTrue(pet.distanceToSqr(p) > 2 && pet.distanceToSqr(p) < 36, "placed beside its owner, off its own block");
        world.tick(FamiliarService.class);
        assertSame(pet, FamiliarService.active(p), "one familiar per player");
        // The owner jumps 40 blocks along x, a squared distance near 1600, far past the 36 limit.
        p.setPos(p.getX() + 40, p.getY(), p.getZ());
        // The familiar's own tick, not the service tick, brings it back within range.
        pet.tick();
        assertTrue(pet.distanceToSqr(p) < 36, "left far behind, it catches up with its owner");
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Pip"));
        p.setItemInHand(InteractionHand.MAIN_HAND, tag);
        assertEquals(InteractionResult.SUCCESS, pet.interact(p, InteractionHand.MAIN_HAND));
        assertEquals("Pip", pet.getName().getString(), "a name tag renames it");

        // Only the game mode changes; the egg stays in the slot, so the discard comes from the
        // spectator check alone.
        p.gameMode.changeGameModeForPlayer(GameType.SPECTATOR);
        world.tick(FamiliarService.class);
        assertNull(FamiliarService.active(p));
        assertTrue(pet.isRemoved(), "a spectator's familiar is discarded");
        p.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // Back in survival with the same egg, one tick spawns a new familiar without any equipment
        // change.
        world.tick(FamiliarService.class);
        assertNotNull(FamiliarService.active(p));
        AccessoryAccess.of(p).setItem(0, ItemStack.EMPTY);
        world.tick(FamiliarService.class);
        assertNull(FamiliarService.active(p), "taking the egg off takes the familiar away");
    }

    @Test
    void aFamiliarWhoseEggWasSwappedOutStopsActingUntilTheNextOneReplacesIt(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // Eggs come from StarterCompanions by species: bat first, then bee.
        AccessoryAccess.of(p).setItem(0, StarterCompanions.egg("bat"));
        world.tick(FamiliarService.class);
        FamiliarEntity bat = FamiliarService.active(p);
        AccessoryAccess.of(p).setItem(0, StarterCompanions.egg("bee"));
        // The game runs the old familiar's AI step before the next server tick notices the swap.
        assertDoesNotThrow(() -> bat.customServerAiStep(world.overworld));
        world.tick(FamiliarService.class);
        assertTrue(bat.isRemoved());
        // After the swap, the bond's species follows the egg now in the slot.
        assertEquals("sanctuary:bee", FamiliarBattle.bond(p).species());
        assertNotNull(FamiliarService.active(p));
    }
}
