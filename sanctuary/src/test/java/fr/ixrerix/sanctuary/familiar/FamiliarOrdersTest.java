/*
 * Tests familiar orders sent as Request payloads that name an order. The receiver updates the
 * familiar's state or bond, or reports a refusal as the message of the last View. withFamiliar is
 * shared with FamiliarExperienceTest to build a player whose bond exists. Orders are throttled per
 * player, so the tests add 10 ticks before each order that must land.
 */
package fr.ixrerix.sanctuary.familiar;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Familiar orders sent as familiar_order requests to the receiver the mod registered. */
class FamiliarOrdersTest {
    /**
     * Builds a player at initial progress with a bat spawn egg in accessory slot 0 and fails the
     * test unless FamiliarBattle.prepare turns it into a bond.
     */
    static SanctuaryWorld.Player withFamiliar(SanctuaryWorld world) {
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.BAT, new Item.Properties())));
        assertTrue(FamiliarBattle.prepare(p));
        return p;
    }

    @Test
    void ordersSetWhatTheFamiliarDoes(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = withFamiliar(world);
        // The bond's species uses the mod's namespace even though the egg spawns the vanilla bat
        // type.
        assertEquals("sanctuary:bat", FamiliarBattle.bond(p).species());
        p.tickCount += 10;
        world.receive(p, new FamiliarNetwork.Request("protect"));
        assertEquals(FamiliarBattle.Order.PROTECT, FamiliarBattle.state(p).order);
        // Protect guards the sender itself, so the protected entity is the player's own UUID.
        assertEquals(p.getUUID(), FamiliarBattle.state(p).protectedEntity);
        p.tickCount += 10;
        // Recall marks the bond as recalled, and from then on activate answers "recalled" rather
        // than bringing the familiar out.
        world.receive(p, new FamiliarNetwork.Request("recall"));
        assertTrue(FamiliarBattle.bond(p).recalled());
        assertEquals("recalled", FamiliarBattle.activate(p));
        p.tickCount += 10;
        // Follow clears the recalled flag as well as setting the order.
        world.receive(p, new FamiliarNetwork.Request("follow"));
        assertEquals(FamiliarBattle.Order.FOLLOW, FamiliarBattle.state(p).order);
        assertFalse(FamiliarBattle.bond(p).recalled());
    }

    @Test
    void ordersNeedAFamiliarAndRespectTheirLocks(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player none = world.player(ProgressRecord.INITIAL);
        // With no familiar the order stays at its FOLLOW default and the player is told
        // "unavailable".
        world.receive(none, new FamiliarNetwork.Request("protect"));
        assertEquals(FamiliarBattle.Order.FOLLOW, FamiliarBattle.state(none).order);
        assertEquals("unavailable", none.last(FamiliarNetwork.View.class).message());
        SanctuaryWorld.Player p = withFamiliar(world);
        p.tickCount += 10;
        // Protect and recall arrive on the same tick, so recall is dropped by the 3-tick throttle
        // and the bond stays out.
        world.receive(p, new FamiliarNetwork.Request("protect"));
        world.receive(p, new FamiliarNetwork.Request("recall"));
        assertFalse(FamiliarBattle.bond(p).recalled(), "a second order within 3 ticks is dropped");
        p.tickCount += 10;
        // At initial progress the variant and work orders are locked, and a locked work order
        // leaves workMode off.
        world.receive(p, new FamiliarNetwork.Request("variant"));
        assertEquals("variant_locked", p.last(FamiliarNetwork.View.class).message());
        p.tickCount += 10;
        world.receive(p, new FamiliarNetwork.Request("work"));
        assertEquals("work_locked", p.last(FamiliarNetwork.View.class).message());
        assertFalse(FamiliarBattle.state(p).workMode);
        p.tickCount += 10;
        // An order name the receiver does not know is answered "refused".
        world.receive(p, new FamiliarNetwork.Request("dance"));
        assertEquals("refused", p.last(FamiliarNetwork.View.class).message());
    }
}
