/*
 * While the player is observing, the tick handler works on every second tick. It picks the star
 * under the crosshair through StarTargeting and drops it if a block is in the way. It then either
 * reuses a cached reply for that star and page or sends a throttled query to the server. The
 * network receiver stores each reply in a bounded cache and makes it the shown detail when it
 * matches the current target. The HUD element draws that detail as wrapped text in a panel, and
 * scroll only changes the page, which the next tick then resolves. Disconnects and new
 * configurations wipe all of this state.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.stars.ConstellationLedger;
import fr.ixrerix.sanctuary.stars.StarInspectionPayloads;
import fr.ixrerix.sanctuary.stars.StarInspectionService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

/**
 * Spyglass overlay describing the star under the crosshair. Descriptions are
 * requested from the server page by page and cached per star and page.
 */
public final class StarInspectionClient {
    /**
     * Keyed by star and page; insertion order lets the receiver evict the oldest entry, keeping at
     * most 64.
     */
    private static final Map<Key, StarInspectionPayloads.Reply> CACHE = new LinkedHashMap<>();
    private static ConstellationLedger.Ref target;
    private static StarInspectionPayloads.Reply detail;
    private static int page;
    private static int ticks;
    /**
     * System.nanoTime of the last query, used to keep queries at least 200 ms apart.
     */
    private static long lastRequest;
    /**
     * StarClient's revision starts at 0 and only grows, so -1 makes the first observing tick clear
     * the cache and record it.
     */
    private static long starsRevision = -1L;
    private static int linksRevision = -1;

    private StarInspectionClient() {
    }

    /** The current reply, or null when the player is not observing. */
    public static StarInspectionPayloads.Reply detail() {
        // The field keeps its value until the next tick clears it, so this gate hides a stale
        // reply at once.
        return observing() ? detail : null;
    }

    /** Registers the reply receiver, lifecycle resets, the tick handler and the HUD element. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(StarInspectionPayloads.Reply.TYPE,
            (payload, context) -> context.client().execute(() -> {
                // A put for a key already present still passes this check, so refreshing one entry
                // can evict another.
                if (CACHE.size() >= 64) {
                    CACHE.remove(CACHE.keySet().iterator().next());
                }
                CACHE.put(new Key(payload.star(), payload.page()), payload);
                // A reply is shown when it is for the current target and is either the requested
                // page or the requested page is out of range. For example, a requested page 3
                // against a reply with total 2 and page 0 shows that reply and sets page to 0.
                if (java.util.Objects.equals(target, payload.star())
                    && (page == payload.page() || page >= payload.total())) {
                    detail = payload;
                    page = payload.page();
                }
            }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(StarInspectionClient::tick);
        HudElementRegistry.addLast(SanctuaryMod.id("star_description"), (g, d) -> render(g));
    }

    /**
     * Also drops StarTargeting's bins so they are rebuilt for the next connection.
     */
    private static void reset() {
        CACHE.clear();
        target = null;
        detail = null;
        page = 0;
        ticks = 0;
        lastRequest = 0L;
        starsRevision = -1L;
        linksRevision = -1;
        StarTargeting.reset();
    }

    /** Whether the player is scoping in first person at a visible, star-lit sky. */
    public static boolean observing() {
        var m = Minecraft.getInstance();
        if (m.player == null || m.level == null || !ProgressionClient.active()
            || !m.player.isAlive() || m.player.isSpectator() || !m.player.isScoping()
            || m.gui.screen() != null || m.gui.hud.isHidden()
            || !m.options.getCameraType().isFirstPerson() || !m.isWindowActive()) {
            return false;
        }
        var camera = m.gameRenderer.mainCamera();
        var sky = m.level.dimensionType().skybox();
        // Skies of type NONE and END never count, nor a camera inside fluid, nor a star brightness
        // of 0; brightness defaults to 1 when absent.
        return sky != DimensionType.Skybox.NONE && sky != DimensionType.Skybox.END
            && camera.getFluidInCamera() == FogType.NONE
            && camera.attributeProbe().getValue(EnvironmentAttributes.STAR_BRIGHTNESS, 1f) > 0f;
    }

