/*
 * Exercises the join, shop, rank-effect and sitting paths through the SanctuaryWorld fixture.
 * Payloads go through the mod's registered receivers, and results are read from sent Snapshot
 * payloads, player attributes and the progression attachment. Each Action names an entry and
 * carries a revision; in the operator sequence the accepted purchases and refund use revisions 0
 * to 4 in turn.
 */
package fr.ixrerix.sanctuary.progression;

import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.disconnected;
import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.cycle.InhabitantNames;
import fr.ixrerix.sanctuary.entity.SanctuarySeatEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Joining a Sanctuary world, the skill shop, the effects of bought ranks and sitting. */
class ProgressionServiceTest {
    /**
     * Message of the most recent Snapshot sent to the player; List.getLast throws if none was
     * sent.
     */
    private static String lastMessage(ServerPlayer player) {
        return sent(player, ProgressionPayloads.Snapshot.class).getLast().message();
    }

    @Test
    void arrivalColoursTheInhabitantAndSendsStrangersAway(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        int colour = world.session().inhabitants.get(ana.getUUID()).color();
        // Name and waypoint carry the inhabitant's colour (HelloWorldTest covers the greeting once per arrival).
        assertEquals(Optional.of(0xff000000 | colour), ana.waypointIcon().color);
        // The first sibling of the displayed name is the part styled with the inhabitant colour.
        assertEquals(colour, InhabitantNames.display(ana, Component.literal("Ana")).getSiblings().getFirst().getStyle().getColor());
        assertNull(disconnected(ana));
        // A player who got past creation without an inhabitant entry is sent away.
        ServerPlayer stranger = world.player("Bob", false);
        // Bob is connected but has no store entry; joining fires the JOIN listeners, which close
        // his connection with the storage_invalid reason.
        world.join(stranger);
        assertEquals("sanctuary.progression.storage_invalid", disconnected(stranger).getString());
        Component vanilla = Component.literal("Bob");
        // Without an entry, the display name is returned unchanged.
        assertEquals(vanilla, InhabitantNames.display(stranger, vanilla));
    }

    @Test
    void shopSellsRanksForLevelsAndOnlyOperatorsRefundSkills(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        List<Integer> costs = world.session().config.statCosts();
        ServerPlayer ana = world.inhabitant("Ana", false, ProgressionPayloads.Snapshot.TYPE);
        ana.experienceLevel = 10;
        world.receive(ana, new ProgressionPayloads.Action("vitality", 0));
        assertEquals("purchased", lastMessage(ana));
        // The first vitality rank costs statCosts().get(0); with a cost of 3, Ana would be left
        // with 7 levels.
        assertEquals(10 - costs.get(0), ana.experienceLevel);
        assertEquals(1, ProgressEffects.get(ana).vitality());
        // The RECORD attachment holds the same JSON as the bound effects, so the purchase is
        // stored on the player as well as applied.
        assertEquals(ProgressEffects.get(ana).json(), ana.getAttached(ProgressionService.RECORD));
        // A stale revision, the unsellable lying aptitude and too few levels are refused without cost.
        int levels = ana.experienceLevel;
        // Revision 0 was used by the accepted purchase, so sending it again is stale.
        world.receive(ana, new ProgressionPayloads.Action("hunger", 0));
        assertEquals("purchase_refused", lastMessage(ana));
        world.receive(ana, new ProgressionPayloads.Action("lying", 1));
        assertEquals("purchase_refused", lastMessage(ana));
        ana.experienceLevel = 0;
        world.receive(ana, new ProgressionPayloads.Action("hunger", 1));
        assertEquals("purchase_refused", lastMessage(ana));
        ana.experienceLevel = levels;
        // Refunds are for operators only.
        world.receive(ana, new ProgressionPayloads.Action("remove_vitality", 1));
        assertEquals("refund_refused", lastMessage(ana));
        assertEquals(1, ProgressEffects.get(ana).vitality());

        ServerPlayer op = world.inhabitant("Op", true, ProgressionPayloads.Snapshot.TYPE);
        op.experienceLevel = 20;
        world.receive(op, new ProgressionPayloads.Action("vitality", 0));
        world.receive(op, new ProgressionPayloads.Action("vitality", 1));
        world.receive(op, new ProgressionPayloads.Action("names", 2));
        // The nth rank of a stat costs statCosts().get(n - 1): costs of 2 and 3 with a names cost
        // of 5 would leave 20 - 2 - 3 - 5 = 10 levels.
        int afterBuying = 20 - costs.get(0) - costs.get(1) - world.session().config.namesCost();
        assertEquals(afterBuying, op.experienceLevel);
        // The refund gives back the price of the last rank; aptitudes are never refunded.
        world.receive(op, new ProgressionPayloads.Action("remove_vitality", 3));
        assertEquals("refunded", lastMessage(op));
        // Only the last rank's price, statCosts().get(1), comes back, and vitality drops from 2 to
        // 1.
        assertEquals(afterBuying + costs.get(1), op.experienceLevel);
        assertEquals(1, ProgressEffects.get(op).vitality());
        world.receive(op, new ProgressionPayloads.Action("remove_names", 4));
        // The names aptitude is not refunded, even to an operator.
        assertEquals("refund_refused", lastMessage(op));
        assertTrue(ProgressEffects.get(op).names());
    }

    @Test
    void boughtRanksSetHealthFoodAirAndSprint(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.player("Ana", false);
        // Air is set above the new inhabitant's limit before joining, so the join must lower it to
        // 90.
        ana.setAirSupply(300);
        try {
            world.session().inhabitants.create(ana.getUUID(), "Ana", "", world.session().inhabitants.available().getFirst());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        world.join(ana);
        // A new inhabitant starts at 3 hearts, 6 food and 90 air, too hungry to sprint.
        assertEquals(6F, ana.getMaxHealth());
        assertEquals(6, ana.getFoodData().getFoodLevel());
        assertEquals(90, ana.getAirSupply());
        assertFalse(ProgressEffects.canSprint(ana));
        assertFalse(ProgressEffects.canSwim(ana));
        ana.experienceLevel = 30;
        assertTrue(ProgressionService.purchase(ana, "vitality", 0));
        assertTrue(ProgressionService.purchase(ana, "hunger", 1));
        assertTrue(ProgressionService.purchase(ana, "swimming", 2));
        assertEquals(8F, ana.getMaxHealth());
        assertEquals(8, ProgressEffects.foodCapacity(ana.getFoodData()));
        // Food capacity is now 8, and filling it to 8 is enough to sprint, unlike the starting 6.
        ana.getFoodData().setFoodLevel(8);
        assertTrue(ProgressEffects.canSprint(ana));
        assertTrue(ProgressEffects.canSwim(ana));
    }

    @Test
    void sitRequestSeatsAGroundedPlayerUntilDisconnect(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        world.receive(ana, new ProgressionPayloads.Action("sit", 0));
        SanctuarySeatEntity seat = assertInstanceOf(SanctuarySeatEntity.class, ana.getVehicle());
        assertEquals(SanctuarySitting.SEAT, seat.getType());
        // Riding already, or in the air: no seat.
        assertFalse(SanctuarySitting.request(ana));
        ServerPlayer bob = world.inhabitant("Bob", false);
        bob.setOnGround(false);
        // Bob is in the air, so the sit action leaves him unmounted.
        world.receive(bob, new ProgressionPayloads.Action("sit", 0));
        assertNull(bob.getVehicle());
        // The DISCONNECT listeners are fired directly; they dismount Ana and remove her seat.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(ana.connection, world);
        assertNull(ana.getVehicle());
        assertFalse(seat.isAlive());
    }
}
