/*
 * Client side of a purchasable zoom: a key mapping, a state payload from the server and a field of
 * view, all held in static fields. learned() checks the stored state against the local player,
 * active() adds the runtime conditions, and scroll() changes the zoom only while active() holds.
 * Both connection events reset the state and the field of view, so nothing carries over between
 * connections. register must run before aptitude, because aptitude reads the key's bound name.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;
import fr.ixrerix.sanctuary.progression.ZoomService;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ZoomClient {
    private static KeyMapping key;
    /**
     * Latest payload from the server; null before one arrives and after a disconnect or a new
     * configuration phase.
     */
    private static ZoomService.State state;
    /**
     * Zoom field of view in degrees; scroll keeps it between 5 and 110, and the connection events
     * reset it to 30.
     */
    private static double fov = 30.0;

    public static Component label(String name, Object... arguments) {
        return Component.translatable("sanctuary.zoom." + name, arguments);
    }

    public static void register(KeyMapping.Category category) {
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "sanctuary.zoom.key",
                InputConstants.Type.KEYBOARD,
                6,
                category
        ));
        // The state is replaced inside the client's execute, and after each update an open
        // ProgressionScreen gets accept called with an empty string.
        ClientPlayNetworking.registerGlobalReceiver(ZoomService.State.TYPE, (payload, context) -> context.client().execute(() -> {
            state = payload;
            if (context.client().gui.screen() instanceof ProgressionScreen screen) screen.accept("");
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            state = null;
            fov = 30.0;
        });
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> {
            state = null;
            fov = 30.0;
        });
    }

    public static boolean learned() {
        LocalPlayer player = Minecraft.getInstance().player;
        // The state counts only when its entity id matches the local player's id and
        // ProgressionClient reports active; a null player or a null state gives false.
        return player != null
                && state != null
                && state.entity() == player.getId()
                && state.learned()
                && ProgressionClient.active();
    }

    public static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        return learned()
                && minecraft.player.isAlive()
                && minecraft.gui.screen() == null
                && minecraft.isWindowActive()
                && key != null
                && key.isDown()
                && !PanoramaCapture.rendering();
    }

    public static float fov() {
        return (float) fov;
    }

    public static boolean scroll(double delta) {
        if (!active()) return false;

        // Each scroll step multiplies fov by 1.12 to the power of minus delta. From 30, a delta of
        // 1 gives about 26.8 and a delta of -1 gives 33.6, and the overlay shows 27 or 34.
        fov = Math.clamp(fov * Math.pow(1.12, -delta), 5.0, 110.0);
        Minecraft.getInstance().gui.hud.setOverlayMessage(label("value", Math.round(fov)), false);
        return true;
    }

    public static void aptitude(LinearLayout contents, int width, Font font) {
        LinearLayout options = contents.addChild(LinearLayout.vertical().spacing(4));
        AptitudeHeading.add(options, width, font, "zoom", label("title"));
        options.addChild(new MultiLineTextWidget(label("description", key.getTranslatedKeyMessage()), font).setMaxWidth(width));
        // The 4 given to the label is the same level checked below. A click sends Buy only when
        // the server can receive that payload type.
        var button = options.addChild(Button.builder(label(learned() ? "learned" : "buy", 4), button0 -> {
            if (ClientPlayNetworking.canSend(ZoomService.Buy.TYPE)) ClientPlayNetworking.send(new ZoomService.Buy());
        }).width(width).build());
        LocalPlayer player = Minecraft.getInstance().player;
        // The button stays disabled once zoom is learned, before any state has arrived, or while
        // the player is below level 4.
        button.active = ProgressionClient.active()
                && state != null
                && !learned()
                && player != null
                && player.experienceLevel >= 4;
    }
}
