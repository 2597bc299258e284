/*
 * Turns server discovery pulses, growth of the learned recipe count and advancement progress into
 * short-lived notification lines, and draws them each frame in a box placed around other HUD
 * elements. register() wires the network, disconnect and tick hooks that feed FEED and TRACKER,
 * recipes() is called from outside with the catalogue state, and render() advances both timers and
 * draws the result. options() must run before anything reads the pins, since its first call loads
 * the preferences and restores the pinned advancements into TRACKER. All shared state is static
 * and is touched on the client thread.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.mixin.client.NotificationBossAccess;
import fr.ixrerix.sanctuary.notifications.DiscoveryNotifications;
import fr.ixrerix.sanctuary.notifications.NotificationFeed;
import fr.ixrerix.sanctuary.notifications.NotificationLayout;
import fr.ixrerix.sanctuary.notifications.ObjectiveTracker;
import fr.ixrerix.sanctuary.recipes.RecipeKnowledge;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Client notification feed: discovery and collection notices from the server, recipe catalogue
 * growth, advancement progress and up to three pinned advancements, drawn in a box that avoids the
 * debug overlay, toasts, boss bars and subtitles.
 */
public final class NotificationClient {
    /**
     * Shared by the pulse handler, the recipe hook, the tick hook and render; emptied on
     * disconnect and by clearFeed.
     */
    private static final NotificationFeed<Component> FEED = new NotificationFeed<>(5);
    /**
     * Holds the pinned advancement keys, restored from and saved to the options, and the sampled
     * advancement objectives; disconnect clears its snapshots, clearFeed its recent entries.
     */
    private static final ObjectiveTracker<Component> TRACKER = new ObjectiveTracker<>();
    /**
     * Null until the first options() call; every reader goes through options(), so the file is
     * loaded once.
     */
    private static NotificationOptions options;
    /**
     * Wall-clock milliseconds of the previous render; -1 makes the first frame advance the timers
     * by 0.
     */
    private static long lastFrame = -1;
    /**
     * -1 means no baseline, so the first active recipes() call only records the count and
     * announces nothing.
     */
    private static int lastRecipes = -1;
    private static int ticks;

    private NotificationClient() {}

