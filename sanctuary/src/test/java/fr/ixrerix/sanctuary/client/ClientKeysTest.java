/*
 * Drives each key binding the client initializer registers through the real tick listeners, using
 * ClientFixture to join, tick and read the overlay and sent payloads. Most tests join with the
 * initial progression, press the key, then join again or push a new snapshot with a purchase and
 * press again, showing that each gated feature stays off until bought. The cleanup after each test
 * releases every key a test may hold, drains queued clicks, clears the selected plan and
 * disconnects, so no key state leaks from one test into the next.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.familiar.FamiliarNetwork;
import fr.ixrerix.sanctuary.inventory.HotbarPayloads;
import fr.ixrerix.sanctuary.plans.BuildPlan;
import fr.ixrerix.sanctuary.progression.LyingService;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ZoomService;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key bindings the client initializer registers in the "sanctuary" category, each driven through a client tick. */
class ClientKeysTest {
    /**
     * The mod is started once for the whole class.
     */
    @BeforeAll
    static void startClient() { start(); }

    @AfterEach
    void release() {
        // Keys held or clicked by tests are released and their queued clicks drained, since a
        // leftover click would fire on the next test's first tick.
        for (KeyMapping key : List.of(MC.options.keyShift, key("sanctuary.zoom.key"), key("sanctuary.mining.key"),
                key("sanctuary.familiar.orders_key"), key("sanctuary.plans.key"))) {
            key.setDown(false);
            while (key.consumeClick()) { }
        }
        PlanClient.clear();
        leave();
    }

    /**
     * click queues one press, and the tick lets the registered listeners consume it.
     */
    private static void press(KeyMapping key) { key.click(); tick(); }

    @Test
    void dynamicLightKeyTogglesTheLights() {
        join(ProgressRecord.INITIAL);
        KeyMapping toggle = key("sanctuary.lights.key");
        press(toggle);
        // The first press turns the lights off and the second turns them back on, each reported in
        // the overlay.
        String first = overlay();
        press(toggle);
        assertEquals(List.of("sanctuary.lights.off", "sanctuary.lights.on"), List.of(first, overlay()));
    }

    @Test
    void blocodexKeyOpensTheHubOnlyInWorldWithNoScreen() {
        join(ProgressRecord.INITIAL);
        KeyMapping blocodex = key("sanctuary.blocodex.key");
        assertEquals(5, blocodex.getDefaultKey().getValue());
        press(blocodex);
        var hub = assertInstanceOf(ProgressionScreen.class, MC.gui.screen());
        press(blocodex);
        // While a screen is open the key neither reopens nor closes it.
        assertSame(hub, MC.gui.screen(), "an open screen keeps the key");
        MC.gui.setScreen(null);
        MC.player = null;
        // Without a player the key opens nothing.
        press(blocodex);
        assertNull(MC.gui.screen(), "no player, no hub");
    }

    @Test
    void zoomKeyScrollsTheFieldOfViewOnlyOnceLearned() {
        var player = join(ProgressRecord.INITIAL);
        KeyMapping zoom = key("sanctuary.zoom.key");
        assertEquals(6, zoom.getDefaultKey().getValue());
        zoom.setDown(true);
        // A state for another entity id does not enable the zoom for this player.
        receive(ZoomService.State.TYPE, new ZoomService.State(player.getId() + 1, true));
        assertFalse(ZoomClient.scroll(1), "a state for another entity does not count");
        receive(ZoomService.State.TYPE, new ZoomService.State(player.getId(), true));
        assertTrue(ZoomClient.scroll(1));
        // One wheel step divides the field of view of 30 by 1.12, giving about 26.79.
        assertEquals(30 / 1.12, ZoomClient.fov(), 1e-4);
        // Forty more steps would go well below 5, so the value is clamped at 5.
        for (int i = 0; i < 40; i++) ZoomClient.scroll(1);
        assertEquals(5.0, ZoomClient.fov(), 1e-6, "clamped at 5");
        zoom.setDown(false);
        assertFalse(ZoomClient.scroll(-1), "released key leaves the wheel alone");
    }

