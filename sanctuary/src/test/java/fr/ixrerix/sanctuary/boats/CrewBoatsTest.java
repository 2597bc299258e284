/*
 * Checks that crew boats are registered for every wood and shape once the mod has started, and
 * that carrying an animal changes what using a boat does. The first test walks CrewBoats.WOODS
 * against CrewBoats.SHAPES and compares the entity registry, the item registry and variant() for
 * each pair. The second test picks up a mob through CarryService and then fires the use-entity
 * callback twice on the same boat.
 */
package fr.ixrerix.sanctuary.boats;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crew boats: every wood in every shape registered at the start, and carried animals boarding them. */
class CrewBoatsTest {
    @Test
    void elevenWoodsInEightShapesAreRegistered() {
        Launcher.start();
        // For each wood and shape the entity type and a BoatItem must share one id, and variant()
        // must return that same type; 11 woods by 8 shapes gives the 88 variants counted after the
        // loop.
        for (String wood : CrewBoats.WOODS)
            for (CrewBoats.Shape shape : CrewBoats.SHAPES) {
                var id = SanctuaryMod.id(CrewBoats.path(wood, shape.columns(), shape.rows()));
                var type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
                assertNotNull(type, id.toString());
                assertInstanceOf(BoatItem.class, BuiltInRegistries.ITEM.getValue(id));
                assertSame(type, CrewBoats.variant(wood, shape.columns(), shape.rows()).type());
            }
        assertEquals(88, CrewBoats.variants().size());
        // Bamboo gets "raft" in its path instead of "boat"; path with a single size gives a square
        // shape, so oak with 3 becomes oak_boat_3x3.
        assertEquals("bamboo_raft_2x3", CrewBoats.path("bamboo", 2, 3));
        assertEquals("oak_boat_3x3", CrewBoats.path("oak", 3));
        // The oak 2 by 3 variant reports 12 seats.
        assertEquals(12, CrewBoats.variant("oak", 2, 3).seats());
    }

    @Test
    void aCarriedAnimalBoardsTheBoatInsteadOfThePlayer(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // The carried mob is a chicken entity; interact must accept it and make the player carry
        // it.
        Mob sheep = new Mob(EntityTypes.CHICKEN, world.overworld) {};
        sheep.setPos(1, 0, 0);
        assertTrue(CarryService.interact(p, sheep));
        // variant with a single size selects the square 2 by 2 oak boat.
        CrewBoat boat = CrewBoats.variant("oak", 2).type().create(world.overworld, EntitySpawnReason.SPAWN_ITEM_USE);
        boat.setPos(2, 0, 0);
        // While an animal is carried, using the boat seats the animal and returns SUCCESS; the
        // second use, with nothing carried, returns PASS, which leaves the boat to the player.
        assertEquals(InteractionResult.SUCCESS, UseEntityCallback.EVENT.invoker().interact(p, world.overworld,
                InteractionHand.MAIN_HAND, boat, new EntityHitResult(boat)));
        assertSame(boat, sheep.getVehicle());
        assertEquals(InteractionResult.PASS, UseEntityCallback.EVENT.invoker().interact(p, world.overworld,
                InteractionHand.MAIN_HAND, boat, new EntityHitResult(boat)), "nothing carried: the player uses the boat");
    }
}
