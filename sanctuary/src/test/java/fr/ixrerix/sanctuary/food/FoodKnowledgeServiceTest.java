/*
 * Tests FoodKnowledgeService, which records per player the ids of the foods they taste and sells a
 * study that makes every food known. It also tests FoodKnowledge, the record that stores this with
 * schema, tasted, paid and purchasedAt fields and round-trips through JSON. Tasting only counts
 * stacks that carry a food component. The study costs 4 levels and can be bought once.
 */
package fr.ixrerix.sanctuary.food;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Food tasting knowledge: each food tasted is known; the study (4 levels) knows them all. */
class FoodKnowledgeServiceTest {
    /**
     * Sets the FOOD component explicitly, so the stack counts as food whatever the item's
     * defaults.
     */
    private static ItemStack food(net.minecraft.world.item.Item item) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.FOOD, new FoodProperties(4, 2.4F, false));
        return stack;
    }

    @Test
    void tastingTeachesAFoodAndTheStudyTeachesAll(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        ItemStack apple = food(Items.APPLE);
        ItemStack carrot = food(Items.CARROT);
        assertFalse(FoodKnowledgeService.knows(ana, apple));
        FoodKnowledgeService.tasted(ana, apple);
        // Bone meal has no food component, so tasting it records nothing and only the apple's id
        // is kept.
        FoodKnowledgeService.tasted(ana, new ItemStack(Items.BONE_MEAL));
        assertEquals(Set.of("minecraft:apple"), FoodKnowledgeService.knowledge(ana).tasted());
        assertTrue(FoodKnowledgeService.knows(ana, apple));
        assertFalse(FoodKnowledgeService.knows(ana, carrot));
        ana.experienceLevel = 3;
        // 3 levels are not enough; at exactly 4 the purchase takes all 4 levels, leaving 0.
        assertFalse(FoodKnowledgeService.buy(ana));
        ana.experienceLevel = 4;
        assertTrue(FoodKnowledgeService.buy(ana));
        assertEquals(0, ana.experienceLevel);
        assertTrue(FoodKnowledgeService.knows(ana, carrot));
        ana.experienceLevel = 9;
        // A second purchase is refused and charges nothing, so the 9 levels stay.
        assertFalse(FoodKnowledgeService.buy(ana));
        assertEquals(9, ana.experienceLevel);
    }

    @Test
    void receiptRejectsHalfPurchasesAndDuplicates() {
        FoodKnowledge tasted = FoodKnowledge.EMPTY.taste("minecraft:apple");
        assertEquals(tasted, FoodKnowledge.parse(tasted.json()));
        // Tasting an id that is already known returns an equal record.
        assertEquals(tasted, tasted.taste("minecraft:apple"));
        // A record that has paid 4 but has no purchase time is refused, as is a tasted id without
        // a namespace.
        assertThrows(IllegalArgumentException.class, () -> new FoodKnowledge(1, Set.of(), 4, 0));
        assertThrows(IllegalArgumentException.class, () -> new FoodKnowledge(1, Set.of("apple"), 0, 0));
        assertThrows(IllegalArgumentException.class,
                () -> FoodKnowledge.parse("{\"schema\":1,\"tasted\":[\"a:b\",\"a:b\"],\"paid\":0,\"purchasedAt\":0}"));
        // Buying twice on the same record is an illegal state, not an argument error.
        assertThrows(IllegalStateException.class, () -> tasted.buy(5).buy(6));
    }
}
