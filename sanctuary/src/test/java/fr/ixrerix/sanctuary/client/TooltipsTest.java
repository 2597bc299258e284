/*
 * Checks the lines the mod's tooltip listeners add, by firing Fabric's ItemTooltipCallback on a
 * list that starts with the item's name and reading back what follows as strings. It covers boats,
 * the multiblock wrench, statuary items, food and spawn eggs. Food and egg lines depend on what
 * the server sent through ClientFixture, so each test leaves the world afterwards to clear that
 * state. As the expected strings show, untranslated text reads as its key, followed by its
 * arguments in brackets.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.boats.CrewBoats;
import fr.ixrerix.sanctuary.familiar.FamiliarCatalog;
import fr.ixrerix.sanctuary.food.FoodKnowledge;
import fr.ixrerix.sanctuary.food.FoodKnowledgeService;
import fr.ixrerix.sanctuary.multiblock.Multiblocks;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.StatuaryEntity;
import fr.ixrerix.sanctuary.plans.VoxelSculpture;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The lines the client's tooltip listeners add under an item's name. */
class TooltipsTest {
    @BeforeAll
    static void startClient() { start(); }

    @AfterEach
    void disconnect() { leave(); }

    private static List<String> tooltip(ItemStack stack) {
        // Seeding the list with the name matches how a tooltip starts, and skip(1) drops it so
        // only the added lines are compared.
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        // A null context and the NORMAL flag keep lines meant for advanced tooltips out.
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, TooltipFlag.NORMAL, lines);
        return lines.stream().skip(1).map(Component::getString).toList();
    }

    @Test
    void boatsAndTheWrenchListTheirHints() {
        // Any variant will do; the seat count in the first line comes from that same variant.
        var variant = CrewBoats.variants().iterator().next();
        assertEquals(List.of("sanctuary.boat.seats [" + variant.seats() + "]", "sanctuary.boat.engines", "sanctuary.boat.controls"),
                tooltip(new ItemStack(variant.item())));
        assertEquals(List.of(Multiblocks.text("hint").getString()), tooltip(new ItemStack(Multiblocks.WRENCH)));
        assertEquals(List.of(), tooltip(new ItemStack(Items.APPLE)));
    }

    @Test
    void statuaryNamesItsSculptureAndAddsTheBlockOnceRenamed() {
        ItemStack statue = StatuaryEntity.item(VoxelSculpture.of("test:cube", "Cube", Map.of(BlockPos.ZERO, 0xFF0000)));
        statue.set(DataComponents.ITEM_NAME, Statuary.BLOCK.getName()); // a block's item bears the block's name
        assertEquals(List.of("sanctuary.statuary.model_name [Cube]"), tooltip(statue));
        // A custom name makes the listener add the block's name as a separate line.
        statue.set(DataComponents.CUSTOM_NAME, Component.literal("Bob"));
        List<Component> lines = new ArrayList<>();
        // The lambda flag reports advanced, which adds the sculpture id test:cube; the list starts
        // empty here, so every line is compared.
        ItemTooltipCallback.EVENT.invoker().getTooltip(statue, null, () -> true, lines);
        assertEquals(List.of(Statuary.BLOCK.getName().getString(), "sanctuary.statuary.model_name [Cube]", "test:cube"),
                lines.stream().map(Component::getString).toList(), "renamed, advanced");
        // A plain statuary item with no sculpture gets no lines.
        assertEquals(List.of(), tooltip(new ItemStack(Statuary.ITEM)), "no sculpture");
    }

    @Test
    void foodTheServerHasNotReportedTastedReadsUnknown() {
        var player = join(ProgressRecord.INITIAL);
        ItemStack apple = new ItemStack(Items.APPLE);
        apple.set(DataComponents.FOOD, new FoodProperties(4, 0.3F, false));
        assertEquals(List.of("sanctuary.food_knowledge.unknown"), tooltip(apple));
        // A knowledge record listing this apple's id, serialized the way the snapshot payload
        // carries it.
        String tasted = new FoodKnowledge(1, Set.of(FoodKnowledgeService.id(apple)), 0, 0).json();
        // Snapshots name an entity id; sent with the local player's id, this one makes the apple
        // known and removes the line.
        receive(FoodKnowledgeService.Snapshot.TYPE, new FoodKnowledgeService.Snapshot(player.getId(), true, false, 0, tasted));
        assertEquals(List.of(), tooltip(apple));
        receive(FoodKnowledgeService.Snapshot.TYPE, new FoodKnowledgeService.Snapshot(player.getId() + 1, true, false, 0, tasted));
        assertEquals(List.of("sanctuary.food_knowledge.unknown"), tooltip(apple), "sent for another entity");
        // Unparseable knowledge JSON for the local player gives the invalid line instead of
        // unknown.
        receive(FoodKnowledgeService.Snapshot.TYPE, new FoodKnowledgeService.Snapshot(player.getId(), true, false, 0, "{broken"));
        assertEquals(List.of("sanctuary.food_knowledge.invalid"), tooltip(apple));
    }

    @Test
    void companionEggsShowRarityAndTechniqueNamesOnlyWithProgression() {
        ItemStack egg = new ItemStack(Items.PIG_SPAWN_EGG);
        // Before any world is joined, eggs get no lines at all.
        assertEquals(List.of(), tooltip(egg), "no snapshot");
        join(ProgressRecord.INITIAL);
        List<String> lines = tooltip(egg);
        // The pig's familiar lists its initiative and signature techniques.
        var pig = FamiliarCatalog.bundled().forEgg(egg);
        // Expected order: the rarity label, then the initiative technique's name, then the
        // signature technique's name.
        assertEquals(List.of(CompanionTooltips.rarity(egg).label().getString(), FamiliarClient.name(pig.initiative()).getString(),
                FamiliarClient.name(pig.signature()).getString()), lines);
    }
}
