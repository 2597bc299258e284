/*
 * Tests that first sightings and first possessions of blocks become discovery notices, using a
 * temporary SanctuaryWorld. Sightings and inventory checks are recorded through
 * BlockKnowledgeService. The test then either ticks the DiscoveryNotifications handler and reads
 * the Pulse payloads recorded for the player, or calls drain to take the pending batch straight
 * away. The two helpers get blocks from the mod's item registry and turn them back into registry
 * ids, so expected notices can be built.
 */
package fr.ixrerix.sanctuary.notifications;

import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New blocks seen or carried are batched into discovery notices every ten ticks. */
class DiscoveryNotificationsTest {
    /**
     * Looks the name up as an item in the mod's namespace and casts it to BlockItem, so the name
     * must be a registered block item or the cast fails.
     */
    private static Block block(String name) {
        return ((BlockItem) BuiltInRegistries.ITEM.getValue(SanctuaryMod.id(name))).getBlock();
    }

    /**
     * Gives the block's registry key as text, the form that Notice ids are compared in.
     */
    private static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    @Test
    void firstSightingsAndFirstPossessionsBecomeNotices(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false, DiscoveryNotifications.Pulse.TYPE);
        // Size of the snapshot taken before any discovery, expected as the second field of the
        // pulse.
        int total = BlockKnowledgeService.snapshot(ana).size();
        Block seen = block("red_bricks");
        BlockKnowledgeService.discover(ana, seen);
        // Discovering the same block a second time must not add a second notice: the expected list
        // below has just one.
        BlockKnowledgeService.discover(ana, seen);
        world.tick(DiscoveryNotifications.class);
        DiscoveryNotifications.Pulse pulse = sent(ana, DiscoveryNotifications.Pulse.class).getLast();
        // Expected pulse: first count 1, then the snapshot size taken earlier, then a single
        // notice for the seen block with its owned flag false.
        assertEquals(new DiscoveryNotifications.Pulse(1, total, List.of(new DiscoveryNotifications.Notice(id(seen), false))), pulse);
        // Nothing new: nothing more is sent.
        world.tick(DiscoveryNotifications.class);
        // The count stays at one because the second tick had nothing pending.
        assertEquals(1, sent(ana, DiscoveryNotifications.Pulse.class).size());
        // A block seen, then carried, before the next batch is one owned notice.
        Block owned = block("blue_bricks");
        BlockKnowledgeService.discover(ana, owned);
        ana.getInventory().setItem(0, new ItemStack(owned.asItem(), 2));
        BlockKnowledgeService.observeInventory(ana);
        // drain returns the pending batch without a tick, and the block's sighting and its
        // possession show up as a single notice marked owned.
        assertEquals(List.of(new DiscoveryNotifications.Notice(id(owned), true)), DiscoveryNotifications.drain(ana).notices());
        // A pulse holds at most 32 notices and consistent counts.
        var notices = Collections.nCopies(33, new DiscoveryNotifications.Notice("sanctuary:red_bricks", false));
        // Thirty-three copies is one more than the limit.
        assertThrows(IllegalArgumentException.class, () -> new DiscoveryNotifications.Pulse(1, 2, notices));
        // A first count greater than the second is refused, even with no notices at all.
        assertThrows(IllegalArgumentException.class, () -> new DiscoveryNotifications.Pulse(3, 2, List.of()));
    }
}
