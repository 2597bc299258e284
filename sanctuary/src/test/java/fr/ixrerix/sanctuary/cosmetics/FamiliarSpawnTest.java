package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.companion.LiveWorld;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server tick spawns one familiar beside each player wearing a familiar egg, and takes it away with the egg. */
class FamiliarSpawnTest {
    /** Runs the end-of-tick listener FamiliarService registered (the other parts' listeners need a fuller world). */
    static void tick(LiveWorld world) {
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners())
            if (listener.getClass().getName().startsWith(FamiliarService.class.getName() + "$$")) listener.onEndTick(world);
    }

    @Test
    void theEquippedEggSpawnsTheFamiliarAndItLeavesWithTheEgg(@TempDir Path dir) {
        LiveWorld world = new LiveWorld(dir);
        LiveWorld.Player p = world.player(ProgressRecord.INITIAL);
        tick(world);
        assertNull(FamiliarService.active(p), "no egg, no familiar");

        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.BAT, new Item.Properties())));
        tick(world);
        FamiliarEntity pet = FamiliarService.active(p);
        assertNotNull(pet);
        assertSame(p, pet.owner());
        assertTrue(world.entities.contains(pet), "added to the player's level");
        assertTrue(ItemStack.isSameItemSameComponents(pet.egg(), AccessoryAccess.of(p).getItem(0)), "bound to the sized egg in the slot");
        assertTrue(pet.distanceToSqr(p) > 2 && pet.distanceToSqr(p) < 36, "placed beside its owner, off its own block");
        tick(world);
        assertSame(pet, FamiliarService.active(p), "one familiar per player");

        p.gameMode.changeGameModeForPlayer(GameType.SPECTATOR);
        tick(world);
        assertNull(FamiliarService.active(p));
        assertTrue(pet.isRemoved(), "a spectator's familiar is discarded");
        p.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        tick(world);
        assertNotNull(FamiliarService.active(p));
        AccessoryAccess.of(p).setItem(0, ItemStack.EMPTY);
        tick(world);
        assertNull(FamiliarService.active(p), "taking the egg off takes the familiar away");
    }
}
