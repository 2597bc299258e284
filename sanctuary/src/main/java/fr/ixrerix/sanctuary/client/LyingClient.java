/*
 * Binds a posture key and turns each press into a LyingService request for a posture from 0 to 3,
 * sent with the progression revision. The key's default follows the keyboard layout: the
 * constructor notes whether options.txt already stores a binding, and once the client has started,
 * resolveLayout moves an unsaved default binding to the key producing 'w'. Posture 2 needs
 * creative mode or unlocked resting, while the other postures are requested without that check.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.progression.LyingService;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLKeyboard;

public final class LyingClient {
    private static KeyMapping key;

    private LyingClient() {}

    public static void register(KeyMapping.Category category) {
        var postureKey = new PostureKey(category);
        key = KeyMappingHelper.registerKeyMapping(postureKey);
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> postureKey.resolveLayout());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Clicks are drained every tick even when the conditions fail, so presses made in a
            // screen or while inactive are dropped rather than replayed later.
            while (key.consumeClick()) if (client.player != null && client.gui.screen() == null
                    && ProgressionClient.active() && ClientPlayNetworking.canSend(LyingService.Request.TYPE)) {
                ProgressionClient.consumePostureShortcut();
                int current = LyingService.posture(client.player);
                // While in posture 3 the key does nothing.
                if (current == 3) continue;
                // With sneak held the key toggles posture 2, otherwise posture 1; both fall back to 0.
                int desired = client.options.keyShift.isDown()
                        ? (current == 2 ? 0 : 2)
                        : (current != 0 ? 0 : 1);
                // Asking for posture 1 while airborne outside water asks for posture 3 instead.
                if (desired == 1 && !client.player.onGround() && !client.player.isInWater()) desired = 3;
                boolean learned = desired == 0 || client.player.isCreative()
                        || desired == 1 || desired == 3
                        || ProgressionClient.progress.resting();
                // Posture 2 is the only one held back here; it is sent when the player is creative
                // or resting is unlocked, otherwise an overlay reports it as locked.
                if (learned) ClientPlayNetworking.send(new LyingService.Request(desired, ProgressionClient.progress.revision()));
                else client.player.sendOverlayMessage(ProgressionService.label("resting_locked"));
            }
        });
    }

    public static Component controls(boolean resting) {
        // key is null until register has run.
        return ProgressionService.label(resting ? "resting_controls" : "lying_controls", key.getTranslatedKeyMessage());
    }

    private static final class PostureKey extends KeyMapping {
        /**
         * Starts as the constructor's code and is replaced by the layout key once resolveLayout
         * finds one.
         */
        private InputConstants.Key layoutDefault = super.getDefaultKey();
        private final boolean savedBinding;

        PostureKey(KeyMapping.Category category) {
            super("sanctuary.progression.lying_key", InputConstants.Type.KEYBOARD, 26, category);
            Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            boolean saved = false;
            // A stored line for this key counts as a user binding; a read error is treated the
            // same way, so an unreadable file never leads to a rebind.
            if (Files.exists(options)) try (var lines = Files.lines(options)) {
                saved = lines.anyMatch(line -> line.startsWith("key_" + getName() + ":"));
            } catch (IOException ignored) { saved = true; }
            savedBinding = saved;
        }

        void resolveLayout() {
            // Computed before layoutDefault changes, so isDefault still compares against the
            // constructor's code.
            boolean useDefault = !savedBinding && isDefault();
            // Scancode of the key that produces 'w' on the current layout.
            int scan = SDLKeyboard.SDL_GetScancodeFromKey(119, (ShortBuffer) null);
            // A scancode of 0 or below keeps the constructor's code as the default.
            if (scan > 0) layoutDefault = InputConstants.Type.KEYBOARD.getOrCreate(scan);
            if (useDefault) setKey(layoutDefault);
            // Rebuilds the key lookup so a changed binding takes effect.
            resetMapping();
        }

        @Override
        public InputConstants.Key getDefaultKey() { return layoutDefault; }

        @Override
        public boolean isDefault() { return key.equals(layoutDefault); }
    }
}
