/*
 * Drives the mod's client screens through the ClientFixture helpers and checks what each one shows
 * and sends. A test usually joins with the initial progress record or sets a screen directly. It
 * then feeds payloads through receive or configure, finds widgets by their label text, clicks them
 * and reads the request that sent or a record list captured. The client is started once for the
 * whole class and each test ends with leave. Static client state such as PlanClient outlives a
 * test, so the plan test clears it itself. Labels are compared as keys followed by their arguments
 * in brackets, so assertions match keys and argument values rather than localized text.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.companion.CompanionPayloads;
import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.familiar.FamiliarBond;
import fr.ixrerix.sanctuary.familiar.FamiliarCatalog;
import fr.ixrerix.sanctuary.familiar.FamiliarNetwork;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledge;
import fr.ixrerix.sanctuary.knowledge.BlockKnowledgePayloads;
import fr.ixrerix.sanctuary.progression.ProgressRecord;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import fr.ixrerix.sanctuary.plans.BuildPlan;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.StarterCompanions;
import fr.ixrerix.sanctuary.progression.StarterPayloads;
import fr.ixrerix.sanctuary.worldgen.SanctuaryBiomeSource;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's screens built over the stand-in: what their own code lays out, enables and sends. */
class ClientScreensTest {
    /**
     * Runs once for the class; every test assumes the client is already started.
     */
    @BeforeAll
    static void startClient() { start(); }

    /**
     * JUnit runs this after every test, failing ones included, so no test begins with the previous
     * test's joined player.
     */
    @AfterEach
    void disconnect() { leave(); }

    @Test
    void companionMenuListsOffersAndClosesWhenTheTradeIsDone() {
        join(ProgressRecord.INITIAL);
        // Offer token 7 has two options: the first costs two emeralds plus an entry with an
        // unparseable id and has stock 3, the second has stock 0 and an emerald result of count 0.
        String offer = "{\"token\":7,\"kind\":\"trade\",\"seconds\":45,\"options\":["
                + "{\"cost\":[{\"item\":\"minecraft:emerald\",\"count\":2},{\"item\":\"bad id!\",\"count\":1}],\"result\":[],\"stock\":3},"
                + "{\"cost\":[],\"result\":[{\"item\":\"minecraft:emerald\",\"count\":0}],\"stock\":0}]}";
        // No screen was set beforehand, so the Menu payload alone must open the choice screen.
        receive(CompanionPayloads.Menu.TYPE, new CompanionPayloads.Menu(offer));
        var menu = assertInstanceOf(CompanionChoiceScreen.class, MC.gui.screen());
        // Filtering on the choose label prefix keeps only the option buttons, one per offered
        // option.
        var choices = widgets(menu).stream().filter(w -> w.getMessage().getString().startsWith("sanctuary.companion.choose")).toList();
        assertEquals(2, choices.size());
        // Index 1 is the option with stock 0, so its button is built disabled.
        assertFalse(choices.get(1).active, "out of stock");
        // stacks is called directly with three views: two emeralds, an unparseable id and emeralds
        // of count 0. Only the first may produce text, so the label ends with its count and has no
        // joining plus sign.
        String label = CompanionChoiceScreen.stacks(java.util.List.of(new fr.ixrerix.sanctuary.companion.CompanionTrades.StackView("minecraft:emerald", 2),
                new fr.ixrerix.sanctuary.companion.CompanionTrades.StackView("bad id!", 1), new fr.ixrerix.sanctuary.companion.CompanionTrades.StackView("minecraft:emerald", 0))).getString();
        assertTrue(label.endsWith(" × 2") && !label.contains("+"), "unknown ids and empty stacks are skipped: " + label);
        click((net.minecraft.client.gui.components.Button) choices.get(0));
        // Choosing option 0 of token 7 sends the path "choose/7" with the option index as the
        // second field.
        assertEquals(new CompanionPayloads.Request("choose/7", 0), sent(CompanionPayloads.Request.class));
        // A trade_done reply both closes the screen and clears the client's pending choice.
        menu.accept("trade_done");
        assertNull(MC.gui.screen());
        assertFalse(CompanionClient.hasChoice());
    }