    /**
     * For example label("blocks", 3, 10) gives the key sanctuary.notifications.blocks with
     * arguments 3 and 10.
     */
    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.notifications." + key, args);
    }

    public static NotificationOptions options() {
        if (options == null) {
            options = NotificationOptions.load();
            TRACKER.restore(options.pinned);
        }
        return options;
    }

    /**
     * With seconds at 6 every line is offered with 6000 ms.
     */
    private static long duration() {
        return options().seconds * 1000L;
    }

    public static void register() {
        // Loading the options first restores the pinned advancements.
        options();
        // execute moves the work onto the client thread, where the tick hook and render also use
        // FEED.
        ClientPlayNetworking.registerGlobalReceiver(DiscoveryNotifications.Pulse.TYPE, (pulse, context) -> context.client().execute(() -> {
            var config = options();
            if (config.discoveries) for (var notice : pulse.notices()) {
                var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(notice.block()));
                // The key holds the block id, so each block has its own line key.
                FEED.offer("discovery|" + notice.block(), 1,
                        label(notice.owned() ? "owned" : "discovered", block.getName()), duration());
            }
            // The collection line is replaced in place, so only its latest count shows; a pulse
            // without notices is the server refreshing that count.
            if (config.collections)
                FEED.offer("collection|blocks", 0, label("blocks", pulse.known(), pulse.total()), duration());
        }));
        // Per-connection state is dropped so the next server starts without old lines or a stale
        // recipe baseline.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            FEED.clear();
            TRACKER.clearSnapshots();
            lastRecipes = -1;
        });
        // Advancement progress is sampled once a second; the first sample is a silent baseline.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The counter only moves while a player exists, so the sampling runs on every 20th
            // such tick.
            if (client.player == null || ++ticks % 20 != 0) return;
            var objectives = new ArrayList<ObjectiveTracker.Objective<Component>>();
            for (var entry : client.player.connection.getAdvancements().progress().entrySet()) {
                var display = entry.getKey().value().display();
                // Advancements without display data are skipped, as canTrack refuses them too.
                if (display.isEmpty()) continue;
                AdvancementProgress progress = entry.getValue();
                // The label shows the rounded percentage, e.g. 0.456 becomes 46.
                float fraction = Math.clamp(progress.getPercent(), 0.0F, 1.0F);
                objectives.add(new ObjectiveTracker.Objective<>(entry.getKey().id().toString(),
                        label(progress.isDone() ? "advancement_done" : "advancement", display.get().title(),
                                Math.round(fraction * 100)), fraction, progress.isDone()));
            }
            // Only objectives reported as complete become feed lines, one key per advancement id.
            for (var change : TRACKER.replace("advancement", objectives, options().advancements, duration())) {
                if (change.complete()) FEED.offer("advancement|" + change.key().id(), 2, change.value(), duration());
            }
        });
    }

    /** Shows a line when the learned recipe count grows while the catalogue is active. */
    public static void recipes(RecipeKnowledge knowledge, boolean active, int totalRecipes) {
        // Leaving the catalogue or losing the knowledge resets the baseline, so the next opening
        // starts silently.
        if (!active || knowledge == null) {
            lastRecipes = -1;
            return;
        }
        int count = knowledge.recipes.size();
        // For example a baseline of 10 and a count of 12 shows 12 of totalRecipes; a smaller count
        // only moves the baseline.
        if (lastRecipes >= 0 && count > lastRecipes && options().collections)
            FEED.offer("collection|recipes", 0, label("recipes", count, totalRecipes), duration());
        lastRecipes = count;
    }

    public static void clearFeed() {
        FEED.clear();
        TRACKER.clearRecent();
    }

    /**
     * The "advancement" category matches the one passed to TRACKER.replace, so pins and samples
     * name the same entries.
     */
    private static ObjectiveTracker.Key key(Identifier id) {
        return new ObjectiveTracker.Key("advancement", id.toString());
    }

    /** Only displayed advancements that are not done yet can be pinned. */
    public static boolean canTrack(AdvancementHolder holder) {
        var player = Minecraft.getInstance().player;
        if (holder == null || player == null || holder.value().display().isEmpty()) return false;
        AdvancementProgress progress = player.connection.getAdvancements().progress().get(holder);
        // An advancement with no progress entry counts as trackable, and a done one stays
        // trackable while pinned so it can be unpinned.
        return progress == null || !progress.isDone() || isPinned(holder.id());
    }

    public static boolean isPinned(Identifier advancementId) {
        return TRACKER.isPinned(key(advancementId));
    }

    public static void toggleTracking(AdvancementHolder holder) {
        // When toggle reports no change nothing is written; otherwise the whole saved pin list
        // replaces the options' list and is written to disk.
        if (!TRACKER.toggle(key(holder.id()))) return;
        options().pinned = new ArrayList<>(TRACKER.saved());
        options().save();
    }

    /** Draws the feed last in the frame, after the obstacles of this frame are known. */
    public static void render(GuiGraphicsExtractor g) {
        // Timers advance before the visibility checks, so lines keep expiring while the HUD is
        // hidden or progression is inactive.
        long now = System.nanoTime() / 1_000_000L;
        long elapsed = lastFrame < 0 ? 0 : now - lastFrame;
        lastFrame = now;
        FEED.advance(elapsed);
        TRACKER.advance(elapsed);
        var client = Minecraft.getInstance();
        if (!ProgressionClient.active() || client.player == null || client.gui.hud.isHidden()) return;
        var config = options();
        // Tracked advancement lines come first, feed lines after them.
        List<Component> lines = new ArrayList<>(TRACKER.shown(config.pinnedAdvancements, config.advancements));
        for (var entry : FEED.entries()) lines.add(entry.value());
        if (lines.isEmpty()) return;
        // Copies so this frame's boss and subtitle handling never changes the shared obstacle
        // lists.
        var obstacles = new ArrayList<NotificationLayout.Box>(NotificationObstacles.debug);
        obstacles.addAll(NotificationObstacles.toasts);
        // Each boss bar takes 19 pixels below a 12 pixel top margin and is 182 pixels wide.
        int bosses = ((NotificationBossAccess) client.gui.hud.getBossOverlay()).sanctuary$bosses().size();
        // Box height is lines times lineHeight plus 6; with a 9-pixel font, 3 lines need 3 * 11 +
        // 6 = 39.
        int lineHeight = client.font.lineHeight + 2;
        // The boss reserve is 0 without bars; with 2 bars it is 12 + 2 * 19 = 50.
        var box = NotificationLayout.place(config.position, g.guiWidth(), g.guiHeight(), lines.size() * lineHeight + 6,
                bosses == 0 ? 0 : 12 + bosses * 19, 91, client.options.showSubtitles().get(), obstacles);
        // A box shrunk below room for one line is not drawn at all.
        if (box.height() < lineHeight + 6) return;
        g.fill(box.x(), box.y(), box.x() + box.width(), box.y() + box.height(), 0xa0000000);
        int y = box.y() + 4;
        for (var line : lines) {
            // Lines that would cross the box bottom are dropped, so a shrunk box shows only the
            // first ones.
            if (y + lineHeight > box.y() + box.height()) break;
            g.text(client.font, line, box.x() + 4, y, 0xffffffff, true);
            y += lineHeight;
        }
    }
}
