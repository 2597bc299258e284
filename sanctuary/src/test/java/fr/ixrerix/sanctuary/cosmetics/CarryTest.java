/*
 * Tests carrying through CarryService. In the first test, one player interacts with another to
 * ride on their head: the vehicle link and the carried, carrying and pair checks all reflect this.
 * Interacting the other way, from the carrier, lets the rider off. In the second test, a familiar
 * is bound to an owner who wears its egg in accessory slot 0. Only that owner can pick it up, a
 * Drop payload received by the world releases it, and distance blocks a pickup.
 */
package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Carrying: a player climbs onto another player's head or picks up an animal; carry_drop lets go. */
class CarryTest {
    @Test
    void climbingOntoAPlayersHeadAndGettingOff(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player rider = world.player(ProgressRecord.INITIAL), carrier = world.player(ProgressRecord.INITIAL);
        // One block apart keeps the pair within interact's reach; the 50-block case at the end of
        // the second test fails that check.
        carrier.setPos(1, 0, 0);
        assertTrue(CarryService.interact(rider, carrier));
        assertSame(carrier, rider.getVehicle());
        assertTrue(CarryService.carried(rider));
        assertTrue(CarryService.carrying(carrier));
        assertTrue(CarryService.pair(rider, carrier), "a carried pair cannot hit each other");
        // The same call with the roles swapped: the carrier targeting its own rider dismounts it
        // instead of carrying it.
        assertTrue(CarryService.interact(carrier, rider), "shift on one's own rider drops it");
        assertNull(rider.getVehicle());
        assertFalse(CarryService.marked(rider));
    }

    @Test
    void familiarsOnlyGoOnTheirOwnersHead(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player owner = world.player(ProgressRecord.INITIAL), other = world.player(ProgressRecord.INITIAL);
        ItemStack egg = new ItemStack(new SpawnEggItem(EntityTypes.BAT, new Item.Properties()));
        // The egg goes into accessory slot 0 before bind, so the owner wears the egg the familiar
        // is bound to.
        AccessoryAccess.of(owner).setItem(0, egg);
        FamiliarEntity pet = FamiliarService.TYPE.create(world.overworld, EntitySpawnReason.MOB_SUMMONED);
        pet.bind(owner, egg);
        pet.setPos(1, 0, 0);
        assertTrue(CarryService.animal(pet));
        assertFalse(CarryService.interact(other, pet));
        assertTrue(CarryService.interact(owner, pet));
        assertSame(owner, pet.getVehicle());
        // The Drop payload goes through world.receive, the same path as a client's carry_drop
        // request, not through a direct service call.
        world.receive(owner, new CarryService.Drop());
        assertNull(pet.getVehicle(), "carry_drop releases the carried animal");
        pet.setPos(50, 0, 0);
        assertFalse(CarryService.interact(owner, pet), "out of reach");
    }
}
