/*
 * Keeps the tutorial state the server last sent and, while a particular tutorial step is still
 * open, tells the server each time the player is seen on the inventory screen, throttled by a tick
 * cooldown. The state receiver writes `completedMask` and `enabled`, and the tick handler reads
 * them together with the shared cooldown. Every new configuration phase and every disconnect
 * resets all three fields. On join, the client drops the connection when the server accepts
 * progression actions but not the inventory-opened payload.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.tutorial.TutorialPayloads;
import fr.ixrerix.sanctuary.tutorial.TutorialService;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

public final class TutorialClient {
    /**
     * -1 means no state has arrived yet. Accepted payloads only ever store 0 to 31, so only the
     * five low bits can be set.
     */
    public static int completedMask = -1;
    private static boolean enabled;
    private static int cooldown;

    private TutorialClient() {
    }

    public static void register() {
        // The capability payload itself needs no handling; only the registration matters.
        ClientConfigurationNetworking.registerGlobalReceiver(TutorialPayloads.Capability.TYPE, (_, _) -> { });
        ClientConfigurationConnectionEvents.INIT.register((_, _) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((_, _) -> reset());
        ClientPlayConnectionEvents.JOIN.register((handler, _, _) -> {
            if (ClientPlayNetworking.canSend(ProgressionPayloads.Action.TYPE)
                    && !ClientPlayNetworking.canSend(TutorialPayloads.InventoryOpened.TYPE))
                handler.getConnection().disconnect(TutorialService.label("version_required"));
        });
        ClientPlayNetworking.registerGlobalReceiver(TutorialPayloads.State.TYPE,
                (payload, context) -> context.client().execute(() -> {
            // The range is checked before either field is written, so a rejected payload leaves
            // the previous mask and flag in place.
            if (payload.completedMask() < 0 || payload.completedMask() > 31)
                throw new IllegalStateException("Invalid tutorial state");
            completedMask = payload.completedMask();
            enabled = payload.enabled();
        }));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // While the cooldown runs, the tick only counts down and skips every other check.
            if (cooldown > 0) {
                cooldown--;
                return;
            }
            // Sending stops once bit 8 of the mask is set, and waits while the mask is still -1.
            // It also stops if progression is inactive, there is no player, the player is in
            // creative or spectator, the inventory screen is not open, or the server cannot take
            // the payload.
            if (!enabled || completedMask < 0 || (completedMask & 8) != 0
                    || !ProgressionClient.active() || client.player == null
                    || client.player.isCreative()
                    || client.player.isSpectator() || !(client.gui.screen() instanceof InventoryScreen)
                    || !ClientPlayNetworking.canSend(TutorialPayloads.InventoryOpened.TYPE)) return;
            // The 20 following ticks only count down, so with the inventory left open a send
            // happens on tick N and again on tick N+21.
            cooldown = 20;
            ClientPlayNetworking.send(new TutorialPayloads.InventoryOpened());
        });
    }

    /**
     * Returns to the "no state received" values, so no send can happen until a new state payload
     * arrives.
     */
    private static void reset() {
        completedMask = -1;
        enabled = false;
        cooldown = 0;
    }
}
