/*
 * Lets the player sort their own inventory from any container screen except the creative one,
 * using a bound mouse button or key over a slot. Per-screen input hooks call sort, which finds the
 * slot under the cursor and sends a numbered Sort request. The Ack receiver and a tick timeout
 * both clear the shared pending number, so at most one request waits at a time. Connection events
 * reset that state, and joining a server that accepts progression actions but not sort requests
 * disconnects the client.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.inventory.InventorySortPayloads;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;
import fr.ixrerix.sanctuary.mixin.client.AbstractContainerScreenAccessor;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class InventorySortClient {
    private static KeyMapping key;
    /**
     * sequence counts requests sent on this connection; pending holds the number awaiting an Ack,
     * with 0 meaning none; ticks counts client ticks since the last send; held swallows key
     * auto-repeat until release.
     */
    private static int sequence, pending, ticks;
    private static boolean held;

    private InventorySortClient() {}

    public static void register(KeyMapping.Category category) {
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "screen.sanctuary.inventory.sort_key", InputConstants.Type.MOUSE, 2, category));

        ClientConfigurationNetworking.registerGlobalReceiver(InventorySortPayloads.Capability.TYPE, (payload, context) -> {});
        // A new connection restarts numbering at 1 and drops any request still waiting on the old
        // server.
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> { sequence = pending = 0; held = false; });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ClientPlayNetworking.canSend(ProgressionPayloads.Action.TYPE)
                    && !ClientPlayNetworking.canSend(InventorySortPayloads.Sort.TYPE))
                handler.getConnection().disconnect(ProgressionService.label("sorting_version_required"));
        });
        ClientPlayNetworking.registerGlobalReceiver(InventorySortPayloads.Ack.TYPE, (ack, context) -> context.client().execute(() -> {
            // Acks for an older number, or arriving after the timeout has already cleared pending,
            // are ignored.
            if (ack.sequence() != pending) return;
            pending = 0;
            if (!ack.accepted()) message("sort_refused");
        }));
        // A sort request left unanswered for 100 ticks counts as refused.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // ticks only advances while a request waits and is zeroed each time one is sent.
            if (pending == 0 || ++ticks < 100) return;
            pending = 0;
            message("sort_refused");
            ProgressionClient.action("refresh");
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof AbstractContainerScreen<?> container) || screen instanceof CreativeModeInventoryScreen) return;
            held = false;
            // Returning false cancels the click, so the sort button is swallowed only when it
            // lands on a sortable slot and reaches the screen as usual elsewhere.
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> !key.matchesMouse(event) || !sort(container, event.x(), event.y()));
            ScreenKeyboardEvents.afterKeyRelease(screen).register((s, event) -> {
                if (key.matches(event)) held = false;
            });
            ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) -> {
                // Escape and typing into a focused text field keep their normal meaning even when
                // the sort key is bound to them.
                if (!ProgressionClient.active() || !key.matches(event) || event.isEscape() || editing(s.getFocused())) return true;
                // Holding the key sends one request, because later presses are swallowed until the
                // release handler clears held.
                if (held) return false; held = true;
                // A key event carries no position, so the current mouse position in GUI-scaled
                // coordinates picks the slot.
                return !sort(container, client.mouseHandler.getScaledXPos(client.getWindow()), client.mouseHandler.getScaledYPos(client.getWindow()));
            });
        });
    }

    /**
     * Returns true when the input hit a sortable slot and must be consumed, whether or not a
     * request went out; false lets the input pass to the screen.
     */
    private static boolean sort(AbstractContainerScreen<?> screen, double x, double y) {
        Minecraft client = Minecraft.getInstance();
        // Input reaching a screen that is no longer the one shown is ignored.
        if (!ProgressionClient.active() || client.player == null || client.gui.screen() != screen) return false;
        var canvas = (AbstractContainerScreenAccessor) screen;
        double localX = x - canvas.sanctuary$getLeftPos(), localY = y - canvas.sanctuary$getTopPos();
        for (Slot slot : screen.getMenu().slots) {
            int index = slot.getContainerSlot();
            // Indices 0 to 35 of the player inventory are the hotbar and main storage, so armour
            // and offhand slots never trigger a sort.
            boolean nativeStorage = slot.container == client.player.getInventory() && index >= 0 && index < 36;
            boolean extra = slot.container instanceof SanctuaryOverflowContainer overflow && overflow.owner() == client.player;
            // Slots with negative coordinates are skipped; the hit box adds one pixel on each
            // side, so a slot of size 16 at x 8 covers local x from 7 up to but not including 25.
            if (!nativeStorage && !extra || slot.x < 0 || slot.y < 0 || localX < slot.x - 1
                    || localX >= slot.x + InventoryHotbarVisual.size(screen, slot) + 1 || localY < slot.y - 1
                    || localY >= slot.y + InventoryHotbarVisual.size(screen, slot) + 1) continue;
            if (!ProgressionClient.progress.sorting()) { message("sort_locked"); return true; }
            // Locked slots, a carried stack or an active drag consume the input without sorting.
            if (SanctuaryInventoryClient.lockedSlot(slot) || !screen.getMenu().getCarried().isEmpty() || screen.isDragging()) return true;
            // A press while a request waits sends nothing; stopping at Integer.MAX_VALUE keeps
            // ++sequence from wrapping to a negative number.
            if (pending == 0 && sequence != Integer.MAX_VALUE && ClientPlayNetworking.canSend(InventorySortPayloads.Sort.TYPE)) {
                pending = ++sequence; ticks = 0;
                AbstractContainerMenu menu = screen.getMenu();
                // Besides menu id, state id and progression revision, the last field is 1 when the
                // slot under the cursor is a hotbar slot of the player inventory and 0 otherwise.
                ClientPlayNetworking.send(new InventorySortPayloads.Sort(pending, menu.containerId, menu.getStateId(),
                        ProgressionClient.progress.revision(), nativeStorage && index < 9 ? 1 : 0));
            }
            return true;
        }
        return false;
    }

    private static void message(String key) {
        Minecraft client = Minecraft.getInstance();
        // Does nothing while there is no player.
        if (client.player != null) client.player.sendOverlayMessage(Component.translatable("screen.sanctuary.inventory." + key));
    }

    private static boolean editing(GuiEventListener widget) {
        // Follows the focus chain through nested containers, so an EditBox focused deep inside a
        // widget still counts.
        return widget instanceof EditBox || widget instanceof ContainerEventHandler parent && editing(parent.getFocused());
    }

    public static Component controls() {
        // Before register has run, the hint falls back to the middle mouse label.
        return Component.translatable("screen.sanctuary.inventory.sort_hint",
                key == null ? Component.translatable("key.mouse.middle") : key.getTranslatedKeyMessage());
    }
}
