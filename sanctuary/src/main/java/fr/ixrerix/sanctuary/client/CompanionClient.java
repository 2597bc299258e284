/*
 * Mirrors companion state sent by the server into static fields and uses them to drive client
 * ticks and menus. register installs a key mapping, three configuration-phase receivers that
 * ignore their payloads, and three play receivers. Snapshot replaces the record, config, species,
 * study flags, cooldown and message, and copies them into CompanionLocalState. Menu stores a timed
 * trade choice and opens CompanionChoiceScreen. Marker adds world hints. Each end-of-tick handler
 * reads the key, counts still ticks, expires hints and draws them as gizmos beside the glow-squid
 * face tint. The aptitude and inhabitant builders read the same fields, and reset clears them on
 * disconnect or at configuration start.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.companion.CompanionConfig;
import fr.ixrerix.sanctuary.companion.CompanionLocalState;
import fr.ixrerix.sanctuary.companion.CompanionMotionRules;
import fr.ixrerix.sanctuary.companion.CompanionPayloads;
import fr.ixrerix.sanctuary.companion.CompanionPlatform;
import fr.ixrerix.sanctuary.companion.CompanionProjectiles;
import fr.ixrerix.sanctuary.companion.CompanionRecord;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionStudy;
import fr.ixrerix.sanctuary.companion.CompanionTrades;
import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CompanionClient {
    /**
     * Null until a Snapshot carries a non-empty record string, and set back to null when parsing
     * fails or on reset; the GUI builders skip their record-dependent buttons while it is null.
     */
    public static CompanionRecord record;
    public static CompanionConfig config = CompanionConfig.DEFAULT;
    public static CompanionType species;
    public static String message = "";
    /**
     * studyInvalid is set only when CompanionStudy.learned throws; aptitude then labels the study
     * button storage_invalid and disables it.
     */
    public static boolean studied, studyInvalid;
    /**
     * A System.nanoTime deadline; seconds() turns what is left into whole seconds, rounded up.
     */
    private static long cooldownUntil;
    private static CompanionTrades.View choice;
    /**
     * A System.nanoTime deadline for choice; hasChoice needs both a non-null choice and a deadline
     * still in the future.
     */
    private static long choiceUntil;
    private static int stillTicks;
    private static Vec3 previous = Vec3.ZERO;
    private static ClientLevel lastLevel;
    private static KeyMapping key;
    /**
     * Whether the key was down at the end of the previous tick, so holding it does not send
     * activate again.
     */
    private static boolean keyHeld;
    /**
     * Insertion-ordered so the first key is the oldest; re-putting an existing id keeps its
     * original position, so a refreshed hint is still evicted in its old turn.
     */
    private static final Map<String, Hint> HINTS = new LinkedHashMap<>();

    /**
     * Clearing choice alone is enough, because hasChoice checks for null before it checks the
     * deadline.
     */
    static void finishChoice() { choice = null; }

    public static boolean hasChoice() { return choice != null && System.nanoTime() < choiceUntil; }

    public static void reopenChoice(Screen parent) {
        // Passes the stored deadline rather than a new one, so reopening never extends the time
        // left to choose.
        if (hasChoice()) Minecraft.getInstance().gui.setScreen(new CompanionChoiceScreen(parent, choice, choiceUntil));
    }
    private CompanionClient() {}
    public static void register(KeyMapping.Category category) {
        FamiliarClient.register(category);
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping("sanctuary.companion.key", InputConstants.Type.KEYBOARD, 10, category));
        ClientConfigurationNetworking.registerGlobalReceiver(CompanionPayloads.CapabilityV2.TYPE, (a, b) -> {});
        ClientConfigurationNetworking.registerGlobalReceiver(CompanionPayloads.Capability.TYPE, (a, b) -> {});
        ClientConfigurationNetworking.registerGlobalReceiver(CompanionStudy.Capability.TYPE, (a, b) -> {});
        CompanionTooltips.register();
        EntityRendererRegistry.register(CompanionProjectiles.TYPE, ThrownItemRenderer::new);
        // The body is deferred to the client thread with execute, because the tick handler and the
        // screens read these fields there.
        ClientPlayNetworking.registerGlobalReceiver(CompanionPayloads.Snapshot.TYPE, (p, c) -> c.client().execute(() -> {
            try {
                // An empty record string means no companion record.
                record = p.record().isEmpty() ? null : CompanionRecord.parse(p.record());
                config = CompanionConfig.parse(p.config());
                species = CompanionType.find(p.species());
                // Nested try so a bad study value only flags studyInvalid and does not trigger the
                // outer catch that discards the whole snapshot.
                try {
                    studied = CompanionStudy.learned(p.study().isEmpty() ? null : p.study());
                    studyInvalid = false;
                } catch (RuntimeException invalid) {
                    studied = false;
                    studyInvalid = true;
                }
                // A negative remainder is clamped to 0; for example, 2500 ms sets the deadline
                // 2.5e9 ns ahead, which seconds() reports as 3.
                cooldownUntil = System.nanoTime() + Math.max(0, p.remainingMillis()) * 1_000_000L;
                message = p.message();
                CompanionLocalState.species = species;
                CompanionLocalState.config = config;
                // Without a loaded level the ready tick is Long.MAX_VALUE; otherwise it is the
                // current game time plus equipTicks.
                CompanionLocalState.readyTick = c.client().level == null ? Long.MAX_VALUE : c.client().level.getGameTime() + p.equipTicks();
                // These three messages end the pending trade choice before any open screen
                // receives the message.
                if (message.equals("trade_done") || message.equals("quote_expired") || message.equals("price_changed"))
                    choice = null;
                // An open companion, familiar or progression screen takes the update itself; only
                // when none of these is open is a non-empty message shown as an overlay.
                if (c.client().gui.screen() instanceof CompanionChoiceScreen screen) screen.accept(message);
                else if (c.client().gui.screen() instanceof FamiliarScreen screen) screen.accept();
                else if (c.client().gui.screen() instanceof ProgressionScreen screen) screen.accept("");
                else if (!message.isEmpty() && c.client().player != null)
                    c.client().player.sendOverlayMessage(label(message));
            } catch (RuntimeException error) {
                // Any other parse failure clears the record and local state; fields assigned
                // before the throw keep their new values, and no overlay is shown.
                record = null;
                CompanionLocalState.clear();
                message = "storage_invalid";
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(CompanionPayloads.Menu.TYPE, (p, c) -> c.client().execute(() -> {
            try {
                CompanionTrades.View view = new Gson().fromJson(p.json(), CompanionTrades.View.class);
                // A view with more than 128 options is dropped, and the previous choice is kept.
                if (view.options().size() > 128) return;
                choice = view;
                // The lifetime is clamped to 0..30 s; for example, 45 gives 30 s, and 0 makes
                // hasChoice false at once.
                choiceUntil = System.nanoTime() + Math.clamp(view.seconds(), 0, 30) * 1_000_000_000L;
                // The choice screen opens over whatever screen is current, which becomes its
                // parent.
                reopenChoice(c.client().gui.screen());
            } catch (RuntimeException ignored) {
                message = "unavailable";
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(CompanionPayloads.Marker.TYPE, (p, c) -> c.client().execute(() -> {
            Minecraft m = c.client();
            if (m.player == null || m.level == null) return;
            // surefoot only sets a timer, capped at 40 ticks, and skips the position checks below.
            if (p.text().equals("surefoot")) { CompanionLocalState.surefootUntil = m.level.getGameTime() + Math.min(40, p.ticks()); return; }
            Vec3 pos = new Vec3(p.x(), p.y(), p.z());
            // Rejects non-finite positions, positions more than 64 blocks away (4096 is 64
            // squared), and lifetimes outside 1..1200 ticks.
            if (!CompanionWorld.finite(pos) || m.player.position().distanceToSqr(pos) > 4096 || p.ticks() < 1 || p.ticks() > 1200) return;
            // cloud_remove calls the platform with 0 ticks and drops every cloud hint, whatever
            // its position.
            if (p.text().equals("cloud_remove")) { CompanionPlatform.client(m.player, pos, 0); HINTS.values().removeIf(h -> h.text().equals("cloud")); return; }
            // A cloud marker both places the client platform and falls through to be stored as a
            // hint.
            if (p.text().equals("cloud")) CompanionPlatform.client(m.player, pos, p.ticks());
            // Previews share a single slot; other hints are keyed by block and kind.
            String id = p.text().startsWith("preview_") ? "preview"
                    : BlockPos.containing(pos) + "/" + p.text().split(":", 2)[0];
            // At 80 hints, a new id evicts the oldest one, while a known id just overwrites its
            // own entry.
            if (HINTS.size() >= 80 && !HINTS.containsKey(id)) HINTS.remove(HINTS.keySet().iterator().next());
            // until is an absolute game tick, so expiry does not depend on frame rate.
            HINTS.put(id, new Hint(pos, p.color(), m.level.getGameTime() + p.ticks(), p.text()));
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((a, b) -> reset());
        ClientConfigurationConnectionEvents.INIT.register((a, b) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(m -> {
            boolean pressed = false;
            while (key.consumeClick()) pressed = true;
            // activate is sent only on a fresh press, while the progression client is active, and
            // only with no screen open or with a merchant screen open.
            if (pressed && !keyHeld && m.player != null && ProgressionClient.active()
                    && (m.gui.screen() == null || m.gui.screen() instanceof MerchantScreen)) action("activate", -1);
            keyHeld = key.isDown();
            if (m.player == null || m.level == null) return;
            // A different ClientLevel instance means a new world or dimension, so hints from the
            // old one are dropped.
            if (lastLevel != m.level) { HINTS.clear(); lastLevel = m.level; }
            // stillTicks counts consecutive ticks in which the player moved less than 0.02 blocks
            // (.0004 is 0.02 squared), and resets to 0 on any larger move.
            stillTicks = m.player.position().distanceToSqr(previous) < .0004 ? stillTicks + 1 : 0; previous = m.player.position(); CompanionMotionRules.tick(m.player);
            // A hint whose until equals the current game time is already removed.
            HINTS.values().removeIf(h -> h.until() <= m.level.getGameTime());
            // Gizmos are only emitted inside this try-with-resources scope, so the glow and all
            // hints are drawn for this tick alone.
            try (var ignored = m.collectPerTickGizmos()) {
                if (CompanionLocalState.passive(m.player) == CompanionType.GLOW_SQUID) softGlow(m);
                for (Hint h : HINTS.values()) {
                    boolean cloud = h.text().equals("cloud");
                    boolean preview = h.text().startsWith("preview_");
                    // Half-width of the box: 1.5 for a cloud, 2 for air or cloud previews, 1.5 for
                    // mist, 1 for cushion and support previews, and .22 for any other hint.
                    double radius = cloud ? 1.5 : h.text().startsWith("preview_cushion") ? 1
                            : h.text().startsWith("preview_air") || h.text().startsWith("preview_cloud") ? 2
                            : h.text().startsWith("preview_mist") ? 1.5
                            : h.text().startsWith("preview_support") ? 1 : .22;
                    // A cloud is a thin slab just below its point; for example, at y=64 it spans
                    // 63.9375..64 and 3 blocks across. Every other hint extends .22 above and
                    // below.
                    AABB box = new AABB(h.at().x - radius, h.at().y - (cloud ? .0625 : .22), h.at().z - radius,
                            h.at().x + radius, h.at().y + (cloud ? 0 : .22), h.at().z + radius);
                    Gizmos.cuboid(box, GizmoStyle.stroke(h.color(), 1.5f)).setAlwaysOnTop();
                    // Text before the first colon picks the hint label, and the rest is appended;
                    // for example, mist:3 shows hint.mist · 3. A preview's suffix is translated as
                    // a label key instead of shown literally.
                    String[] text = h.text().split(":", 2);
                    Component caption = label("hint." + text[0]);
                    if (text.length == 2) caption = caption.copy().append(" · ").append(preview ? label(text[1]) : Component.literal(text[1]));
                    // In a cloud's last 40 ticks the caption is replaced by the ending warning.
                    if (cloud && h.until() - m.level.getGameTime() < 40) caption = label("cloud_ending");
                    Gizmos.billboardTextOverBlock(caption.getString(), BlockPos.containing(h.at()), 0, h.color(), .015f).setAlwaysOnTop();
                }
            }
        });
    }
    public static void reset() {
        keyHeld = false;
        choice = null;
        record = null; species = null; studied = false; studyInvalid = false; config = CompanionConfig.DEFAULT; message = "";
        cooldownUntil = 0; HINTS.clear(); CompanionLocalState.clear(); stillTicks = 0;
    }
    public static Component label(String key, Object... args) { return CompanionService.label(key, args); }
    /**
     * Ceiling division in nanoseconds: 2.5e9 ns left gives (2.5e9+999999999)/1e9 = 3, exactly 0
     * gives 0, and a past deadline is clamped to 0.
     */
    public static long seconds() { return Math.max(0, (cooldownUntil - System.nanoTime() + 999_999_999) / 1_000_000_000); }
    public static int attunement() {
        Minecraft m = Minecraft.getInstance();
        // Ticks left are rounded up to seconds; for example, 25 ticks gives (25+19)/20 = 2.
        return m.level == null ? 0 : (int)Math.max(0, (CompanionLocalState.readyTick - m.level.getGameTime() + 19) / 20);
    }
    public static Component controls() { return label("controls", key.getTranslatedKeyMessage()); }
    public static void action(String action, int selection) {
        // When the server cannot receive Request, the action is silently dropped.
        if (ClientPlayNetworking.canSend(CompanionPayloads.Request.TYPE)) ClientPlayNetworking.send(new CompanionPayloads.Request(action, selection));
    }
    public static void aptitude(LinearLayout contents, int width, Font font, Screen parent) {
        LinearLayout section = contents.addChild(LinearLayout.vertical().spacing(4));
        AptitudeHeading.add(section, width, font, "familiarpower", label("link"));
        section.addChild(new MultiLineTextWidget(label("link_description").copy().append("\n").append(controls()), font).setMaxWidth(width));
        // The link purchase button appears only for a record that is not yet unlocked, and is
        // enabled only while the config is enabled and the player has at least activeCost levels.
        if (record != null && !record.unlocked()) {
            Button buy = section.addChild(Button.builder(label("buy", config.activeCost()), b -> action("buy", -1)).width(width).build());
            buy.active = config.enabled() && Minecraft.getInstance().player.experienceLevel >= config.activeCost();
        }
        if (record != null && record.unlocked()) section.addChild(new StringWidget(ProgressionService.label("completed"), font));
        LinearLayout study = contents.addChild(LinearLayout.vertical().spacing(4));
        AptitudeHeading.add(study, width, font, "familiar", label("study"));
        study.addChild(new MultiLineTextWidget(label("study_description"), font).setMaxWidth(width));
        // Label priority is storage_invalid, then study_learned, then study_buy with the cost of 4
        // levels; the button stays disabled in the first two cases and without a record.
        Button buy = study.addChild(Button.builder(label(studyInvalid ? "storage_invalid" : studied ? "study_learned" : "study_buy", 4), b -> action("buy_study", -1)).width(width).build());
        buy.active = !studied && !studyInvalid && record != null && config.enabled() && Minecraft.getInstance().player.experienceLevel >= 4;
    }
    public static void openInhabitant(Screen parent) { Minecraft.getInstance().gui.setScreen(new ProgressionScreen(parent, "identity")); }

    public static void inhabitant(LinearLayout contents, int width, Font font, Screen parent) {
        contents.addChild(Button.builder(FamiliarBattle.label("title"), b -> FamiliarClient.open(parent)).width(Math.min(300, width)).build());
        if (record != null) {
            // The toggle sends the opposite of the current acceptAllies value, so one click asks
            // the server to flip it.
            contents.addChild(Button.builder(label(record.acceptAllies() ? "consent_on" : "consent_off"),
                    b -> action(record.acceptAllies() ? "consent_off" : "consent_on", -1)).width(width).build());
            if (ProgressionClient.operator) contents.addChild(Button.builder(label("operator_ready"), b -> action("operator_ready", -1)).width(Math.min(300, width)).build());
            if (hasChoice()) contents.addChild(Button.builder(label("resume_choice"), b -> reopenChoice(parent)).width(Math.min(300, width)).build());
            if (!record.notes().isEmpty()) contents.addChild(Button.builder(label("notebook"),
                    b -> Minecraft.getInstance().gui.setScreen(new CompanionNotebookScreen(parent))).width(Math.min(300, width)).build());
        }
        if (!message.isEmpty()) contents.addChild(new MultiLineTextWidget(label(message), font).setMaxWidth(width));
    }

    public static float lightBoost() {
        Minecraft m = Minecraft.getInstance();
        if (m.player == null || m.level == null) return 0;
        CompanionType type = CompanionLocalState.passive(m.player);
        // Returns .12 only for a bat passive, with neither darkness nor blindness active and raw
        // light at the player's block below 5; in every other case it returns 0.
        return type == CompanionType.BAT && !m.player.hasEffect(net.minecraft.world.effect.MobEffects.DARKNESS)
                && !m.player.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS)
                && m.level.getMaxLocalRawBrightness(m.player.blockPosition()) < 5 ? .12f : 0;
    }

    // Tints visible faces of nearby full blocks, at most 48 per tick.
    private static void softGlow(Minecraft m) {
        // Counts faces drawn across all blocks, so the 48 cap applies per call, not per block.
        int faces = 0;
        for (BlockPos pos : BlockPos.withinManhattan(m.player.blockPosition(), 5)) {
            Vec3 center = Vec3.atCenterOf(pos);
            // withinManhattan gives a diamond of radius 5, and this keeps only blocks whose
            // centers are within 4 blocks of the eyes and whose chunk is loaded.
            if (center.distanceToSqr(m.player.getEyePosition()) > 16 || !m.level.hasChunkAt(pos)) continue;
            var state = m.level.getBlockState(pos);
            if (!state.isCollisionShapeFullBlock(m.level, pos)) continue;
            for (Direction direction : Direction.values()) {
                // A point .003 outside the face, so the ray test and the drawn rect sit just off
                // the block surface.
                Vec3 surface = center.add(direction.getUnitVec3().scale(.503));
                // Skips faces turned away from the eyes, where the eye lies behind the face's
                // outward normal.
                if (m.player.getEyePosition().subtract(surface).dot(direction.getUnitVec3()) <= 0) continue;
                // A face is tinted only when a collider ray from the eyes to that point hits
                // nothing.
                if (m.level.clip(new ClipContext(m.player.getEyePosition(), surface, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, m.player)).getType() != HitResult.Type.MISS) continue;
                // Half-extent along the two in-plane axes, with 0 on the normal axis; for an UP
                // face, first is surface+(-.501,0,-.501) and second is surface+(.501,0,.501).
                double a = .501;
                Vec3 first = surface.add(direction.getAxis() == Direction.Axis.X ? 0 : -a,
                        direction.getAxis() == Direction.Axis.Y ? 0 : -a,
                        direction.getAxis() == Direction.Axis.Z ? 0 : -a);
                Vec3 second = surface.add(direction.getAxis() == Direction.Axis.X ? 0 : a,
                        direction.getAxis() == Direction.Axis.Y ? 0 : a,
                        direction.getAxis() == Direction.Axis.Z ? 0 : a);
                // Alpha falls linearly with distance: 30 at the eyes, 18 at 2 blocks, and 6 at the
                // 4-block limit.
                int alpha = (int)(30 * (1 - Math.sqrt(center.distanceToSqr(m.player.getEyePosition())) / 5));
                Gizmos.rect(first, second, direction, GizmoStyle.fill((alpha << 24) | 0xa4f0f4));
                if (++faces >= 48) return;
            }
        }
    }

    /**
     * until is the absolute game tick at which the hint is removed, and text is the raw marker
     * text split later for its caption.
     */
    private record Hint(Vec3 at, int color, long until, String text) {}
}
