/*
 * Covers the recipe knowledge shop. Discovered blocks and items are kept as namespaced ids, and
 * buy takes four levels once and marks the knowledge learned. The JSON receipt is stored on the
 * player in the RECORD attachment and parses back. RecipeKnowledge.parse refuses a payment of 2, a
 * payment of 4 without a purchase time, repeated ids and ids without a namespace.
 */
package fr.ixrerix.sanctuary.recipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.gems.Gems;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recipe knowledge shop: items learned from block knowledge, and the catalogue bought for 4 levels. */
class RecipeServiceTest {
    @Test
    void catalogueCostsFourLevelsOnceAndSeenBlocksAreLearned(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        // Discovering the ruby block through block knowledge is enough for its id to show in the
        // recipe item set.
        BlockKnowledgeService.discover(ana, Gems.RUBY.block());
        RecipeService.discover(ana, Items.APPLE);
        // AIR leaves no entry: the set below holds only the ruby block and the apple.
        RecipeService.discover(ana, Items.AIR);
        assertEquals(java.util.Set.of("sanctuary:ruby_block", "minecraft:apple"), RecipeService.knowledge(ana).items);
        ana.experienceLevel = 3;
        // Three levels fall short of the price; with six, four are taken and two remain.
        assertFalse(RecipeService.buy(ana));
        ana.experienceLevel = 6;
        assertTrue(RecipeService.buy(ana));
        assertEquals(2, ana.experienceLevel);
        assertTrue(RecipeService.knowledge(ana).learned());
        // A second buy after learning is refused and takes nothing.
        assertFalse(RecipeService.buy(ana));
        assertEquals(2, ana.experienceLevel);
        // The receipt is kept on the player and read back whole.
        assertTrue(RecipeKnowledge.parse(ana.getAttached(RecipeService.RECORD)).learned());
    }

    @Test
    void storedKnowledgeRejectsPartialPaymentsDuplicatesAndBareIds() {
        String receipt = "{\"schema\":1,\"paid\":%d,\"purchasedAt\":%d,\"items\":%s,\"recipes\":[],\"collections\":[]}";
        assertEquals(4, RecipeKnowledge.parse(receipt.formatted(4, 5, "[\"minecraft:apple\"]")).paid);
        assertThrows(IllegalArgumentException.class, () -> RecipeKnowledge.parse(receipt.formatted(2, 5, "[]")));
        // Four paid with purchasedAt 0 is refused, while 4 with purchasedAt 5 parses above.
        assertThrows(IllegalArgumentException.class, () -> RecipeKnowledge.parse(receipt.formatted(4, 0, "[]")));
        assertThrows(IllegalArgumentException.class, () -> RecipeKnowledge.parse(receipt.formatted(0, 0, "[\"a:b\",\"a:b\"]")));
        assertThrows(IllegalArgumentException.class, () -> RecipeKnowledge.parse(receipt.formatted(0, 0, "[\"apple\"]")));
        var ids = new java.util.TreeSet<String>();
        // add refuses an id without a colon and a repeated id, and returns true only for the first
        // namespaced insert.
        assertFalse(RecipeKnowledge.add(ids, "apple"));
        assertTrue(RecipeKnowledge.add(ids, "minecraft:apple"));
        assertFalse(RecipeKnowledge.add(ids, "minecraft:apple"));
    }
}
