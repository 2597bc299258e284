package fr.ixrerix.sanctuary.client;

import com.google.gson.Gson;

import fr.ixrerix.sanctuary.progression.InhabitantStore;
import fr.ixrerix.sanctuary.progression.MobNamesConfig;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionConfig;
import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.StarterPayloads;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client hub of progression: keeps the last snapshot the server sent (progress, config, mob names,
 * identity, operator flag), answers the configuration-phase identity and starter offers with the
 * character creation screen, and opens the Blocodex pages.
 */
public final class ProgressionClient {
    private static final Gson JSON = new Gson();

    /**
     * These fields are written only in tasks run on the client thread and are put back to their
     * defaults by reset.
     */
    public static ProgressRecord progress = ProgressRecord.INITIAL;
    public static ProgressionConfig config = ProgressionConfig.DEFAULT;
    public static MobNamesConfig names = MobNamesConfig.DEFAULT;
    public static InhabitantStore.Identity identity;
    public static boolean operator;
    private static boolean active;
    private static boolean postureShortcut;
    /**
     * Last tick's use key state, so only a fresh press counts.
     */
    private static boolean useWasDown;

    private ProgressionClient() {}

    public static void register() {
        // The capability payloads carry nothing; the receivers only tell the server this client
        // can take them during configuration.
        ClientConfigurationNetworking.registerGlobalReceiver(ProgressionPayloads.SwimmingCapability.TYPE, (payload, context) -> {});
        ClientConfigurationNetworking.registerGlobalReceiver(ProgressionPayloads.InventoryLayout.TYPE, (payload, context) -> {});
        // The identity offer and the starter offer open the creation screen, or refresh it when it
        // is already open (a refused submit comes back with an error).
        ClientConfigurationNetworking.registerGlobalReceiver(ProgressionPayloads.Hello.TYPE, (payload, context) -> context.client().execute(() -> {
            // The second argument lets the screen end the configuration connection with the
            // quitting message.
            if (context.client().gui.screen() instanceof HelloWorldScreen screen) screen.accept(payload);
            else context.client().gui.setScreen(new HelloWorldScreen(payload,
                    () -> context.responseSender().disconnect(Component.translatable("disconnect.quitting"))));
        }));
        // The starter offer is handled exactly like the identity offer.
        ClientConfigurationNetworking.registerGlobalReceiver(StarterPayloads.Welcome.TYPE, (payload, context) -> context.client().execute(() -> {
            if (context.client().gui.screen() instanceof HelloWorldScreen screen) screen.accept(payload);
            else context.client().gui.setScreen(new HelloWorldScreen(payload,
                    () -> context.responseSender().disconnect(Component.translatable("disconnect.quitting"))));
        }));
        ClientPlayNetworking.registerGlobalReceiver(ProgressionPayloads.Snapshot.TYPE, (payload, context) -> context.client().execute(() -> {
            identity = JSON.fromJson(payload.identity(), InhabitantStore.Identity.class);
            progress = ProgressRecord.parse(payload.progress());
            // The local player's limits and extended inventory follow the same record as on the server.
            ProgressEffects.bind(context.client().player, progress);
            config = ProgressionConfig.parse(payload.config());
            operator = payload.operator();
            // active is set only after every field above is assigned, so a screen that checks
            // active() finds a complete snapshot.
            active = true;
            Screen screen = context.client().gui.screen();
            // Only an open progression page gets the server's message; the faction screen only
            // refreshes.
            if (screen instanceof ProgressionScreen progression) progression.accept(payload.message());
            if (screen instanceof CycleFactionScreen cycle) cycle.refreshProgress();
        }));
        ClientPlayNetworking.registerGlobalReceiver(ProgressionPayloads.Names.TYPE, (payload, context) ->
                context.client().execute(() -> names = MobNamesConfig.parse(payload.json())));
        // State is cleared both when configuration starts and on disconnect, so nothing from one
        // server carries into the next connection.
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        // A sneaking press of use with empty hands asks to sit, unless something else took the
        // same sneak-use (a carry drop, the posture key) before the next tick.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // The request flagged on the previous tick is sent now, one tick later, unless
            // consumePostureShortcut cleared it in between.
            if (postureShortcut) {
                postureShortcut = false;
                action("sit");
            }
            boolean using = client.options.keyUse.isDown();
            // Requires progression to be active, no open screen, sneaking, and both hands empty.
            // Holding use never repeats the request.
            postureShortcut = active && using && !useWasDown && client.player != null && client.gui.screen() == null
                    && client.options.keyShift.isDown()
                    && client.player.getMainHandItem().isEmpty() && client.player.getOffhandItem().isEmpty();
            useWasDown = using;
        });
        AccessoryClient.register();
        AtlasClient.register();
        CycleClient.register();
        IntroClient.register();
    }

    private static void reset() {
        progress = ProgressRecord.INITIAL;
        config = ProgressionConfig.DEFAULT;
        names = MobNamesConfig.DEFAULT;
        identity = null;
        operator = false;
        active = false;
        postureShortcut = false;
    }

    /** True once the server has sent a progression snapshot on this connection. */
    public static boolean active() {
        return active;
    }

    /**
     * Nothing is sent when the server cannot receive actions. Each action carries the revision of
     * the last snapshot received.
     */
    public static void action(String target) {
        if (ClientPlayNetworking.canSend(ProgressionPayloads.Action.TYPE))
            ClientPlayNetworking.send(new ProgressionPayloads.Action(target, progress.revision()));
    }

    /**
     * Returns the pending sit request and clears it, so a caller that gets true stops the sit from
     * being sent next tick.
     */
    public static boolean consumePostureShortcut() {
        boolean pending = postureShortcut;
        postureShortcut = false;
        return pending;
    }

    public static void open(Screen parent) {
        open(parent, "progress");
    }

    /** Opens a Blocodex page: "blocks", "history" (the atlas), or a progression page. */
    public static void open(Screen parent, String tab) {
        // Every other tab goes to ProgressionScreen, whose init accepts only "progress" and
        // "identity".
        Minecraft.getInstance().gui.setScreen(switch (tab) {
            case "blocks" -> new SanctuaryBlocodexScreen(parent);
            case "history" -> new SanctuaryAtlasScreen(parent);
            default -> new ProgressionScreen(parent, tab);
        });
    }
}