    @Test
    void familiarExperienceButtonsFollowTheBondAndThePlayersXp() {
        join(ProgressRecord.INITIAL);
        UUID id = UUID.randomUUID();
        // The last field, 16, is the bond's stored xp that the deposit and withdraw labels are
        // computed from; the same UUID fills both id slots.
        String bond = FamiliarCatalog.JSON.toJson(new FamiliarBond(2, id, "minecraft:fox", 10F, 0, 0, 0, false, false,
                "calm", Map.of(), 0, id, 16));
        // The screen is open before the View arrives, so the View updates it rather than opening a
        // new one.
        MC.gui.setScreen(new FamiliarExperienceScreen(null));
        // The player holds 5 here, below the 11 needed to deposit one level, so deposit starts
        // disabled.
        receive(FamiliarNetwork.View.TYPE, new FamiliarNetwork.View("", bond, "", false, false, 0, "", "", 5, false, Map.of()));
        var screen = MC.gui.screen();
        // 16 xp is level 2: the next level needs 11 more, the level below is 9 back.
        assertFalse(button(screen, "xp.deposit [11]").active, "5 < 11");
        assertTrue(button(screen, "xp.withdraw [9]").active);
        // With 11 the player exactly covers the next level, so the deposit button becomes active.
        receive(FamiliarNetwork.View.TYPE, new FamiliarNetwork.View("", bond, "", false, false, 0, "", "", 11, false, Map.of()));
        // Buttons are looked up again after every View so the test reads the ones built from the
        // latest numbers.
        screen = MC.gui.screen();
        assertTrue(button(screen, "xp.deposit [11]").active);
        click(button(screen, "xp.deposit_all"));
        assertEquals("deposit_all", sent(FamiliarNetwork.XpRequest.class).action());
        // The same View with its last flag set to true must disable the xp actions.
        receive(FamiliarNetwork.View.TYPE, new FamiliarNetwork.View("", bond, "", false, false, 0, "", "", 11, true, Map.of()));
        // Every widget whose label contains "xp." must be inactive, deposit_all included.
        assertTrue(widgets(MC.gui.screen()).stream().filter(w -> w.getMessage().getString().contains("xp.")).noneMatch(w -> w.active), "locked");
    }

    @Test
    void plansScreenShowsThePlanAndMovesItsOrigin() {
        var player = join(ProgressRecord.INITIAL);
        // Fractional coordinates test how the plan origin is rounded from the player's position.
        player.setPos(10.5, 64, -3.5);
        // A two-block column with cells at y 0 and y 1, which gives the 1, 2, 1 extent shown as
        // dimensions.
        PlanClient.select(BuildPlan.normalized("tower", Map.of(BlockPos.ZERO, Blocks.COBBLESTONE.defaultBlockState(),
                new BlockPos(0, 1, 0), Blocks.COBBLESTONE.defaultBlockState())), Map.of());
        try {
            MC.gui.setScreen(new PlansScreen(null));
            var texts = widgets(MC.gui.screen()).stream().map(w -> w.getMessage().getString()).toList();
            assertTrue(texts.contains("sanctuary.plans.dimensions [1, 2, 1, 2]"), texts.toString());
            // Flooring 10.5, 64, -3.5 gives 10, 64, -4; -3.5 goes down to -4, not toward zero.
            assertTrue(texts.contains("sanctuary.plans.position [10, 64, -4]"), "anchored at the player without a target");
            // move.up raises the origin by one block, so y goes from 64 to 65 while x and z stay.
            click(button(MC.gui.screen(), "move.up"));
            assertEquals(new BlockPos(10, 65, -4), PlanClient.origin);
            // RECTS is cleared before each tick so only rectangles drawn by that tick are counted.
            net.minecraft.gizmos.Gizmos.RECTS.clear();
            tick();
            assertFalse(net.minecraft.gizmos.Gizmos.RECTS.isEmpty(), "the pending cells show as ghosts");
            click(button(MC.gui.screen(), "plans.hide"));
            net.minecraft.gizmos.Gizmos.RECTS.clear();
            tick();
            assertEquals(List.of(), net.minecraft.gizmos.Gizmos.RECTS, "a hidden plan shows no ghosts");
            // Choosing from the history without a workshop keeps the tower selected and shows the
            // workshop_required overlay.
            PlanHistory.choose(BuildPlan.normalized("hut", Map.of(BlockPos.ZERO, Blocks.COBBLESTONE.defaultBlockState())));
            assertEquals(List.of("tower", "sanctuary.plans.workshop_required"), List.of(PlanClient.plan.name(), overlay()), "a recent plan needs the workshop");
        } finally {
            // PlanClient is static, so the plan is cleared even when an assertion fails and cannot
            // leak into later tests.
            PlanClient.clear();
        }
    }

