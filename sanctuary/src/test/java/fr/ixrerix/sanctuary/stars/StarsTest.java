/*
 * Tests the star ledger and what is built on it. An inhabitant gets one arrival event, which is
 * written to data/sanctuary-stars.json and read back. ConstellationService links stars for
 * experience levels only while a spyglass is held, and answers each request with a short result
 * code. StarInspectionService names the player behind a star for a scoping viewer holding a
 * spyglass. The star helper turns a player's arrival event into the constellation reference that
 * both services take.
 */
package fr.ixrerix.sanctuary.stars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.world.InteractionHand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sky memories: a star per arrival, constellations drawn for levels, and star descriptions. */
class StarsTest {
    /**
     * Builds a reference from the seed of the player's first event with index 0; orElseThrow fails
     * the test if the player has no event.
     */
    private static ConstellationLedger.Ref star(SanctuaryWorld world, ServerPlayer player) {
        StarLedger ledger = StarService.ledger(world);
        StarLedger.Event arrival = ledger.events().stream().filter(e -> e.actor().equals(player.getUUID())).findFirst().orElseThrow();
        return new ConstellationLedger.Ref(ledger.positionSeed(arrival), 0);
    }

    @Test
    void arrivalEarnsOneStarOnceAndTheLedgerKeepsIt(@TempDir Path dir) throws IOException {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        // The later tests find an arrival with no join, so inhabitant already records one; this
        // check shows that join adds no second key.
        world.join(ana);
        StarLedger ledger = StarService.ledger(world);
        assertEquals(List.of("arrival:" + ana.getUUID()), ledger.events().stream().map(StarLedger.Event::key).toList());
        assertEquals(1, ledger.starCount());
        Path file = dir.resolve("data/sanctuary-stars.json");
        // Reopening the file with 0L gives the same events and world, while 1L makes the
        // constructor throw IOException.
        StarLedger reloaded = new StarLedger(file, 0L);
        assertEquals(ledger.events(), reloaded.events());
        assertEquals(ledger.world(), reloaded.world());
        assertThrows(IOException.class, () -> new StarLedger(file, 1L));
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // pairKey gives the same key in either order and refuses a player paired with himself.
        assertEquals(StarLedger.pairKey(a, b), StarLedger.pairKey(b, a));
        assertThrows(IllegalArgumentException.class, () -> StarLedger.pairKey(a, a));
    }

    @Test
    void constellationLinksCostLevelsAndNeedASpyglass(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        ServerPlayer bo = world.inhabitant("Bo", false);
        var root = star(world, ana);
        var other = star(world, bo);
        ana.experienceLevel = 5;
        var link = new ConstellationPayloads.Request(false, root, root, other, 0);
        // Without a spyglass the link is refused before any level is taken.
        assertEquals("spyglass", ConstellationService.perform(ana, link));
        ana.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
        assertEquals("added", ConstellationService.perform(ana, link));
        // The added link cost three levels, from five down to two.
        assertEquals(2, ana.experienceLevel);
        // Sending the identical request again is answered stale.
        assertEquals("stale", ConstellationService.perform(ana, link));
        // Index 1 on Bo's seed names no star and is answered unknown.
        assertEquals("unknown", ConstellationService.perform(ana, new ConstellationPayloads.Request(false, root, other,
                new ConstellationLedger.Ref(other.seed(), 1), 1)));
        // With two levels left this link is refused for levels.
        assertEquals("levels", ConstellationService.perform(ana, new ConstellationPayloads.Request(false, other, other, root, 1)));
        ana.experienceLevel = 5;
        // Linking the same two stars in the opposite order is a duplicate and costs nothing.
        assertEquals("duplicate", ConstellationService.perform(ana, new ConstellationPayloads.Request(false, root, other, root, 1)));
        assertEquals(5, ana.experienceLevel);
        // Undo removes the latest link of that figure without refunding it.
        assertEquals("removed", ConstellationService.perform(ana, new ConstellationPayloads.Request(true, root, root, root, 1)));
        // After the undo the constellation ledger holds no edges at all.
        assertEquals(List.of(), ConstellationService.ledger(world).edges());
        assertEquals(5, ana.experienceLevel);
    }

    @Test
    void inspectionNamesAStarForAScopingViewer(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        var star = star(world, ana);
        // The anonymous subclass forces isScoping to true, so only the spyglass check varies.
        ServerPlayer viewer = new ServerPlayer(world, world.overworld, new GameProfile(UUID.randomUUID(), "Viewer"),
                ClientInformation.createDefault()) {
            @Override
            public boolean isScoping() {
                return true;
            }
        };
        var query = new StarInspectionPayloads.Query(star, 0);
        // With no spyglass in either hand inspect returns null; once one is in the off hand it
        // answers.
        assertNull(StarInspectionService.inspect(viewer, query));
        viewer.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SPYGLASS));
        var reply = StarInspectionService.inspect(viewer, query);
        assertTrue(reply.found());
        assertTrue(reply.name().getString().contains("Ana"), reply.name().getString());
        // Index 1 of the same seed gets a reply with found false, not null.
        assertFalse(StarInspectionService.inspect(viewer, new StarInspectionPayloads.Query(new ConstellationLedger.Ref(star.seed(), 1), 0)).found());
        // A trailing value of 4096 is refused when the Query is built.
        assertThrows(IllegalArgumentException.class, () -> new StarInspectionPayloads.Query(star, 4096));
    }
}
