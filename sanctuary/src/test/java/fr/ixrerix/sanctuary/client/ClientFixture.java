/*
 * Drives the client side for tests: start boots the mod, join builds a fresh player and level and
 * pushes a progression snapshot, and receive and configure call the registered payload handlers
 * directly as if the server had sent a payload. What the client sends is read back from
 * ClientPlayNetworking.SENT through sent(). join always calls leave first, so each connection
 * begins with no screen, no overlay and an empty sent list, and tests also call leave during
 * cleanup.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionConfig;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Starts the mod as the host does and plays the server's side of a connection. */
final class ClientFixture {
    /**
     * The shared client instance that every helper reads and mutates.
     */
    static final Minecraft MC = Minecraft.getInstance();

    private ClientFixture() {}

    static void start() {
        Launcher.start();
    }

    /** A fresh connection: no screen, a player standing in a new level, the server's progression snapshot. */
    static LocalPlayer join(ProgressRecord progress) {
        // Leaving first clears the screen, the overlay, the sent list and the state that
        // disconnect listeners reset, all left over from any earlier connection.
        leave();
        LocalPlayer player = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Tester"), new ClientPacketListener());
        player.setOnGround(true);
        fr.ixrerix.sanctuary.progression.SanctuaryWorld.extendInventoryMenu(player);
        MC.player = player;
        MC.level = (ClientLevel) player.level();
        // The snapshot goes through the registered receiver, so client-side progression is updated
        // the same way as in play.
        progress(progress);
        // Cleared after the snapshot so that anything sent while joining does not show up in
        // sent().
        ClientPlayNetworking.SENT.clear();
        return player;
    }

    /** The server's progression snapshot on the current connection. */
    static void progress(ProgressRecord progress) {
        receive(ProgressionPayloads.Snapshot.TYPE, new ProgressionPayloads.Snapshot("null", progress.json(),
                new com.google.gson.Gson().toJson(ProgressionConfig.DEFAULT), "", false));
    }

    static void leave() {
        MC.gui.setScreen(null);
        // The disconnect event fires while the player and level are still set, and they are
        // dropped only afterwards.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, MC);
        MC.player = null;
        MC.level = null;
        MC.gameMode = null;
        // Clearing the overlay makes overlay() return null until something writes a new message.
        MC.gui.hud.setOverlayMessage(null, false);
        ClientPlayNetworking.SENT.clear();
    }

    static void tick() {
        // One simulated client tick: the start listeners, then the end listeners.
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(MC);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
    }

    static KeyMapping key(String name) {
        // Finds a registered key mapping by its name and throws if none matches.
        return KeyMappingHelper.REGISTERED.stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
    }

    static String overlay() {
        var message = MC.gui.hud.overlayMessage();
        // Returns null when no overlay message is set, else the message text.
        return message == null ? null : message.getString();
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, T payload) {
        // The unchecked cast relies on the receivers map pairing each type with a handler for that
        // same payload type.
        var handler = (ClientPlayNetworking.PlayPayloadHandler<T>) ClientPlayNetworking.receivers().get(type);
        // The context hands the handler the current MC.player, which is null after leave, and a
        // response sender that drops every packet.
        handler.receive(payload, new ClientPlayNetworking.Context() {
            public Minecraft client() { return MC; }
            public LocalPlayer player() { return MC.player; }
            public PacketSender responseSender() { return p -> {}; }
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void configure(CustomPacketPayload.Type<T> type, T payload) {
        // Same as receive, for the configuration phase, whose context has no player.
        var handler = (ClientConfigurationNetworking.ConfigurationPayloadHandler<T>) ClientConfigurationNetworking.receivers().get(type);
        handler.receive(payload, new ClientConfigurationNetworking.Context() {
            public Minecraft client() { return MC; }
            public PacketSender responseSender() { return p -> {}; }
        });
    }

    static List<AbstractWidget> widgets(Screen screen) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** The screen's button whose text is the translation key (or text) ending with the given suffix. */
    static Button button(Screen screen, String suffix) {
        // Matches on the end of the text, since an untranslated button shows its translation key;
        // throws AssertionError when no button matches.
        return widgets(screen).stream().filter(w -> w instanceof Button && w.getMessage().getString().endsWith(suffix))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + suffix));
    }

    /**
     * Presses the button with a fixed KeyEvent, as a keyboard activation would.
     */
    static void click(net.minecraft.client.gui.components.AbstractButton button) { button.onPress(new net.minecraft.client.input.KeyEvent(257, 0, 0)); }

    /** The last payload of the type the client sent, or null. */
    static <T> T sent(Class<T> type) {
        T last = null;
        // Scans the whole list and keeps the last match, so a later send of the same type hides
        // the earlier ones.
        for (Object payload : ClientPlayNetworking.SENT) if (type.isInstance(payload)) last = type.cast(payload);
        return last;
    }
}
