/*
 * Runs each registered HUD element against a graphics object that only records text, and checks
 * which lines it draws and at what position. The player's bought skills, the held mining key, the
 * item in hand and the selected plan decide which element draws. The key and the plan are static
 * client state, so every test resets both and leaves afterwards.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.BuildPlan;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HUD elements the client registers: which line each draws, and where. */
class HudElementsTest {
    /** Keeps each line of text a HUD element draws, with its position. */
    static final class Lines extends GuiGraphicsExtractor {
        /**
         * Entries look like "text@x,y".
         */
        final List<String> drawn = new ArrayList<>();
        @Override public void text(Font font, Component text, int x, int y, int color) { drawn.add(text.getString() + "@" + x + "," + y); }
        @Override public void text(Font font, FormattedCharSequence text, int x, int y, int color) { drawn.add(text.text() + "@" + x + "," + y); }
    }

    @BeforeAll
    static void startClient() { start(); }

    @AfterEach
    void release() {
        // The key is released even after a failed test so later tests start with it up.
        key("sanctuary.mining.key").setDown(false);
        PlanClient.clear();
        leave();
    }

    private static List<String> draw(String id) {
        Lines graphics = new Lines();
        // Looks up the element by its mod id and draws one frame with DeltaTracker.ONE.
        HudElementRegistry.REGISTERED.get(SanctuaryMod.id(id)).extractRenderState(graphics, DeltaTracker.ONE);
        return graphics.drawn;
    }

    @Test
    void selectionAndPlanLinesShowOnlyWhileTheirGestureIsOn() {
        // Buys level 1 of both mining and building so both selection lines can show.
        var player = join(ProgressRecord.INITIAL.buy("mining", 1).buy("building", 1));
        assertEquals(List.of(), draw("mining_selection"), "mining key up");
        key("sanctuary.mining.key").setDown(true);
        // 320x240 screen, 6 pixels a character: the line is centred, 17 pixels under the middle.
        String line = "sanctuary.mining.no_target";
        // The key is 26 characters, so x is (320 - 156) / 2 = 82, and y is 137.
        assertEquals(List.of(line + "@" + (320 - 6 * line.length()) / 2 + ",137"), draw("mining_selection"));
        assertEquals(List.of(), draw("building_selection"), "empty hand: no building preview");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BlockItem(Blocks.COBBLESTONE, new Item.Properties())));
        // "sanctuary.building.no_target" is 28 characters, so x is (320 - 168) / 2 = 76.
        assertEquals(List.of("sanctuary.building.no_target@" + (320 - 6 * 28) / 2 + ",137"), draw("building_selection"));
        assertEquals(List.of(), draw("mining_selection"), "the building preview replaces the mining line");

        assertEquals(List.of(), draw("plan_overlay"), "no plan");
        PlanClient.select(BuildPlan.normalized("hut", Map.of(BlockPos.ZERO, Blocks.COBBLESTONE.defaultBlockState())), Map.of());
        List<String> plan = draw("plan_overlay");
        assertEquals(1, plan.size());
        // Only the leading arguments and the y of 175 are fixed; the rest of the line is not
        // checked.
        assertTrue(plan.getFirst().startsWith("sanctuary.plans.hud [hut, 0, 1, 0, ") && plan.getFirst().endsWith(",175"), plan.toString());
    }
}
