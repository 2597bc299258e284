/*
 * Keeps the client's copy of arena state: the last view packet and its data parsed as JSON.
 * Incoming views replace both on the client thread and notify an open arena screen; disconnecting
 * clears them. open() clears the state, shows the screen and asks the server for data; action()
 * fills in the current match id and revision from the stored data.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.ixrerix.sanctuary.arena.ArenaNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ArenaClient {
    public static ArenaNetwork.View view;
    public static JsonObject data = new JsonObject();

    private ArenaClient() {}

    public static void register() {
        // Runs on the client thread, because the screen and the shared fields are touched there.
        ClientPlayNetworking.registerGlobalReceiver(ArenaNetwork.View.TYPE, (packet, c) -> c.client().execute(() -> {
            view = packet;
            // Throws if the data string is not a JSON object.
            data = JsonParser.parseString(packet.data()).getAsJsonObject();
            Screen screen = c.client().gui.screen();
            if (screen instanceof ArenaScreen s) s.accept();
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> { view = null; data = new JsonObject(); });
    }

    public static void open(Screen from) {
        view = null;
        data = new JsonObject();
        Minecraft.getInstance().gui.setScreen(new ArenaScreen(from));
        // Slot -1 and empty strings serve as the blank arguments of the initial request.
        send("open", "", "", 0, -1, 0, 0, "");
    }

    public static void send(String action, String id, String target, int revision, int slot, int value, int page, String options) {
        // If the server cannot receive the request type, the request is dropped silently.
        if (ClientPlayNetworking.canSend(ArenaNetwork.Request.TYPE))
            ClientPlayNetworking.send(new ArenaNetwork.Request(action, id, target, revision, slot, value, page, options));
    }

    public static void action(String action, String target, int value, int page) {
        // Without a "match" entry, an empty id and revision 0 are sent; with one, both its "id"
        // and "revision" fields are expected to be present.
        JsonObject m = data.has("match") ? data.getAsJsonObject("match") : null;
        send(action, m == null ? "" : m.get("id").getAsString(), target,
                m == null ? 0 : m.get("revision").getAsInt(), -1, value, page, "");
    }
}
