/*
 * A client screen that shows a pannable, zoomable top-down map built from per-chunk color tiles
 * sent by the server, with overlays for markers, home footprints, a chunk grid and the player. A
 * request sends a fresh token, the center chunk, the operator flag and the altitude layer.
 * Responses carrying that token paint 16×16 tiles into a 1024-pixel texture anchored at
 * originX/originZ, and they fill a tile cache that is used to repaint when the origin moves.
 * Marker and footprint payloads are accepted only for the current token and dimension. Each tick
 * uploads changed pixels and counts refresh down to the next request, while rendering maps world
 * blocks to screen pixels through centerX, centerZ and zoom.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.NativeImage;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.atlas.AtlasAltitude;
import fr.ixrerix.sanctuary.atlas.AtlasDemeurePayload;
import fr.ixrerix.sanctuary.atlas.AtlasMarker;
import fr.ixrerix.sanctuary.atlas.AtlasMarkerPayload;
import fr.ixrerix.sanctuary.atlas.AtlasPayloads;
import fr.ixrerix.sanctuary.atlas.AtlasStore;
import fr.ixrerix.sanctuary.cycle.CycleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.waypoints.WaypointStyleAssets;

public final class SanctuaryAtlasScreen extends BlocodexFrame {
    /**
     * One texture pixel per block, so each texture covers 64×64 chunks; request places the origin
     * 32 chunks west and north of the center chunk.
     */
    private static final int SIZE = 1024;
    private static final Identifier TEXTURE = SanctuaryMod.id("atlas_viewport");
    private static final Identifier FOOTPRINT_TEXTURE = SanctuaryMod.id("atlas_footprints");
    private DynamicTexture texture, footprintTexture;
    /**
     * footprintDirty means the footprint texture has pixel changes not yet uploaded;
     * footprintUpdates holds chunks whose footprint pixels must be repainted before the next draw.
     */
    private boolean footprintDirty;
    private final Set<AtlasStore.Key> footprintUpdates = new HashSet<>();
    /**
     * Chunk keys of the latest non-empty tile batch, so the following footprint payload can drop
     * homes the server no longer reports for those chunks.
     */
    private List<AtlasStore.Key> pendingFootprintBatch = List.of();
    /**
     * centerX/centerZ are the world block shown at the horizontal screen center and vertical map
     * center; zoom is screen pixels per block.
     */
    private double centerX, centerZ, zoom = 2.0;
    /**
     * token tags the newest request so stale replies are ignored; refresh is a tick countdown to
     * the next request; tiles mirrors the cache size.
     */
    private int token, originX, originZ, focusX, focusY, focusSize, refresh, tiles;
    private int altitude = AtlasAltitude.SURFACE;
    private Button altitudeUp;
    private Button altitudeDown;
    /**
     * navigable becomes true only on a "ready" or "full" response and gates input, drawing and the
     * overlay payloads through readable().
     */
    private boolean operator, canOperate, dragging, dirty, complete, navigable, grid = false, footprints = false;
    private List<AtlasMarker> markers = List.of();
    /**
     * Insertion-ordered cache of tile colors, used to evict the oldest chunks and to repaint after
     * the origin shifts; re-putting an existing key keeps its original position.
     */
    private final LinkedHashMap<AtlasStore.Key, byte[]> surveyed = new LinkedHashMap<>();
    /**
     * Homes are stored only for chunks present in the surveyed cache.
     */
    private final Map<AtlasStore.Key, AtlasDemeurePayload.Footprint> homes = new HashMap<>();
    /**
     * status doubles as a translation key suffix for the centered message.
     */
    private String status = "loading", dimension = "";

    public SanctuaryAtlasScreen(Screen parent) {
        super(parent);
    }

    /**
     * Prefixes every key with "sanctuary.atlas.", so label("empty") resolves
     * "sanctuary.atlas.empty".
     */
    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.atlas." + key, args);
    }

    @Override
    protected void init() {
        dragging = false;
        initFrame("history");
        // The map square may extend 6 pixels past the content area and is capped by width minus
        // 16; with width 400, contentTop 40 and contentBottom 200 it is 172 pixels at focusX 114,
        // focusY 34.
        int litTop = contentTop - 6, litBottom = contentBottom + 6;
        focusSize = Math.max(1, Math.min(width - 16, litBottom - litTop));
        focusX = (width - focusSize) / 2;
        focusY = (litTop + litBottom - focusSize) / 2;
        // The lowest allowed zoom depends on the screen size, so a resize can raise the current
        // zoom.
        zoom = clampZoom(zoom);
        int left = 8, right = width - 104, top = contentTop;
        addRenderableWidget(Button.builder(CycleService.label("log"), b -> CycleClient.open(this, "log"))
                .bounds(left, top, 76, 20).build());
        addRenderableWidget(Button.builder(label("recenter"), b -> recenter()).bounds(left, top + 24, 76, 20)
                .tooltip(Tooltip.create(label("controls").copy().append("\n").append(label("markers_help")))).build());
        // The button zoom keeps the map center fixed by passing the center as the anchor point.
        addRenderableWidget(Button.builder(Component.literal("−"),
                        b -> changeZoom(zoom / 1.5, width / 2.0, mapCenterY())).bounds(left, top + 48, 36, 20)
                .tooltip(Tooltip.create(label("zoom_out"))).build());
        addRenderableWidget(Button.builder(Component.literal("+"),
                        b -> changeZoom(zoom * 1.5, width / 2.0, mapCenterY())).bounds(left + 40, top + 48, 36, 20)
                .tooltip(Tooltip.create(label("zoom_in"))).build());
        altitudeUp = addRenderableWidget(Button.builder(Component.literal("↑"), b -> changeAltitude(1))
                .bounds(left, top + 72, 36, 20).tooltip(Tooltip.create(label("altitude_up"))).build());
        altitudeDown = addRenderableWidget(Button.builder(Component.literal("↓"), b -> changeAltitude(-1))
                .bounds(left + 40, top + 72, 36, 20).tooltip(Tooltip.create(label("altitude_down"))).build());
        // Must follow the creation of both altitude buttons, since it sets their active flags.
        updateAltitudeButtons();
        operator = ProgressionClient.operator;
        addRenderableWidget(Button.builder(label(grid ? "grid_on" : "grid_off"), b -> {
            grid = !grid;
            b.setMessage(label(grid ? "grid_on" : "grid_off"));
        }).bounds(right, top + 24, 96, 20).build());
        addRenderableWidget(Button.builder(label(footprints ? "demeure_on" : "demeure_off"), b -> {
            footprints = !footprints;
            b.setMessage(label(footprints ? "demeure_on" : "demeure_off"));
        }).bounds(right, top + 48, 96, 20).tooltip(Tooltip.create(label("demeure_hint"))).build());
        // The textures are created and registered only once per open; clear wipes them and
        // recenter issues the first request.
        if (texture == null) {
            texture = new DynamicTexture("Sanctuary atlas viewport", SIZE, SIZE, false);
            minecraft.getTextureManager().register(TEXTURE, texture);
            footprintTexture = new DynamicTexture("Sanctuary atlas footprints", SIZE, SIZE, false);
            minecraft.getTextureManager().register(FOOTPRINT_TEXTURE, footprintTexture);
            clear();
            recenter();
        }
    }

    /**
     * Resets overlays and caches and marks both textures for upload, but leaves the origin alone,
     * so the next request repaints the cache only if the origin changes.
     */
    private void clear() {
        markers = List.of();
        if (texture != null) texture.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
        if (footprintTexture != null) footprintTexture.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
        footprintUpdates.clear();
        pendingFootprintBatch = List.of();
        footprintDirty = true;
        surveyed.clear();
        homes.clear();
        dirty = true;
        tiles = 0;
        complete = false;
        status = "loading";
    }

    /**
     * Re-reads the operator flag and discards everything seen under the old permissions before
     * asking again; it does nothing before init has created the textures.
     */
    public void permissionsChanged() {
        operator = ProgressionClient.operator;
        dragging = false;
        navigable = false;
        if (texture != null) {
            clear();
            request();
        }
    }

    /**
     * Without a player the center and the request stay unchanged.
     */
    public void recenter() {
        if (minecraft.player == null) return;
        centerX = minecraft.player.getX();
        centerZ = minecraft.player.getZ();
        request();
    }

    private void changeAltitude(int direction) {
        // step returns the same value at either end of the range, which makes the call a no-op.
        int next = AtlasAltitude.step(altitude, direction);
        if (next == altitude) return;
        altitude = next;
        dragging = false;
        navigable = false;
        // Cached tiles belong to the previous layer, so they are discarded before the new request.
        clear();
        updateAltitudeButtons();
        request();
    }

    private void updateAltitudeButtons() {
        // Up is allowed only below SURFACE and down only above layer 0.
        altitudeUp.active = altitude < AtlasAltitude.SURFACE;
        altitudeDown.active = altitude > 0;
    }

    private void request() {
        if (minecraft.player == null || minecraft.level == null) return;
        centerX = Math.clamp(centerX, -2.9999488E07, 2.9999488E07);
        centerZ = Math.clamp(centerZ, -2.9999488E07, 2.9999488E07);
        // Floor and floorDiv round negatives toward minus infinity: centerX −5.3 gives block −6,
        // chunk −1, and newX (−1−32)×16 = −528, so that chunk lands at pixels 512–527.
        int chunkX = Math.floorDiv((int) Math.floor(centerX), 16);
        int chunkZ = Math.floorDiv((int) Math.floor(centerZ), 16);
        int newX = (chunkX - 32) * 16;
        int newZ = (chunkZ - 32) * 16;
        // When the window moves, the map is redrawn from the cache at the new offsets; chunks now
        // outside the 1024 window are skipped by paintTile but stay cached.
        if (newX != originX || newZ != originZ) {
            originX = newX;
            originZ = newZ;
            texture.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
            surveyed.forEach(this::paintTile);
            dirty = true;
            footprintTexture.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
            footprintUpdates.clear();
            // Every known home must be repainted at its new texture offset.
            footprintUpdates.addAll(homes.keySet());
            footprintDirty = true;
        }
        // The previous batch belongs to the old token, so its footprint payload can no longer
        // arrive.
        pendingFootprintBatch = List.of();
        token = AtlasClient.nextToken();
        complete = false;
        // Long fallback delay in case no response ever comes; responses shorten it.
        refresh = 1600;
        // The dimension recorded here is compared on every incoming payload and on each tick.
        dimension = minecraft.level.dimension().identifier().toString();
        AtlasClient.send(new AtlasPayloads.Request(token, chunkX, chunkZ, operator, altitude));
    }

    public void accept(AtlasPayloads.Response response) {
        if (texture == null || response.token() != token || minecraft.level == null
                || !dimension.equals(minecraft.level.dimension().identifier().toString())) return;
        canOperate = response.canOperate();
        // The server refused operator mode, so the view drops to the inhabitant view and asks
        // again under the same rules.
        if (operator && !canOperate) {
            operator = false;
            dragging = false;
            navigable = false;
            clear();
            request();
            return;
        }
        // On "retry" the current picture and status are kept and another request goes out after 12
        // ticks.
        if (response.status().equals("retry")) {
            complete = true;
            refresh = 12;
            return;
        }
        navigable = response.status().equals("ready") || response.status().equals("full");
        status = response.status();
        complete = response.done();
        // Any other status wipes the map; clear resets status to "loading", so the server status
        // is restored afterwards for the centered message.
        if (!status.equals("ready") && !status.equals("full")) {
            dragging = false;
            clear();
            status = response.status();
            complete = true;
            return;
        }
        // Remembers which chunks this batch covered, so footprints missing from the following home
        // payload can be removed.
        if (!response.tiles().isEmpty()) pendingFootprintBatch = response.tiles().stream()
                .map(tile -> new AtlasStore.Key(tile.x(), tile.z())).toList();
        for (AtlasStore.Tile tile : response.tiles()) {
            int x = tile.x() * 16 - originX, z = tile.z() * 16 - originZ;
            // Tiles outside the current 1024-block window are neither painted nor cached.
            if (x < 0 || z < 0 || x + 16 > SIZE || z + 16 > SIZE) continue;
            AtlasStore.Key key = new AtlasStore.Key(tile.x(), tile.z());
            byte[] colors = tile.colors();
            byte[] before = surveyed.put(key, colors);
            // For a new key before is null, so the comparison fails and the tile is always
            // painted.
            if (!Arrays.equals(before, colors)) {
                paintTile(key, colors);
                dirty = true;
                if (homes.containsKey(key)) footprintUpdates.add(key);
            }
            // The cache is capped at 16384 chunks; the oldest-inserted entry goes first, and its
            // home is dropped and queued so the footprint pixels are erased.
            while (surveyed.size() > 16384) {
                AtlasStore.Key evicted = surveyed.pollFirstEntry().getKey();
                if (homes.remove(evicted) != null) footprintUpdates.add(evicted);
            }
        }
        tiles = surveyed.size();
        // After the final batch, the next poll is scheduled with the longer delay.
        if (complete) refresh = status.equals("retry") ? 12 : 100;
    }

    private void paintTile(AtlasStore.Key key, byte[] colors) {
        // Colors are 256 bytes in row-major order, index dz×16+dx; with origin −528, chunk −1
        // starts at texture x 512.
        int x = key.x() * 16 - originX, z = key.z() * 16 - originZ;
        if (x < 0 || z < 0 || x + 16 > SIZE || z + 16 > SIZE) return;
        for (int dz = 0; dz < 16; dz++) for (int dx = 0; dx < 16; dx++) {
            int packed = Byte.toUnsignedInt(colors[dz * 16 + dx]);
            // packed ids below 4 carry no map color and stay transparent
            texture.getPixels().setPixel(x + dx, z + dz, packed < 4 ? 0 : MapColor.getColorFromPackedId(packed));
        }
    }

    @Override
    public void tick() {
        // The screen closes itself once the player, the level or the progression state is gone.
        if (minecraft.player == null || minecraft.level == null || !ProgressionClient.active()) {
            onClose();
            return;
        }
        // After a dimension change the old map is discarded; recenter sends a request that records
        // the new dimension.
        if (!dimension.equals(minecraft.level.dimension().identifier().toString())) {
            navigable = false;
            dragging = false;
            clear();
            recenter();
        }
        // A release event may never arrive while the window lacks focus, so the drag is ended here
        // and a request follows soon.
        if (dragging && !minecraft.isWindowActive()) {
            dragging = false;
            refresh = 6;
        }
        if (dirty && texture != null) {
            texture.upload();
            dirty = false;
        }
        if (!dragging && --refresh <= 0) request();
    }

    private boolean inside(double x, double y) {
        return x >= 0.0 && x < width && y >= 0.0 && y < height;
    }

    private boolean overControl(double x, double y) {
        // Hit test over visible buttons only, used to give buttons priority for clicks, scroll and
        // tooltips and to hide markers drawn under them.
        return children().stream().anyMatch(child -> child instanceof Button b
                && b.visible && x >= b.getX() && x < b.getRight() && y >= b.getY() && y < b.getBottom());
    }

    private double mapCenterY() {
        // The vertical map center is the middle of the focus square, while the horizontal center
        // is the screen middle.
        return focusY + focusSize / 2.0;
    }

    private double clampZoom(double value) {
        // Right after a request the center lies in chunk 32 of 64, so the texture reaches at least
        // 496 blocks on each side; the minimum zoom makes extent/zoom ≤ 992, keeping the screen
        // covered. Width 1200, height 600, center 300 gives a minimum of 1200/992 ≈ 1.21.
        double extent = Math.max(width, 2.0 * Math.max(mapCenterY(), height - mapCenterY()));
        return Math.clamp(value, Math.min(8.0, Math.max(0.75, extent / 992.0)), 8.0);
    }

    private boolean readable() { return navigable; }

    private void changeZoom(double next, double x, double y) {
        // The anchor's world position, center + offset/zoom, stays the same before and after; an
        // offset of 100 pixels going from zoom 2 to 3 moves the center by 100×(0.5−0.333) ≈ 16.7
        // blocks.
        double after = clampZoom(next);
        centerX += (x - width / 2.0) * (1.0 / zoom - 1.0 / after);
        centerZ += (y - mapCenterY()) * (1.0 / zoom - 1.0 / after);
        zoom = after;
        refresh = 6;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (overControl(event.x(), event.y())) return super.mouseClicked(event, doubleClick);
        // Button 1 starts a pan only over a navigable map; clearing focus and the screen's own
        // drag state keeps the drag events from reaching a widget.
        if (event.button() == 1 && inside(event.x(), event.y()) && readable()) {
            setFocused(null);
            setDragging(false);
            dragging = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging && event.button() == 1) {
            dragging = false;
            refresh = 6;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging && event.button() == 1) {
            // Screen deltas are divided by zoom to get blocks and subtracted, so the map follows
            // the cursor.
            centerX -= dx / zoom;
            centerZ -= dy / zoom;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (inside(x, y) && !overControl(x, y) && readable()) {
            changeZoom(zoom * Math.pow(1.25, vertical), x, y);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keyboard panning works only on a navigable map; key code 74 recenters, and the four
        // other handled codes shift X or Z by 32/zoom blocks, one chunk at zoom 2.
        if (readable()) switch (event.key()) {
            case 74 -> {
                recenter();
                return true;
            }
            case 80 -> centerX -= 32.0 / zoom;
            case 79 -> centerX += 32.0 / zoom;
            case 82 -> centerZ -= 32.0 / zoom;
            case 81 -> centerZ += 32.0 / zoom;
            default -> {
                return super.keyPressed(event);
            }
        }
        else return super.keyPressed(event);
        // Any pan handled by the switch brings the next request forward.
        refresh = 6;
        return true;
    }

    @Override
    protected boolean showsFrameSeparators() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Uploading here as well lets new tiles show on the frame drawn before the next tick.
        if (dirty && texture != null) {
            texture.upload();
            dirty = false;
        }
        graphics.enableScissor(0, 0, width, height);
        if (texture != null && readable()) {
            // The whole texture is drawn stretched to SIZE×zoom pixels at the screen position of
            // the origin; layers follow in order: tiles, footprints, grid, markers, player.
            int x = screenX(originX), y = screenZ(originZ);
            graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0.0F, 0.0F,
                    (int) (SIZE * zoom), (int) (SIZE * zoom), SIZE, SIZE, SIZE, SIZE);
            renderFootprints(graphics);
            if (grid) renderGrid(graphics);
            renderMarkers(graphics);
            renderInhabitant(graphics);
        }
        graphics.disableScissor();
    }

    private void renderInhabitant(GuiGraphicsExtractor graphics) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        int px = screenX(player.getX()), pz = screenZ(player.getZ());
        int color = ProgressionClient.identity == null ? 0xffffffff
                : 0xff000000 | ProgressionClient.identity.color();
        double yaw = Math.toRadians(player.getYRot());
        // Dots 2 to 8 pixels from the player along the facing direction, using Minecraft's yaw
        // convention where yaw 0 faces +Z; each dot is a white pixel inside a 3×3 black square.
        for (int i = 2; i < 9; i++) {
            int ax = px - (int) Math.round(Math.sin(yaw) * i);
            int az = pz + (int) Math.round(Math.cos(yaw) * i);
            graphics.fill(ax - 1, az - 1, ax + 2, az + 2, 0xff000000);
            graphics.fill(ax, az, ax + 1, az + 1, 0xffffffff);
        }
        Identifier sprite = minecraft.gui.hud.getWaypointStyles()
                .get(WaypointStyleAssets.DEFAULT).sprite(0.0F);
        // The waypoint sprite is tinted with the identity color forced opaque, or white when no
        // identity is set.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, px - 4, pz - 4, 9, 9, color);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, "N ↑", focusX + 6, focusY + 6, 0xffffffff);
        Component layerLabel = label("altitude", altitude);
        graphics.fill(5, contentTop + 94, 12 + font.width(layerLabel), contentTop + 107, 0xa0101720);
        graphics.text(font, layerLabel, 8, contentTop + 96, 0xffffffff);
        // The centered message appears while the map is not navigable or nothing has arrived; on a
        // navigable "ready" or "full" map it reads as empty for the layer, otherwise the status
        // itself is the key.
        if (!readable() || tiles == 0 && markers.isEmpty()) {
            Component message = label(readable() && (status.equals("ready") || status.equals("full"))
                    ? altitude == AtlasAltitude.SURFACE ? "empty" : "altitude_empty" : status);
            // Text width stays between 64 and 240 pixels, within the map square and clear of both
            // button columns.
            int textWidth = Math.max(64, Math.min(240, Math.min(focusSize - 24, width - 224)));
            int textHeight = font.split(message, textWidth).size() * font.lineHeight;
            int x = (width - textWidth) / 2, y = (int) mapCenterY() - textHeight / 2;
            graphics.fill(x - 8, y - 7, x + textWidth + 8, y + textHeight + 7, 0xc0101720);
            graphics.textWithWordWrap(font, message, x, y, textWidth, 0xffe0e6ee);
        }
        renderCoordinates(graphics, mouseX, mouseY);
        // A marker tooltip takes priority, and the footprint tooltip is shown only when none was
        // set.
        if (!renderMarkerHint(graphics, mouseX, mouseY)) renderFootprintHint(graphics, mouseX, mouseY);
    }

    public void accept(AtlasMarkerPayload payload) {
        if (payload.token() != token || !readable() || minecraft.level == null
                || !dimension.equals(minecraft.level.dimension().identifier().toString())) return;
        // Each payload replaces the whole marker list.
        markers = payload.markers();
    }

    private Component markerName(AtlasMarker marker) {
        return marker.name().isBlank() ? label("marker_" + marker.kind()) : Component.literal(marker.name());
    }

    private void renderMarkers(GuiGraphicsExtractor g) {
        TextureAtlas atlas = minecraft.getAtlasManager()
                .getAtlasOrThrow(AtlasIds.MAP_DECORATIONS);
        for (AtlasMarker marker : markers) {
            // Markers point at the block center and are skipped when more than 10 pixels off
            // screen or under a button.
            int x = screenX(marker.x() + 0.5), y = screenZ(marker.z() + 0.5);
            if (x < -10 || x > width + 10 || y < -10 || y > height + 10 || overControl(x, y)) continue;
            // The marker's sprite string is parsed as an identifier and looked up in the map
            // decorations atlas.
            TextureAtlasSprite sprite = atlas.getSprite(Identifier.parse(marker.sprite()));
            g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x - 5, y - 5, 10, 10);
            if (!marker.name().isBlank()) {
                // Names are cut to 120 pixels, and the backing box is centered on the marker below
                // its icon.
                String name = font.plainSubstrByWidth(marker.name(), 120);
                int w = font.width(name);
                g.fill(x - w / 2 - 2, y + 6, x + (w + 1) / 2 + 2, y + 17, 0xa0101720);
                g.text(font, name, x - w / 2, y + 7, 0xffffffff);
            }
        }
    }

    private boolean renderMarkerHint(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Returning true tells the caller a tooltip was set for this frame.
        if (!readable() || dragging || overControl(mouseX, mouseY)) return false;
        for (AtlasMarker marker : markers) {
            int x = screenX(marker.x() + 0.5), y = screenZ(marker.z() + 0.5);
            // The first marker whose point is within 7 pixels on both axes wins.
            if (Math.abs(mouseX - x) > 7 || Math.abs(mouseY - y) > 7) continue;
            ArrayList<Component> lines = new ArrayList<>();
            lines.add(markerName(marker));
            // Y appears only for markers that carry one.
            lines.add(Component.literal("X " + marker.x() + (marker.y() == null ? "" : "  Y " + marker.y())
                    + "  Z " + marker.z()));
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private void renderCoordinates(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean pointer = inside(mouseX, mouseY) && !overControl(mouseX, mouseY) && readable();
        // Shows the block under the cursor when pointing at the map, otherwise the map center;
        // centerX 100, zoom 2 and the mouse 40 pixels right of center give X 120.
        int wx = (int) Math.floor(centerX + (pointer ? (mouseX - width / 2.0) / zoom : 0.0));
        int wz = (int) Math.floor(centerZ + (pointer ? (mouseY - mapCenterY()) / zoom : 0.0));
        String coords = "X " + wx + "  Z " + wz + "  ·  " + String.format(Locale.ROOT, "%.1f×", zoom);
        Component state = label(operator ? "operator_status" : "inhabitant_status");
        int textWidth = Math.min(width - 24, Math.max(font.width(coords), font.width(state)));
        int y = height - 58;
        graphics.fill(5, y - 4, 17 + textWidth, y + 24, 0xa0101720);
        graphics.text(font, coords, 11, y, 0xffffffff);
        graphics.text(font, state, 11, y + 13, operator ? 0xffffc36b : 0xffbdd2e3);
        // A "full" status adds a warning strip above the coordinate box.
        if (status.equals("full")) {
            Component full = label("full");
            int fw = Math.min(width - 24, font.width(full));
            graphics.fill(5, y - 20, 17 + fw, y - 5, 0xc0101720);
            graphics.text(font, full, 11, y - 17, 0xffffbb66);
        }
    }

    public void accept(AtlasDemeurePayload payload) {
        // Homes arrive after the tile batch of the same token and are applied only while that
        // token is current.
        if (payload.token() != token || !readable() || minecraft.level == null
                || !dimension.equals(minecraft.level.dimension().identifier().toString())) return;
        HashSet<AtlasStore.Key> received = new HashSet<>();
        for (AtlasDemeurePayload.Footprint home : payload.footprints()) {
            AtlasStore.Key key = new AtlasStore.Key(home.x(), home.z());
            received.add(key);
            // Homes for chunks absent from the tile cache are ignored, yet they still count as
            // received.
            if (!surveyed.containsKey(key)) continue;
            AtlasDemeurePayload.Footprint previous = homes.put(key, home);
            // A home that is new or has a new color is queued for repaint.
            if (previous == null || previous.color() != home.color()) footprintUpdates.add(key);
        }
        // Homes in the last tile batch that this payload left out are removed and their pixels
        // queued for erasing.
        for (AtlasStore.Key key : pendingFootprintBatch) {
            if (!received.contains(key) && homes.remove(key) != null) footprintUpdates.add(key);
        }
        // Clearing the batch keeps a second payload from removing homes again.
        pendingFootprintBatch = List.of();
    }

    private int screenX(double world) {
        // Inverse of the pointer mapping in renderCoordinates: block offset from the center times
        // zoom, added to the screen middle.
        return (int) Math.round(width / 2.0 + (world - centerX) * zoom);
    }

    private int screenZ(double world) {
        return (int) Math.round(mapCenterY() + (world - centerZ) * zoom);
    }

    private void renderGrid(GuiGraphicsExtractor g) {
        // Chunk indices spanning the visible area, widened by one chunk so a line is drawn at the
        // far edge.
        int minX = Math.floorDiv((int) Math.floor(centerX - (width / 2.0) / zoom), 16);
        int maxX = Math.floorDiv((int) Math.ceil(centerX + (width / 2.0) / zoom), 16) + 1;
        int minZ = Math.floorDiv((int) Math.floor(centerZ - mapCenterY() / zoom), 16);
        int maxZ = Math.floorDiv((int) Math.ceil(centerZ + (height - mapCenterY()) / zoom), 16) + 1;
        for (int x = minX; x <= maxX; x++) {
            int sx = screenX(x * 16.0);
            g.fill(sx, 0, sx + 1, height, 0x407a91a0);
        }
        for (int z = minZ; z <= maxZ; z++) {
            int sy = screenZ(z * 16.0);
            g.fill(0, sy, width, sy + 1, 0x407a91a0);
        }
    }

    private void renderFootprints(GuiGraphicsExtractor g) {
        // Queued repaints accumulate while the overlay is off and are applied all at once when it
        // is next shown.
        if (!footprints || footprintTexture == null) return;
        for (AtlasStore.Key key : footprintUpdates) paintFootprint(key);
        footprintUpdates.clear();
        if (footprintDirty) {
            footprintTexture.upload();
            footprintDirty = false;
        }
        // The footprint texture is drawn at the same position and scale as the tile texture, so
        // the two layers line up.
        if (!homes.isEmpty()) g.blit(RenderPipelines.GUI_TEXTURED, FOOTPRINT_TEXTURE,
                screenX(originX), screenZ(originZ), 0.0F, 0.0F,
                (int) (SIZE * zoom), (int) (SIZE * zoom), SIZE, SIZE, SIZE, SIZE);
    }

    private void paintFootprint(AtlasStore.Key key) {
        int left = key.x() * 16 - originX, top = key.z() * 16 - originZ;
        if (left < 0 || top < 0 || left + 16 > SIZE || top + 16 > SIZE) return;
        AtlasDemeurePayload.Footprint home = homes.get(key);
        byte[] colors = surveyed.get(key);
        NativeImage pixels = footprintTexture.getPixels();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            // A pixel stays transparent wherever the map tile is transparent, so footprints follow
            // the surveyed terrain; the edge ring gets alpha 0xa0 and the inside 0x25, over the
            // home color's lower bits.
            int color = home == null || colors == null || Byte.toUnsignedInt(colors[z * 16 + x]) < 4 ? 0
                    : ((x == 0 || z == 0 || x == 15 || z == 15 ? 0xa0000000 : 0x25000000) | home.color());
            // Only changed pixels mark the texture dirty, so repainting unchanged homes causes no
            // upload.
            if (pixels.getPixel(left + x, top + z) != color) {
                pixels.setPixel(left + x, top + z, color);
                footprintDirty = true;
            }
        }
    }

    private void renderFootprintHint(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!footprints || !readable() || dragging || !inside(mouseX, mouseY)
                || overControl(mouseX, mouseY)) return;
        int wx = (int) Math.floor(centerX + (mouseX - width / 2.0) / zoom);
        int wz = (int) Math.floor(centerZ + (mouseY - mapCenterY()) / zoom);
        // floorDiv and floorMod keep negative blocks in the right chunk: wx −1 is chunk −1, column
        // 15.
        AtlasStore.Key key = new AtlasStore.Key(Math.floorDiv(wx, 16), Math.floorDiv(wz, 16));
        byte[] colors = surveyed.get(key);
        // No tooltip appears over chunks not yet surveyed or over pixels whose color byte is zero.
        if (colors == null || colors[Math.floorMod(wz, 16) * 16 + Math.floorMod(wx, 16)] == 0) return;
        AtlasDemeurePayload.Footprint home = homes.get(key);
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(label("chunk", key.x(), key.z()));
        if (home == null) lines.add(label("demeure_none"));
        else {
            lines.add(label("state." + home.state()));
            // Player-led homes show the player label; other kinds use a translated subject name.
            Component leader = home.kind().equals("player") ? Component.literal(home.label())
                    : label("subject." + home.kind());
            lines.add(label("influence", leader, home.percent()));
        }
        lines.add(label("demeure_hint"));
        g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    public int renderedPixelAt(int worldX, int worldZ) {
        // Reads the painted texture at a world block, returning 0 outside the current window or
        // after the texture is released.
        int x = worldX - originX, z = worldZ - originZ;
        return texture == null || x < 0 || z < 0 || x >= SIZE || z >= SIZE
                ? 0 : texture.getPixels().getPixel(x, z);
    }

    public int knownPixels() {
        // Counts nonzero color bytes across all cached tiles, skipping columns with no surveyed
        // color.
        return surveyed.values().stream().mapToInt(colors -> {
            int n = 0;
            for (byte color : colors) if (color != 0) n++;
            return n;
        }).sum();
    }

    public int footprintCount() {
        return homes.size();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        markers = List.of();
        dragging = false;
        navigable = false;
        surveyed.clear();
        homes.clear();
        footprintUpdates.clear();
        pendingFootprintBatch = List.of();
        // On close a request with token 0 and centered on chunk 0,0 is sent without the operator
        // flag.
        AtlasClient.send(new AtlasPayloads.Request(0, 0, 0, false));
        if (texture != null) {
            // Releasing the textures nulls the fields, so a late accept returns early instead of
            // painting.
            minecraft.getTextureManager().release(TEXTURE);
            texture = null;
        }
        if (footprintTexture != null) {
            minecraft.getTextureManager().release(FOOTPRINT_TEXTURE);
            footprintTexture = null;
        }
        super.removed();
    }

    public int observedTiles() {
        return tiles;
    }

    /**
     * True after a retry reply, the final tile batch or any non-map status.
     */
    public boolean isComplete() {
        return complete;
    }

    public double centerX() { return centerX; }

    public double zoom() { return zoom; }

    public int altitude() {
        return altitude;
    }

    public List<AtlasMarker> markers() {
        return markers;
    }

    public String status() {
        return status;
    }

}