    private static void tick(Minecraft m) {
        // Leaving observation forgets the target, so looking again starts at page 0.
        if (!observing()) {
            target = null;
            detail = null;
            page = 0;
            return;
        }
        // Only observing ticks increment the counter, so work happens on every other observing
        // tick.
        if (++ticks % 2 != 0) {
            return;
        }
        // A change to the stars or the links may change any description, so the whole cache and
        // the shown reply are dropped.
        if (starsRevision != StarClient.revision() || linksRevision != ConstellationClient.revision()) {
            CACHE.clear();
            detail = null;
            starsRevision = StarClient.revision();
            linksRevision = ConstellationClient.revision();
        }
        // The cone scales with field of view: 70° gives 0.8°, 35° gives 0.4°, and the result is
        // clamped to 0.2–1.25°.
        var next = StarTargeting.pick(Math.clamp(m.gameRenderer.mainCamera().getFov() / 70f * 0.8d, 0.2d, 1.25d));
        if (next != null) {
            // A block in the line of sight hides the star.
            var eye = m.player.getEyePosition();
            var end = eye.add(m.player.getLookAngle().scale(256d));
            // Uses visual block shapes up to 256 blocks and ignores fluids.
            if (m.level.clip(new ClipContext(eye, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, m.player))
                .getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                next = null;
            }
        }
        // A new target restarts at page 0 and clears the old reply until a matching one is cached
        // or arrives.
        if (!java.util.Objects.equals(target, next)) {
            target = next;
            page = 0;
            detail = null;
        }
        if (target == null) {
            return;
        }
        var cached = CACHE.get(new Key(target, page));
        // A cached reply counts only if it was made for the current links revision; otherwise a
        // new query is sent.
        if (cached != null && cached.revision() == linksRevision) {
            detail = cached;
            return;
        }
        var now = System.nanoTime();
        // Sends only if the server has registered the query channel; otherwise the tick just
        // waits.
        if (now - lastRequest >= 200_000_000L && ClientPlayNetworking.canSend(StarInspectionPayloads.Query.TYPE)) {
            lastRequest = now;
            ClientPlayNetworking.send(new StarInspectionPayloads.Query(target, page));
        }
    }

    /** Turns the page of a multi-entry reply; returns whether the scroll was consumed. */
    public static boolean scroll(double delta) {
        // Paging needs a shown reply with at least two pages.
        if (!observing() || detail == null || detail.total() < 2 || delta == 0d) {
            return false;
        }
        // Negative delta moves forward, positive moves back, wrapping around: page 2 of 3 goes to
        // 0, and page 0 goes back to 2. The shown reply stays until the next tick finds or
        // requests the new page.
        page = Math.floorMod(page + (delta < 0d ? 1 : -1), detail.total());
        // Zeroing the timestamp is meant to let the next tick query the new page without the 200
        // ms wait.
        lastRequest = 0L;
        return true;
    }

    private static Component label(String key, Object... args) {
        return StarInspectionService.label(key, args);
    }

    private static void render(GuiGraphicsExtractor g) {
        // This local shadows the field and goes through the observing gate.
        var detail = detail();
        if (detail == null || !detail.found()) {
            return;
        }
        var m = Minecraft.getInstance();
        // The panel is at most 208 wide, and narrower on small screens: a GUI width of 300 gives
        // 126.
        int width = Math.min(208, g.guiWidth() / 2 - 24);
        int x = 8;
        int y = 24;
        var sections = new ArrayList<Component>();
        sections.add(detail.name().copy().withStyle(s -> s.withColor(0xFFFF55)));
        sections.add(detail.origin().copy().withStyle(s -> s.withColor(0xDDDDDD)));
        sections.add(Component.literal(detail.at()).withStyle(s -> s.withColor(0xAAAAAA)));
        if (detail.total() == 0) {
            sections.add(label("no_constellation").copy().withStyle(s -> s.withColor(0xAAAAAA)));
        } else {
            var color = fr.ixrerix.sanctuary.client.ConstellationRenderer.tint(
                fr.ixrerix.sanctuary.client.ConstellationRenderer.color(detail.mother()));
            // Scales each tint component by 255, truncates it and packs the results into 0xRRGGBB.
            int rgb = ((int) (color.x * 255f) << 16) | ((int) (color.y * 255f) << 8)
                | (int) (color.z * 255f);
            sections.add(detail.constellation().copy().withStyle(s -> s.withColor(rgb)));
            sections.add(label("author", detail.author()));
            if (detail.total() > 1) {
                // Page numbers are shown starting at 1.
                sections.add(label("page", detail.page() + 1, detail.total()).copy()
                    .withStyle(s -> s.withColor(0xAAAAAA)));
            }
        }
        var lines = new ArrayList<net.minecraft.util.FormattedCharSequence>();
        for (var section : sections) {
            lines.addAll(m.font.split(section, width));
            // An empty line separates consecutive sections.
            lines.add(net.minecraft.util.FormattedCharSequence.EMPTY);
        }
        int lineHeight = m.font.lineHeight + 1;
        // Lines that don't fit above a 16-pixel bottom margin are cut, and at least one line is
        // kept. For example, a GUI height of 240 with a line height of 10 fits (240-24-16)/10 = 20
        // lines.
        int max = Math.max(1, (g.guiHeight() - y - 16) / lineHeight);
        // The translucent background fits only the lines actually drawn.
        g.fill(x - 4, y - 4, x + width + 4, y + Math.min(max, lines.size()) * lineHeight + 2, 0xC0101010);
        for (int i = 0; i < Math.min(max, lines.size()); i++) {
            g.text(m.font, lines.get(i), x, y + i * lineHeight, 0xFFFFFFFF);
        }
    }

    private record Key(ConstellationLedger.Ref star, int page) {
    }
}
