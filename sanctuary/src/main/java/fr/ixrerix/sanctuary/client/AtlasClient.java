/*
 * Client side of atlas networking: receivers for three payload types each hand the payload, on the
 * client thread, to the open SanctuaryAtlasScreen and drop it when another screen is showing.
 * nextToken hands out positive sequence numbers, and send forwards requests.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.atlas.AtlasDemeurePayload;
import fr.ixrerix.sanctuary.atlas.AtlasMarkerPayload;
import fr.ixrerix.sanctuary.atlas.AtlasPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

public final class AtlasClient {
    private static int sequence;

    private AtlasClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(AtlasMarkerPayload.TYPE, (payload, context) ->
            context.client().execute(() -> {
                // Runs inside execute, so the screen is read on the client thread.
                Screen current = context.client().gui.screen();
                if (current instanceof SanctuaryAtlasScreen screen) screen.accept(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(AtlasDemeurePayload.TYPE, (payload, context) ->
            context.client().execute(() -> {
                Screen current = context.client().gui.screen();
                if (current instanceof SanctuaryAtlasScreen screen) screen.accept(payload);
            }));
        ClientPlayNetworking.registerGlobalReceiver(AtlasPayloads.Response.TYPE,
            (payload, context) -> context.client().execute(() -> {
                Screen current = context.client().gui.screen();
                if (current instanceof SanctuaryAtlasScreen screen) screen.accept(payload);
            }));
    }

    public static int nextToken() {
        // Wraps back to 1 after the maximum, so zero is never handed out.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        return sequence;
    }

    public static void send(AtlasPayloads.Request request) {
        // When the server cannot receive this type, the request is dropped without error.
        if (ClientPlayNetworking.canSend(AtlasPayloads.Request.TYPE))
            ClientPlayNetworking.send(request);
    }
}
