/*
 * Client side of the arrival intro. In the configuration phase the server sends an Intro payload;
 * the client shows IntroScreen and replies IntroFinished when it closes, or replies at once in
 * quick-test mode. In the play phase an IntroPreview payload sets a flag, and the next client tick
 * end opens the same screen without replying. The quick-test and arrival-music flags and the spawn
 * flash are reset when a configuration connection starts and on both kinds of disconnect. register
 * wires all of this to Fabric events and receivers.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.progression.ProgressionPayloads;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class IntroClient {
    /**
     * Set on the client thread by the preview receiver and consumed by the tick handler, so the
     * screen opens at the end of the next client tick.
     */
    private static boolean previewRequested;
    private static boolean arrivalMusic;
    private static boolean quickTestIntro;

    /**
     * Read and cleared by consumeArrivalMusic.
     */
    static void keepArrivalMusic() { arrivalMusic = true; }

    /** Returns the arrival music flag and clears it (one-shot). */
    public static boolean consumeArrivalMusic() {
        final var keep = arrivalMusic;
        arrivalMusic = false;
        return keep;
    }

    /** When set, an incoming intro is acknowledged at once without showing the intro screen. */
    public static void setQuickTestIntro(final boolean quick) { quickTestIntro = quick; }

    private IntroClient() { }

    public static void register() {
        // Resetting here and on both disconnects keeps flags from one session from carrying into
        // the next.
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> {
            quickTestIntro = false;
            arrivalMusic = false;
            IntroSpawnFlash.clear();
        });
        ClientConfigurationConnectionEvents.DISCONNECT.register((handler, client) -> {
            quickTestIntro = false;
            arrivalMusic = false;
            IntroSpawnFlash.clear();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            quickTestIntro = false;
            arrivalMusic = false;
            IntroSpawnFlash.clear();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!previewRequested) return;
            previewRequested = false;
            if (client.player != null) {
                client.gui.setScreen(new IntroScreen(client.player.getUUID(), skipped -> {
                    // The spawn flash starts only when the intro was played through rather than
                    // skipped.
                    if (!skipped) IntroSpawnFlash.begin();
                    client.gui.setScreen(null);
                }));
            }
        });

        ClientConfigurationNetworking.registerGlobalReceiver(ProgressionPayloads.Intro.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                if (quickTestIntro) {
                    ClientConfigurationNetworking.send(new ProgressionPayloads.IntroFinished());
                    return;
                }
                // While an intro screen is open, a repeated Intro payload is ignored, so that
                // screen sends only one IntroFinished.
                if (context.client().gui.screen() instanceof IntroScreen) return;
                context.client().gui.setScreen(new IntroScreen(payload.uuid(), skipped -> {
                    if (!skipped) IntroSpawnFlash.begin();
                    ClientConfigurationNetworking.send(new ProgressionPayloads.IntroFinished());
                }, context.client().gui.screen() instanceof HelloWorldScreen));
            });
        });
        // The flag is set inside execute so it is written on the client thread, where the tick
        // handler reads it.
        ClientPlayNetworking.registerGlobalReceiver(ProgressionPayloads.IntroPreview.TYPE, (payload, context) -> context.client().execute(() -> previewRequested = true));
    }
}