    @Test
    void containerBackgroundIsDrawnAroundTheIntegratedInventoryPanel() {
        // Each entry records one drawn slice as x, y, u, v, width, height.
        List<List<Integer>> slices = new java.util.ArrayList<>();
        List<Boolean> nested = new java.util.ArrayList<>();
        // Records each blit instead of drawing it, and calls drawClipped again from inside to show
        // that a slice is not clipped a second time.
        var graphics = new net.minecraft.client.gui.GuiGraphicsExtractor() {
            @Override public void blit(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, net.minecraft.resources.Identifier sprite,
                    int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
                // The hook on blit asks again for every slice: those draw as they are.
                nested.add(SanctuaryContainerBackgroundClip.drawClipped(this, pipeline, sprite, x, y, u, v, width, height, textureWidth, textureHeight));
                slices.add(List.of(x, y, (int) u, (int) v, width, height));
            }
        };
        var pipeline = net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED;
        var chest = net.minecraft.resources.Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
        // With no clip pushed, drawClipped returns false and draws nothing.
        assertFalse(SanctuaryContainerBackgroundClip.drawClipped(graphics, pipeline, chest, 0, 0, 0, 0, 200, 222, 256, 256), "no clip held");
        // Judging by the slices, the panel starts at x 10 and y 100 and ends at x 186.
        SanctuaryContainerBackgroundClip.push(10, 100, 186);
        try {
            // A sprite other than the container background is not clipped even while a clip is
            // held.
            assertFalse(SanctuaryContainerBackgroundClip.drawClipped(graphics, pipeline,
                    net.minecraft.resources.Identifier.withDefaultNamespace("textures/gui/sprites/widget/button.png"), 0, 0, 0, 0, 200, 222, 256, 256));
            // The 200 by 222 chest background is clipped, so true is returned and three slices are
            // drawn.
            assertTrue(SanctuaryContainerBackgroundClip.drawClipped(graphics, pipeline, chest, 0, 0, 0, 0, 200, 222, 256, 256));
        } finally {
            // pop runs in finally so a failed assertion leaves no clip pushed for later draws.
            SanctuaryContainerBackgroundClip.pop();
        }
        // Above the panel's top, then left and right of it, with the texture offsets following.
        assertEquals(List.of(List.of(0, 0, 0, 0, 200, 100), List.of(0, 100, 0, 100, 10, 122), List.of(186, 100, 186, 100, 14, 122)), slices);
        // The side strips are 122 tall (222 - 100), and the right one is 14 wide (200 - 186) with
        // u starting at 186. Nothing between x 10 and 186 below y 100 is drawn.
        assertEquals(List.of(false, false, false), nested);
    }

