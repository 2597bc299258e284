/*
 * Drives arena matches the way a client would, by handing ArenaNetwork.Request payloads to
 * world.receive. Each result is read from the message field of the last View the player received.
 * One test takes a players match from open through ready, countdown and fight to a winner. The
 * other collects the refusal messages for create, bet, join and cancel, and checks that a
 * cancelled match gives back its stakes.
 */
package fr.ixrerix.sanctuary.arena;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arena matches and bets, driven through the arena_request receiver the mod registered. */
class ArenasTest {
    /**
     * Each request first moves the world clock 5 ticks forward. With no match it sends an empty id
     * and revision 0; otherwise it sends the match's current revision, so the request is never
     * taken as stale.
     */
    private static String ask(SanctuaryWorld world, SanctuaryWorld.Player p, String action, Arenas.Match match, String target, int value, String options) {
        world.ticks += 5;
        world.receive(p, new ArenaNetwork.Request(action, match == null ? "" : match.id.toString(), target,
                match == null ? 0 : match.revision, -1, value, 0, options));
        return JsonParser.parseString(p.last(ArenaNetwork.View.class).data()).getAsJsonObject().get("message").getAsString();
    }

    @Test
    void playersMatchGoesFromOpenToFightToAWinner(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player host = world.player(ProgressRecord.INITIAL), guest = world.player(ProgressRecord.INITIAL);
        // The guest starts 3 blocks from the host, inside the area the later move to x = 30
        // leaves.
        guest.setPos(3, 0, 0);
        assertEquals("created", ask(world, host, "create", null, "", 0, "PLAYERS,false,true,24,180"));
        Arenas.Match match = Arenas.match(host);
        assertEquals("joined", ask(world, guest, "join", match, "", 0, ""));
        // Start is refused until both players have sent ready.
        assertEquals("not_ready", ask(world, host, "start", match, "", 0, ""));
        ask(world, host, "ready", match, "", 0, "");
        ask(world, guest, "ready", match, "", 0, "");
        assertEquals("started", ask(world, host, "start", match, "", 0, ""));
        assertEquals(Arenas.Phase.COUNTDOWN, match.phase);
        BlockHitResult hit = new BlockHitResult(Vec3.ZERO, Direction.UP, BlockPos.ZERO, false);
        // During the countdown, using a block as the enrolled guest is cancelled with FAIL.
        assertEquals(InteractionResult.FAIL, UseBlockCallback.EVENT.invoker().interact(guest, world.overworld, InteractionHand.MAIN_HAND, hit));
        // Zeroing the countdown deadline makes the next tick move the match into FIGHT.
        match.until = 0;
        Arenas.tick(world);
        assertEquals(Arenas.Phase.FIGHT, match.phase);
        // Moving the guest to x = 30 is enough for the next tick to finish the match. The host is
        // then the winner and the guest is no longer enrolled.
        guest.setPos(30, 0, 0);
        Arenas.tick(world);
        assertEquals(Arenas.Phase.FINISHED, match.phase);
        assertEquals(host.getUUID(), match.winner);
        assertFalse(Arenas.enrolled(guest));
    }

    @Test
    void refusedRequestsAndBets(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player host = world.player(ProgressRecord.INITIAL), bettor = world.player(ProgressRecord.INITIAL);
        // The same options with 30 instead of 24, or with the last two fields left off, are both
        // refused as unavailable.
        assertEquals("unavailable", ask(world, host, "create", null, "", 0, "PLAYERS,false,true,30,180"));
        assertEquals("unavailable", ask(world, host, "create", null, "", 0, "PLAYERS,false,true"));
        // Asking with a value of 65 and no emeralds in hand gives missing rather than created.
        assertEquals("missing", ask(world, host, "create", null, "", 65, "PLAYERS,false,true,24,180"));
        assertEquals("created", ask(world, host, "create", null, "", 0, "PLAYERS,true,true,24,180"));
        Arenas.Match match = Arenas.match(host);
        assertEquals("unavailable", ask(world, host, "create", null, "", 0, "PLAYERS,true,true,24,180"), "already enrolled");
        String hostId = host.getUUID().toString();
        // While the match is open, a zero stake and a target who is not a fighter are both
        // answered with closed.
        assertEquals("closed", ask(world, bettor, "bet", match, hostId, 0, ""));
        assertEquals("closed", ask(world, bettor, "bet", match, UUID.randomUUID().toString(), 5, ""));
        // A fighter of the match may not bet, and a bettor without emeralds gets missing.
        assertEquals("participant_bet", ask(world, host, "bet", match, hostId, 5, ""));
        assertEquals("missing", ask(world, bettor, "bet", match, hostId, 5, ""), "no emeralds to stake");
        bettor.getInventory().setItem(4, new ItemStack(Items.EMERALD, 10));
        // The 5 emeralds staked come out of slot 4, leaving 5 of the 10.
        assertEquals("bet_placed", ask(world, bettor, "bet", match, hostId, 5, ""));
        assertEquals(5, bettor.getInventory().getItem(4).getCount());
        assertEquals("bettor", ask(world, bettor, "join", match, "", 0, ""), "a bettor cannot enter the match");
        match.revision++;
        world.ticks += 5;
        // The request carries the revision from before the bump, so the reply reports changed and
        // the join is not applied.
        world.receive(bettor, new ArenaNetwork.Request("join", match.id.toString(), "", match.revision - 1, -1, 0, 0, ""));
        assertTrue(bettor.last(ArenaNetwork.View.class).data().contains("\"changed\""), "a stale view cannot act");
        assertEquals("unavailable", ask(world, bettor, "cancel", match, "", 0, ""), "only the host cancels");
        assertEquals("updated", ask(world, host, "cancel", match, "", 0, ""));
        assertEquals("cancelled", match.reason);
        // Cancelling by the host puts the 5 staked emeralds back, bringing slot 4 to 10 again.
        assertEquals(10, bettor.getInventory().getItem(4).getCount(), "a cancelled match refunds its bets");
    }
}
