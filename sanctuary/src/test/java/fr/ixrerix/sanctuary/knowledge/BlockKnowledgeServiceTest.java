/*
 * Exercises the per-player block memory from three sides. BlockKnowledgeService records what a
 * player discovers, carries and places, and answers per block. BlockKnowledgeNetworking filters
 * that memory into the snapshot a client may see, and the SnapshotPart codec carries the snapshot
 * in bounded fragments. BlockKnowledgeMemory and BlockKnowledgeStore keep the memory in one JSON
 * file per player UUID. The first two tests go through a player, and the last works on a bare
 * memory and its store.
 */
package fr.ixrerix.sanctuary.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import fr.ixrerix.sanctuary.recipes.RecipeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Blocodex: what a player sees, carries and places is remembered and sent in checked fragments. */
class BlockKnowledgeServiceTest {
    @Test
    void blocodexRemembersSeenCarriedAndPlacedBlocks() {
        ServerPlayer player = new MapLevel().player(false);
        BlockItem bricksItem = (BlockItem) BuiltInRegistries.ITEM.getValue(SanctuaryMod.id("red_bricks"));
        Block bricks = bricksItem.getBlock();
        // Carried is read from the inventory: the five bricks put in slot 0 come back as carried 5
        // without any pickup being recorded.
        player.getInventory().setItem(0, new ItemStack(bricksItem, 5));
        Block ore = fr.ixrerix.sanctuary.gems.Gems.RUBY.ore();
        BlockKnowledgeService.discover(player, ore);
        BlockKnowledgeService.recordPlaced(player, bricks);
        BlockKnowledgeService.recordPlaced(player, bricks);

        // The bricks were held and placed twice but never passed to discover, so they are
        // possessed with placed 2 yet not seen.
        BlockKnowledge held = BlockKnowledgeService.knowledge(player, bricks);
        assertTrue(held.possessed());
        assertEquals(5, held.carried());
        assertEquals(2, held.placed());
        assertFalse(held.seen());
        // The ruby ore was only discovered, so it is seen and known but not possessed, while the
        // untouched sapphire ore is not known at all.
        BlockKnowledge seen = BlockKnowledgeService.knowledge(player, ore);
        assertTrue(seen.seen() && seen.known());
        assertFalse(seen.possessed());
        assertFalse(BlockKnowledgeService.knowledge(player, fr.ixrerix.sanctuary.gems.Gems.SAPPHIRE.ore()).known());
    }

    @Test
    void snapshotShowsWhatWasHeldOrAllKnownOnceTheCatalogueIsBoughtAndTravelsInFragments(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer player = world.inhabitant("Ana", false);
        BlockItem bricksItem = (BlockItem) BuiltInRegistries.ITEM.getValue(SanctuaryMod.id("blue_bricks"));
        player.getInventory().setItem(0, new ItemStack(bricksItem, 1));
        BlockKnowledgeService.discover(player, fr.ixrerix.sanctuary.gems.Gems.RUBY.block());
        String bricks = BuiltInRegistries.BLOCK.getKey(bricksItem.getBlock()).toString();
        // Before the catalogue is bought, only held blocks are visible: the blue bricks appear and
        // the discovered ruby block does not.
        assertEquals(List.of(bricks), BlockKnowledgeNetworking.visibleSnapshot(player).stream().map(BlockKnowledge::blockId).toList());
        // Level 4 lets RecipeService.buy succeed here; after that every known block is visible,
        // with the held bricks listed before the ruby block.
        player.experienceLevel = 4;
        assertTrue(RecipeService.buy(player));
        assertEquals(List.of(bricks, "sanctuary:ruby_block"),
                BlockKnowledgeNetworking.visibleSnapshot(player).stream().map(BlockKnowledge::blockId).toList());

        // 300 entries travel as 128 + 128 + 44 and decode to the same records.
        List<BlockKnowledge> entries = new ArrayList<>();
        // 44 records with distinct ids and a varying numeric field, so the decoded list must match
        // entry by entry.
        for (int i = 0; i < 44; i++) entries.add(new BlockKnowledge("sanctuary:b" + i, true, false, i, 0, 1, 0));
        // Index 2 of 3 is the fragment that holds the 44 left over, so it is accepted; index 1,
        // which must hold 128, is refused below.
        var part = new BlockKnowledgePayloads.SnapshotPart(7, 2, 3, 300, true, entries);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        BlockKnowledgePayloads.SnapshotPart.CODEC.encode(buffer, part);
        assertEquals(part, BlockKnowledgePayloads.SnapshotPart.CODEC.decode(buffer));
        // A fragment that does not fit the layout, or an unhealthy one with entries, is refused.
        assertThrows(IllegalArgumentException.class,
                () -> new BlockKnowledgePayloads.SnapshotPart(7, 1, 3, 300, true, entries));
        // Three fragments are needed for 300 entries, so a layout of two is refused.
        assertThrows(IllegalArgumentException.class,
                () -> new BlockKnowledgePayloads.SnapshotPart(7, 0, 2, 300, true, entries));
        // This case fits the layout, one entry in one fragment of one, and fails only because its
        // flag is false.
        assertThrows(IllegalArgumentException.class,
                () -> new BlockKnowledgePayloads.SnapshotPart(7, 0, 1, 1, false, entries.subList(0, 1)));
    }

    @Test
    void storeKeepsMemoryAndRefusesAnotherPlayersOrDamagedFile(@TempDir Path dir) throws Exception {
        UUID owner = UUID.randomUUID();
        BlockKnowledgeMemory memory = new BlockKnowledgeMemory();
        // recordSeen tells whether the block is new to the memory: true the first time, false on a
        // repeat.
        assertTrue(memory.recordSeen("minecraft:stone"));
        assertFalse(memory.recordSeen("minecraft:stone"));
        memory.recordPossessed("minecraft:stone");
        memory.recordPlaced("sanctuary:red_bricks");
        new BlockKnowledgeStore(dir, owner).save(memory);
        assertEquals(memory.entries(), new BlockKnowledgeStore(dir, owner).load().entries());

        UUID other = UUID.randomUUID();
        // The copied file sits under the other player's name yet fails to load, so load checks an
        // owner kept inside the file and not only the file name.
        Files.copy(dir.resolve(owner + ".json"), dir.resolve(other + ".json"));
        assertThrows(java.io.IOException.class, () -> new BlockKnowledgeStore(dir, other).load());
        // A truncated JSON body also fails with an IOException instead of loading as an empty
        // memory.
        Files.writeString(dir.resolve(owner + ".json"), "{\"schema\":1,");
        assertThrows(java.io.IOException.class, () -> new BlockKnowledgeStore(dir, owner).load());
        // Ids are checked when recorded: a capitalised name with no namespace is refused.
        assertThrows(IllegalArgumentException.class, () -> memory.recordSeen("Stone"));
    }
}