    /** The plain strings a screen draws. */
    private static List<String> drawn(net.minecraft.client.gui.screens.Screen screen) {
        // Only centeredText calls are captured; text drawn through other methods is not seen.
        List<String> text = new java.util.ArrayList<>();
        screen.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor() {
            @Override public void centeredText(net.minecraft.client.gui.Font font, String line, int x, int y, int color) { text.add(line); }
        }, 0, 0, 0);
        return text;
    }

    @Test
    void blocodexListsTheRequestedSnapshotAndOtherScreensDropParts() {
        join(ProgressRecord.INITIAL);
        // Opening the "blocks" page shows the Blocodex and sends a knowledge request.
        ProgressionClient.open(null, "blocks");
        var blocodex = assertInstanceOf(SanctuaryBlocodexScreen.class, MC.gui.screen());
        // The request id is what the screen uses to accept or ignore snapshot parts.
        int id = sent(BlockKnowledgePayloads.Request.class).requestId();
        var stone = new BlockKnowledge("minecraft:stone", true, true, 3, 0, 0, 0);
        var dirt = new BlockKnowledge("minecraft:dirt", false, false, 0, 0, 0, 0);
        // A part tagged id + 1 answers another request, so the screen keeps showing the loading
        // line.
        receive(BlockKnowledgePayloads.SnapshotPart.TYPE, new BlockKnowledgePayloads.SnapshotPart(id + 1, 0, 1, 1, true, List.of(stone)));
        assertTrue(drawn(blocodex).contains("sanctuary.blocodex.loading"), "a part of another request is ignored");
        // One part, for this request, carrying both the known stone and the unknown dirt.
        var part = new BlockKnowledgePayloads.SnapshotPart(id, 0, 1, 2, true, List.of(stone, dirt));
        receive(BlockKnowledgePayloads.SnapshotPart.TYPE, part);
        // One known of two; the unknown dirt is hidden from a player who is not an operator.
        assertTrue(drawn(blocodex).contains("sanctuary.blocodex.summary [1, 2, 1]"), drawn(blocodex).toString());
        // Opening with no page replaces the Blocodex with the hub.
        ProgressionClient.open(null);
        var hub = MC.gui.screen();
        // Resending the part while the hub is open must not bring the Blocodex back.
        receive(BlockKnowledgePayloads.SnapshotPart.TYPE, part);
        assertSame(hub, MC.gui.screen());
    }

    @Test
    void multiblockSearchMatchesItemNamesInTheClientsLanguage() {
        // A query of only spaces is blank after trimming and finds nothing.
        assertEquals(0, MultiblockScreen.localizedItems("   ").length, "blank query");
        // The emerald's display name in the client's current language, so the test holds whatever
        // language is loaded.
        String name = new net.minecraft.world.item.ItemStack(Items.EMERALD).getHoverName().getString();
        // Dropping the first letter, upper-casing and padding with spaces still finds the emerald,
        // so the search trims, ignores case and matches substrings.
        int[] found = MultiblockScreen.localizedItems("  " + name.substring(1).toUpperCase() + " ");
        assertTrue(java.util.Arrays.stream(found).anyMatch(id -> id == BuiltInRegistries.ITEM.getId(Items.EMERALD)));
        // The query must narrow the result rather than return every registered item.
        assertTrue(found.length < BuiltInRegistries.ITEM.size());
    }

    @Test
    void characterCreationNeedsAnOfferedColourBeforeEntering() {
        join(ProgressRecord.INITIAL);
        // The screen is cleared so the one checked below is opened by the Hello payload.
        MC.gui.setScreen(null);
        // Sent in the configuration phase, offering two colours with an empty third field.
        configure(ProgressionPayloads.Hello.TYPE, new ProgressionPayloads.Hello("Tester", List.of(0xFF0000, 0x00FF00), ""));
        var creation = assertInstanceOf(HelloWorldScreen.class, MC.gui.screen());
        Button enter = button(creation, ".enter");
        assertFalse(enter.active, "no colour yet");
        var colours = widgets(creation).stream().filter(w -> w.getClass().getSimpleName().equals("ColorButton")).toList();
        assertEquals(2, colours.size());
        // Picking the second offered colour is enough to enable enter here.
        click((Button) colours.get(1));
        assertTrue(enter.active);
        // The same screen gets a new Hello that no longer offers the picked colour, with "taken"
        // in its third field.
        creation.accept(new ProgressionPayloads.Hello("Tester", List.of(0xFF0000), "taken"));
        // The button is looked up again in case accept rebuilt the widgets.
        assertFalse(button(creation, ".enter").active, "the chosen colour is no longer offered");
    }

    @Test
    void characterCreationSendsTheNamedStarterTheServerAccepts() {
        join(ProgressRecord.INITIAL);
        MC.gui.setScreen(null);
        // One colour and three common starters in the order cat, cow, fox.
        configure(StarterPayloads.Welcome.TYPE, new StarterPayloads.Welcome(new ProgressionPayloads.Hello("Tester", List.of(0xFF0000), ""),
                "", false, List.of("cat", "cow", "fox").stream().map(mob -> new StarterCompanions.Choice(mob, CompanionType.Rarity.COMMON)).toList()));
        var creation = assertInstanceOf(HelloWorldScreen.class, MC.gui.screen());
        // Clicks the first colour and the first starter slot, which are 0xFF0000 and "cat".
        for (String kind : List.of("ColorButton", "StarterSlot"))
            click((Button) widgets(creation).stream().filter(w -> w.getClass().getSimpleName().equals(kind)).findFirst().orElseThrow());
        // The name goes into the last EditBox on the screen.
        widgets(creation).stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList().getLast().setValue("Pip");
        click(button(creation, ".enter"));
        // The request goes out over configuration networking, so it is read from
        // ClientConfigurationNetworking.SENT rather than sent().
        assertEquals(new StarterPayloads.NamedCreate("", 0xFF0000, "cat", "Pip"), ClientConfigurationNetworking.SENT.getLast());
    }

    @Test
    void worldCreationOptionsWriteTheChosenIslandSizeBack() {
        // The biome source gets every required biome as an unbound reference, and the generator
        // starts with an initial diameter of 724.
        var generator = new SanctuaryChunkGenerator(new SanctuaryBiomeSource(SanctuaryBiomeSource.REQUIRED_BIOMES.stream()
                .map(name -> (net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>) new net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome>(
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, net.minecraft.resources.Identifier.parse(name)), null)).toList()), 724);
        // The options screen edits the parent's world creation settings.
        var parent = new CreateWorldScreen();
        parent.getUiState().setSettings(new WorldCreationContext(new WorldDimensions(generator)));
        MC.gui.setScreen(new fr.ixrerix.sanctuary.client.SanctuaryWorldOptionsScreen(parent, parent.getUiState().getSettings()));
        var options = MC.gui.screen();
        // The first CycleButton is the island size.
        var size = widgets(options).stream().filter(CycleButton.class::isInstance).map(CycleButton.class::cast).findFirst().orElseThrow();
        // One click moves the size from 724 to 1024.
        click(size);
        assertTrue(widgets(options).stream().anyMatch(w -> w.getMessage().getString().equals("sanctuary.world_options.diameter [1024]")));
        // Done writes the chosen size back to the parent's settings.
        click(button(options, "gui.done"));
        // The overworld is now a new generator carrying 1024, while the original object keeps 724.
        var chosen = (SanctuaryChunkGenerator) parent.getUiState().getSettings().selectedDimensions().overworld();
        assertEquals(1024, chosen.initialDiameter());
        assertEquals(724, generator.initialDiameter(), "the original generator is kept");
        // A starting diameter of 600 is rejected when the screen is built.
        assertThrows(IllegalArgumentException.class, () -> new SanctuaryWorldOptionsScreen(parent,
                new WorldCreationContext(new WorldDimensions(generator.withInitialDiameter(600)))), "unsupported diameter");
    }

    @Test
    void arenaLobbyListsEventsAndSendsTheChosenOne() {
        join(ProgressRecord.INITIAL);
        // Opening the lobby sends an "open" request and shows a loading label until a View
        // arrives.
        ArenaClient.open(null);
        var lobby = assertInstanceOf(ArenaScreen.class, MC.gui.screen());
        assertEquals("open", sent(fr.ixrerix.sanctuary.arena.ArenaNetwork.Request.class).action());
        assertTrue(widgets(lobby).stream().anyMatch(w -> w.getMessage().getString().equals("sanctuary.arena.loading")));
        // One open duel event with id e1, on page 0, with enrolled and pending both true.
        String data = "{\"events\":[{\"id\":\"e1\",\"duel\":true,\"name\":\"Cup\",\"size\":2,\"phase\":\"OPEN\"}],"
                + "\"total\":1,\"healthy\":true,\"enrolled\":true,\"pending\":true,\"page\":0}";
        receive(fr.ixrerix.sanctuary.arena.ArenaNetwork.View.TYPE, new fr.ixrerix.sanctuary.arena.ArenaNetwork.View(data,
                net.minecraft.world.item.ItemStack.EMPTY, List.of(), List.of(), false));
        // Creating an event is disabled while the player is already enrolled.
        assertFalse(button(lobby, "arena.create").active, "already enrolled");
        var event = widgets(lobby).stream().filter(w -> w.getMessage().getString().startsWith("sanctuary.arena.event")).toList();
        assertEquals(1, event.size());
        // Clicking an event sends a refresh request carrying that event's id.
        click((Button) event.getFirst());
        var refresh = sent(fr.ixrerix.sanctuary.arena.ArenaNetwork.Request.class);
        assertEquals(List.of("refresh", "e1"), List.of(refresh.action(), refresh.id()));
        // claim is clickable here because the View has pending set to true.
        click(button(lobby, "arena.claim"));
        assertEquals("claim", sent(fr.ixrerix.sanctuary.arena.ArenaNetwork.Request.class).action());
    }

    @Test
    void arenaCreationSendsTheCurrencySlotPickedWithTheLeftButton() {
        join(ProgressRecord.INITIAL);
        ArenaClient.open(null);
        var lobby = assertInstanceOf(ArenaScreen.class, MC.gui.screen());
        // No events and no enrolment, one currency slot index 5 offered with an apple, and a last
        // flag of true.
        receive(fr.ixrerix.sanctuary.arena.ArenaNetwork.View.TYPE, new fr.ixrerix.sanctuary.arena.ArenaNetwork.View(
                "{\"events\":[],\"total\":0,\"healthy\":true,\"enrolled\":false,\"pending\":false,\"page\":0}",
                net.minecraft.world.item.ItemStack.EMPTY, List.of(5), List.of(new net.minecraft.world.item.ItemStack(Items.APPLE)), true));
        // create opens the creation controls, where the CurrencySlot widget appears.
        click(button(lobby, "arena.create"));
        var currency = widgets(lobby).stream().filter(w -> w.getClass().getSimpleName().equals("CurrencySlot")).findFirst().orElseThrow();
        // The host's input is SDL's: button 1 is the left button.
        assertTrue(currency.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(currency.getX() + 4, currency.getY() + 4,
                new net.minecraft.client.input.MouseButtonInfo(1, 0)), false), "a left click picks the currency");
        // Confirming sends the picked slot index, 5, with the "create" action.
        click(button(lobby, "arena.create_confirm"));
        var create = sent(fr.ixrerix.sanctuary.arena.ArenaNetwork.Request.class);
        assertEquals(List.of("create", 5), List.of(create.action(), create.slot()));
    }

    @Test
    void introRunsToTheEndOrIsSkippedAfterTheFirstSecond() {
        // The screen's clock in nanoseconds, set by hand between ticks.
        long[] now = {0};
        List<Boolean> done = new java.util.ArrayList<>();
        // done receives true when the intro is skipped and false when it runs to the end.
        var intro = new IntroScreen(UUID.randomUUID(), done::add, () -> now[0]);
        MC.gui.setScreen(intro);
        // At 0.5 s the skip key is pressed, but it falls inside the first second and is ignored.
        now[0] = 500_000_000L;
        intro.keyPressed(new net.minecraft.client.input.KeyEvent(41, 0, 0));
        intro.tick();
        assertEquals(List.of(), done, "no skip in the first second");
        // At 23.5 s the portal opens and the music stops waiting.
        now[0] = 23_500_000_000L;
        intro.tick();
        assertFalse(intro.waitingForMusic(), "the music starts as the portal opens");
        // At 29.5 s the intro ends; the second tick checks that the end is reported only once.
        now[0] = 29_500_000_000L;
        intro.tick();
        intro.tick();
        assertEquals(List.of(false), done, "finished once, not skipped");
        // With no level loaded, the arrival music flag is still set and is consumed here.
        assertTrue(IntroClient.consumeArrivalMusic(), "no level yet: the arrival music carries on");

        var skipped = new IntroScreen(UUID.randomUUID(), done::add, () -> now[0]);
        MC.gui.setScreen(skipped);
        // The new screen was made at 29.5 s, so 30.5 s is a full second later.
        now[0] += 1_000_000_000L;
        // The skip is reported right away from keyPressed, with no tick needed.
        skipped.keyPressed(new net.minecraft.client.input.KeyEvent(41, 0, 0));
        assertEquals(List.of(false, true), done);
    }

    @Test
    void headSignEditorOpensForAnotherWearerAndSendsTheEditedSide() {
        var player = join(ProgressRecord.INITIAL);
        // A sign item built on a fresh SignBlock; the Open payload only needs to see a sign.
        var sign = new net.minecraft.world.item.ItemStack(new net.minecraft.world.item.BlockItem(
                new net.minecraft.world.level.block.SignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()),
                new net.minecraft.world.item.Item.Properties()));
        UUID token = UUID.randomUUID();
        // The wearer is the player itself, so no editor opens.
        var own = new fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Open(token, player.getUUID(), true, sign);
        receive(fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Open.TYPE, own);
        assertNull(MC.gui.screen(), "not for the player's own head");
        receive(fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Open.TYPE, new fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Open(
                token, UUID.randomUUID(), true, new net.minecraft.world.item.ItemStack(Items.APPLE)));
        assertNull(MC.gui.screen(), "not a sign");
        receive(fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Open.TYPE, new fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Open(
                token, UUID.randomUUID(), true, sign));
        // Another wearer and a sign item open the standard sign editor.
        var editor = assertInstanceOf(net.minecraft.client.gui.screens.inventory.SignEditScreen.class, MC.gui.screen());
        // The wearer's UUID matches no loaded entity, so the first tick finds it out of reach and
        // closes the editor.
        editor.tick();
        assertNull(MC.gui.screen(), "the wearer is not in reach: the editor closes");
        // Closing sends a Write that carries the token from the Open payload.
        assertEquals(token, sent(fr.ixrerix.sanctuary.cosmetics.HeadCosmeticPayloads.Write.class).token());
    }

    /** Records the menu button clicks the client would send. */
    private static final class Clicks extends net.minecraft.client.multiplayer.MultiPlayerGameMode {
        /**
         * Each entry is container id then button number.
         */
        final List<List<Integer>> sent = new java.util.ArrayList<>();
        @Override public void handleInventoryButtonClick(int containerId, int button) { sent.add(List.of(containerId, button)); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static net.minecraft.client.gui.screens.Screen menuScreen(net.minecraft.world.inventory.MenuType<?> type,
            net.minecraft.world.inventory.AbstractContainerMenu menu) {
        // Looks up the constructor registered for the menu type; the raw cast lets any menu be
        // passed.
        var factory = (net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor) net.minecraft.client.gui.screens.MenuScreens.REGISTERED.get(type);
        var screen = factory.create(menu, MC.player.getInventory(), net.minecraft.network.chat.Component.literal("menu"));
        // The screen is read back from the GUI so the test checks what was actually set.
        MC.gui.setScreen(screen);
        return MC.gui.screen();
    }

    @Test
    void graveScreenPagesThroughTheTwoChestsUnlessAnItemIsHeld() {
        join(ProgressRecord.INITIAL);
        Clicks clicks = new Clicks();
        // Swapping in Clicks captures button clicks instead of sending them.
        MC.gameMode = clicks;
        // Container id 7 is the first value each recorded click must carry.
        var menu = new fr.ixrerix.sanctuary.grave.GraveMenu(7, MC.player.getInventory());
        var grave = assertInstanceOf(GraveScreen.class, menuScreen(fr.ixrerix.sanctuary.grave.GraveService.MENU, menu));
        // On page 0 the button's label names page 1.
        Button page = button(grave, "page [1]");
        click(page);
        // The click asks for button 1 on container 7, which is the other page.
        assertEquals(List.of(List.of(7, 1)), clicks.sent, "page 0 asks for the other page");
        // A carried item marks a drag in progress; the tick re-evaluates the button.
        menu.setCarried(new net.minecraft.world.item.ItemStack(Items.APPLE));
        grave.tick();
        assertFalse(page.active, "no paging mid-drag");
    }

    @Test
    void clayWorkshopListsTheKnownAnimalsFourToAPage() {
        join(ProgressRecord.INITIAL);
        // Six ids, one unparseable and the rest out of alphabetical order.
        var view = new fr.ixrerix.sanctuary.plans.ClayWorkshopMenu.View(BlockPos.ZERO, UUID.randomUUID(),
                List.of("minecraft:zombie", "minecraft:bee", "not an id!", "minecraft:allay", "minecraft:bat", "minecraft:blaze"));
        // Container id 3 and the player's inventory back the workshop menu.
        var menu = new fr.ixrerix.sanctuary.plans.ClayWorkshopMenu(3, MC.player.getInventory(), view);
        var workshop = new ClayWorkshopScreen(menu, MC.player.getInventory(), net.minecraft.network.chat.Component.literal("clay"));
        MC.gui.setScreen(workshop);
        java.util.function.Supplier<List<String>> shown = () -> widgets(workshop).stream()
                .map(w -> w.getMessage().getString()).filter(s -> s.startsWith("entity.")).toList();
        // The invalid id is dropped and the rest are sorted, with four shown on the first page.
        assertEquals(List.of("entity.minecraft.allay", "entity.minecraft.bat", "entity.minecraft.bee", "entity.minecraft.blaze"), shown.get());
        // Back is disabled on the first page.
        assertFalse(button(workshop, "←").active);
        // The second page holds only the fifth animal, zombie.
        click(button(workshop, "→"));
        assertEquals(List.of("entity.minecraft.zombie"), shown.get());
        // Forward is disabled on the last page.
        assertFalse(button(workshop, "→").active);
        assertFalse(button(workshop, "statuary.rotate").active, "nothing loaded to rotate");
    }

    @Test
    void inventoryBankRowsMapToBackingRowsAndMakeRoomForTheHotbar() {
        // Logical bank 0 is the last backing row; the others shift back by one.
        assertEquals(List.of(4, 0, 3), List.of(SanctuaryInventoryClient.bankIndex(0, 5), SanctuaryInventoryClient.bankIndex(1, 5),
                SanctuaryInventoryClient.bankIndex(4, 5)));
        // Rows below the hotbar row move down 4 pixels, the hotbar row itself 2.
        assertEquals(List.of(122, 142, 162), List.of(InventoryHotbarVisual.y(0, 1), InventoryHotbarVisual.y(1, 1), InventoryHotbarVisual.y(2, 1)));
        var player = join(ProgressRecord.INITIAL);
        // The screen is built for the joined player so the size check below sees a bound player.
        var screen = new SanctuaryInventoryScreen(player);
        var hotbarSlot = new net.minecraft.world.inventory.Slot(player.getInventory(), 0, 8, 142);
        // 18 pixels, the size the hotbar slot is drawn at for a bound player.
        assertEquals(18, InventoryHotbarVisual.size(screen, hotbarSlot), "a bound player's hotbar slot is drawn expanded");
        // Slot 0, a hotbar slot, is not locked.
        assertFalse(SanctuaryInventoryClient.lockedSlot(hotbarSlot));
    }
}