    @Test
    void lieDownKeyAsksForAPostureAndRestingNeedsItsAptitude() {
        var player = join(ProgressRecord.INITIAL);
        KeyMapping lie = key("sanctuary.progression.lying_key");
        assertTrue(lie.isDefault(), "the posture key compares its own binding with its layout default");
        press(lie);
        // Standing on the ground asks for posture 1; off the ground and out of water it asks for
        // 3.
        assertEquals(1, sent(LyingService.Request.class).posture());
        player.setOnGround(false);
        press(lie);
        assertEquals(3, sent(LyingService.Request.class).posture(), "off the ground and out of water");
        // Sneaking asks for resting, which is refused locally: nothing is sent and the overlay
        // names the lock until resting is bought, after which posture 2 is requested.
        MC.options.keyShift.setDown(true);
        int before = ClientPlayNetworking.SENT.size();
        press(lie);
        assertEquals(before, ClientPlayNetworking.SENT.size(), "resting is not learned");
        assertTrue(overlay().endsWith("resting_locked"));
        join(ProgressRecord.INITIAL.buy("resting", 1));
        MC.options.keyShift.setDown(true);
        press(lie);
        assertEquals(2, sent(LyingService.Request.class).posture());
    }

    @Test
    void companionKeyActivatesOnlyWithProgression() {
        join(ProgressRecord.INITIAL);
        KeyMapping companion = key("sanctuary.companion.key");
        assertEquals(10, companion.getDefaultKey().getValue());
        press(companion);
        // The companion channel: it hands a bonded familiar on to its technique and serves every other companion's power.
        var request = sent(fr.ixrerix.sanctuary.companion.CompanionPayloads.Request.class);
        // The request carries the action "activate" and -1 as the selection.
        assertEquals(List.of("activate", -1), List.of(request.action(), request.selection()));
        leave();
        // After leave there is no player and the sent list is empty, so a press yields no request.
        press(companion);
        assertNull(sent(fr.ixrerix.sanctuary.companion.CompanionPayloads.Request.class), "no player, no action");
    }

    @Test
    void familiarOrdersKeyTapSendsQuickOrderAndHoldOpensTheMenu() {
        join(ProgressRecord.INITIAL);
        KeyMapping orders = key("sanctuary.familiar.orders_key");
        // A click held for a single tick counts as a tap and sends "quick"; holding for eight
        // ticks sends "refresh" and opens the orders screen.
        orders.click();
        orders.setDown(true);
        tick();
        orders.setDown(false);
        tick();
        assertEquals("quick", sent(FamiliarNetwork.Request.class).action());
        orders.click();
        orders.setDown(true);
        for (int i = 0; i < 8; i++) tick();
        assertEquals("refresh", sent(FamiliarNetwork.Request.class).action());
        assertInstanceOf(FamiliarOrdersScreen.class, MC.gui.screen());
    }

    @Test
    void veinMiningKeyCancelsTheVanillaAttackOnceMiningIsLearned() {
        var player = join(ProgressRecord.INITIAL);
        // A game mode is set so the pre-attack callback has one to work with.
        MC.gameMode = new MultiPlayerGameMode();
        key("sanctuary.mining.key").setDown(true);
        // The callback returns true to cancel the vanilla attack, which happens only with the key
        // held and a mining rank above 0.
        assertFalse(ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(MC, player, 1), "rank 0");
        progress(ProgressRecord.INITIAL.buy("mining", 1));
        assertTrue(ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(MC, player, 1));
        key("sanctuary.mining.key").setDown(false);
        assertFalse(ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(MC, player, 1), "key released");
    }

    @Test
    void hotbarKeyRotatesTheBanksOnceTheInventoryHasTwoRows() {
        join(ProgressRecord.INITIAL);
        KeyMapping rotate = key("screen.sanctuary.inventory.rotate_key");
        assertEquals(43, rotate.getDefaultKey().getValue());
        press(rotate);
        // With one inventory row nothing is sent; after the "inventory" purchase a sneaking press
        // sends direction -1 with revision 1.
        assertNull(sent(HotbarPayloads.Rotate.class), "one row: nothing to rotate");
        join(ProgressRecord.INITIAL.buy("inventory", 1));
        MC.options.keyShift.setDown(true);
        press(rotate);
        HotbarPayloads.Rotate request = sent(HotbarPayloads.Rotate.class);
        assertEquals(-1, request.direction(), "sneak rotates backwards");
        assertEquals(1, request.revision());
        press(rotate);
        // While that request is unanswered a further press sends nothing new.
        assertSame(request, sent(HotbarPayloads.Rotate.class), "one request in flight at a time");
    }

