/*
 * Keeps the client copy of constellation edges sent by the server and turns attack and use presses
 * into link and undo requests. Snapshot packets merge edges by id and bump geometryRevision, which
 * the renderer compares to decide when to rebuild its mesh. Reply packets may move the anchor and
 * show a message. Local editing state is root, the mother star of the current chain, and anchor,
 * the star the next link starts from. Both are cleared when holding stops, and everything is reset
 * on disconnect or when a new configuration phase begins.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.stars.ConstellationLedger;
import fr.ixrerix.sanctuary.stars.ConstellationPayloads;
import fr.ixrerix.sanctuary.stars.ConstellationService;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Holds the client-side constellation edges and the line editing state. */
public final class ConstellationClient {
    /**
     * Keyed by edge id, so a later snapshot replaces an edge with the same id; insertion order is
     * kept.
     */
    private static final LinkedHashMap<UUID, ConstellationLedger.Edge> EDGES = new LinkedHashMap<>();
    /**
     * Last server revision, echoed back in every request.
     */
    private static int revision;
    /**
     * Local change counter, raised on every edge or root change and never lowered; the renderer
     * rebuilds when it differs from its last build.
     */
    private static long geometryRevision;
    private static ConstellationLedger.Ref root, anchor;
    private static boolean undoHeld, wasHolding;

    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.constellation." + key, args);
    }

    public static Collection<ConstellationLedger.Edge> edges() {
        return Collections.unmodifiableCollection(EDGES.values());
    }

    public static int revision() {
        return revision;
    }

    public static long geometryRevision() {
        return geometryRevision;
    }

    public static ConstellationLedger.Ref root() {
        return root;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ConstellationPayloads.Snapshot.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The clear happens before the limit check, so a refused reset snapshot still
                    // leaves the map empty.
                    if (payload.reset()) {
                        EDGES.clear();
                    }
                    // Caps client memory; a snapshot that would pass the cap is refused before
                    // any of its edges is merged, and revision is not updated.
                    if (EDGES.size() + payload.edges().stream().map(ConstellationLedger.Edge::id).distinct()
                            .filter(id -> !EDGES.containsKey(id)).count() > ConstellationLedger.MAX_EDGES) {
                        throw new IllegalArgumentException("Constellation memory limit");
                    }
                    for (var edge : payload.edges()) {
                        EDGES.put(edge.id(), edge);
                    }
                    revision = payload.revision();
                    geometryRevision++;
                }));
        ClientPlayNetworking.registerGlobalReceiver(ConstellationPayloads.Reply.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The anchor moves only when the reply is for the current root; the message is
                    // shown either way.
                    if (Objects.equals(root, payload.root())) anchor = payload.anchor();
                    message(payload.message());
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
        ClientConfigurationConnectionEvents.INIT.register((h, c) -> reset());
        // While editing, attack links the aimed star (sneak: starts a new mother star) and sneak +
        // use undoes the last link; both are taken before vanilla handles the keys.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Drains every queued attack press this tick, each becoming one add.
            if (editing()) while (client.options.keyAttack.consumeClick()) add();
            // Once undo accepts the press, use clicks are drained so vanilla does not also act on
            // them.
            if (client.options.keyUse.isDown() && undo()) while (client.options.keyUse.consumeClick()) { }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Releasing use re-arms undo, so holding the key sends a single undo request.
            if (!client.options.keyUse.isDown()) undoHeld = false;
            boolean held = available();
            if (held && !wasHolding) message("controls");
            // When holding stops, the chain is dropped and geometryRevision raised so the root
            // marker is removed.
            if (!held && wasHolding) { root = null; anchor = null; geometryRevision++; }
            wasHolding = held;
        });
    }

    private static void reset() {
        EDGES.clear();
        revision = 0;
        geometryRevision++;
        root = null;
        anchor = null;
        undoHeld = false;
        wasHolding = false;
        // Also frees the renderer's GPU buffer and resets targeting, so nothing from the old
        // connection is drawn.
        StarTargeting.reset();
        ConstellationRenderer.release();
    }

    public static boolean editing() {
        // Scoping pauses editing though the star stays available.
        return available() && !Minecraft.getInstance().player.isScoping();
    }

    private static boolean available() {
        Minecraft m = Minecraft.getInstance();
        return ProgressionClient.active() && m.player != null && m.player.isAlive() && !m.player.isSpectator()
                && m.gui.screen() == null && m.options.getCameraType().isFirstPerson()
                && ConstellationService.holding(m.player)
                && ClientPlayNetworking.canSend(ConstellationPayloads.Request.TYPE);
    }

    public static ConstellationLedger.Ref pick() {
        return StarTargeting.pick(2.5);
    }

    public static boolean add() {
        if (!editing()) return false;
        ConstellationLedger.Ref target = pick();
        Minecraft m = Minecraft.getInstance();
        if (target == null) {
            message("aim");
            return true;
        }
        // The first click, or any sneaking click, makes the target both root and anchor without
        // contacting the server.
        if (root == null || m.player.isShiftKeyDown()) {
            root = anchor = target;
            geometryRevision++;
            message("mother");
            return true;
        }
        // A link from the anchor to itself is refused locally.
        if (target.equals(anchor)) {
            message("aim");
            return true;
        }
        // The anchor is not advanced here; it changes only when a reply for this root arrives.
        ClientPlayNetworking.send(new ConstellationPayloads.Request(false, root, anchor, target, revision));
        return true;
    }

    public static boolean undo() {
        if (!editing() || root == null || !Minecraft.getInstance().player.isShiftKeyDown()) return false;
        if (!undoHeld) {
            undoHeld = true;
            // Undo reuses root in all three slots, with the flag set to true.
            ClientPlayNetworking.send(new ConstellationPayloads.Request(true, root, root, root, revision));
        }
        return true;
    }

    private static void message(String key) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Nothing is shown without a local player.
        if (p != null) Minecraft.getInstance().gui.hud.setOverlayMessage(label(key, 3), false);
    }
}