    @Test
    void plansKeyTapPlacesAndHoldOpensThePlans() {
        join(ProgressRecord.INITIAL);
        KeyMapping plans = key("sanctuary.plans.key");
        assertEquals(14, plans.getDefaultKey().getValue());
        press(plans);
        // With no plan selected a tap reports that the workshop is required; with a one-block plan
        // selected it reports that a block must be aimed at, since the test aims at nothing.
        assertEquals("sanctuary.plans.workshop_required", overlay(), "no plan yet");
        PlanClient.select(BuildPlan.normalized("hut", Map.of(BlockPos.ZERO, Blocks.COBBLESTONE.defaultBlockState())), Map.of());
        press(plans);
        assertEquals("sanctuary.plans.aim_block", overlay(), "a tap places where the player aims");
        plans.setDown(true);
        // Holding the key for ten ticks opens the plans screen.
        for (int i = 0; i < 10; i++) tick();
        assertInstanceOf(PlansScreen.class, MC.gui.screen());
    }

    /** A chest screen with the accessor the mixin gives every container screen. */
    private static final class AccessedChest extends net.minecraft.client.gui.screens.inventory.ContainerScreen
            implements fr.ixrerix.sanctuary.mixin.client.AbstractContainerScreenAccessor {
        /**
         * The position accessors read and write the screen's own leftPos and topPos, so the sort
         * code can find slots on screen.
         */
        AccessedChest(net.minecraft.world.inventory.ChestMenu menu) { super(menu, MC.player.getInventory(), net.minecraft.network.chat.Component.literal("chest")); }
        public net.minecraft.world.inventory.Slot sanctuary$getHoveredSlot() { return null; }
        public int sanctuary$getLeftPos() { return leftPos; }
        public void sanctuary$setLeftPos(int x) { leftPos = x; }
        public int sanctuary$getTopPos() { return topPos; }
        public void sanctuary$setTopPos(int y) { topPos = y; }
        public void sanctuary$setImageWidth(int w) { }
        public void sanctuary$setImageHeight(int h) { }
    }

    @Test
    void inventorySortClickSortsThePlayersOwnSlotsOnceSortingIsLearned() {
        join(ProgressRecord.INITIAL);
        KeyMapping sort = key("screen.sanctuary.inventory.sort_key");
        assertEquals(InputConstants.Type.MOUSE, sort.getDefaultKey().getType());
        // A chest menu with container id 5 and 27 slots in 3 rows; the id 5 comes back as
        // request.menu().
        var menu = new net.minecraft.world.inventory.ChestMenu(null, 5, MC.player.getInventory(),
                new net.minecraft.world.SimpleContainer(27), 3);
        var chest = new AccessedChest(menu);
        MC.gui.setScreen(chest);
        // AFTER_INIT is fired by hand so the mod's screen listeners attach before the mouse-click
        // listener is fetched.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(MC, chest, chest.width, chest.height);
        var click = net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents.allowMouseClick(chest).invoker();
        var chestSlot = menu.getSlot(0);
        var hotbarSlot = menu.slots.stream().filter(s -> s.container == MC.player.getInventory() && s.getContainerSlot() == 0).findFirst().orElseThrow();
        // A middle-button click placed 4 pixels inside the slot's top-left corner, relative to the
        // screen's left and top positions.
        java.util.function.Function<net.minecraft.world.inventory.Slot, net.minecraft.client.input.MouseButtonEvent> middle = slot ->
                new net.minecraft.client.input.MouseButtonEvent(chest.sanctuary$getLeftPos() + slot.x + 4, chest.sanctuary$getTopPos() + slot.y + 4,
                        new net.minecraft.client.input.MouseButtonInfo(2, 0));
        // A click on a chest slot is let through (true), while a click on a player slot is taken
        // (false) even before sorting is learned, showing the lock overlay and sending nothing.
        assertTrue(click.allowMouseClick(chest, middle.apply(chestSlot)), "the chest's own slots are not sorted");
        assertFalse(click.allowMouseClick(chest, middle.apply(hotbarSlot)), "the click is taken");
        assertEquals("screen.sanctuary.inventory.sort_locked", overlay());
        assertNull(sent(fr.ixrerix.sanctuary.inventory.InventorySortPayloads.Sort.class));
        progress(ProgressRecord.INITIAL.buy("sorting", 1));
        assertFalse(click.allowMouseClick(chest, middle.apply(hotbarSlot)));
        var request = sent(fr.ixrerix.sanctuary.inventory.InventorySortPayloads.Sort.class);
        // Once sorting is bought the click sends menu 5, revision 1 and zone 1.
        assertEquals(List.of(5, 1, 1), List.of(request.menu(), request.revision(), request.zone()));
        // A second click before the server answers sends nothing more, so the list holds one
        // payload.
        click.allowMouseClick(chest, middle.apply(hotbarSlot));
        assertEquals(1, ClientPlayNetworking.SENT.size(), "one request until the server answers");
    }
}
