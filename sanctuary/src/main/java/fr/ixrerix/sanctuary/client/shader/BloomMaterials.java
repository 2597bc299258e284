/*
 * Turns block sprite textures into grey emission masks, one 68x68 tile per distinct sprite, ore
 * flag and full-emission flag, packed into a 16x16-tile dynamic texture that is created on first
 * need. slot() reads the sprite's first frame, samples it down to at most 64x64 and builds a mask
 * with mask(). An optional "_e" texture can replace that mask, and slot() then writes the tile
 * with a two-pixel edge border and caches the result by key. ore() and candidate() decide which
 * block states are worth scanning, and host() caches the colours of the surrounding rock so ore
 * inclusions can be told apart from stone. atlas() uploads pending pixel writes before handing out
 * the texture, and close() frees it and empties every cache.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.platform.NativeImage;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.state.BlockState;

/** Builds per-sprite emissive masks from resource-pack textures into one shared atlas. */
final class BloomMaterials implements AutoCloseable {
    /**
     * Each tile is the 64-pixel mask plus a 2-pixel border on every side, so 16 tiles span 1088
     * pixels and the atlas holds 16 × 16 = 256 tiles, matching MAX_SPRITES.
     */
    static final int TILE = 68;
    static final int INNER = 64;
    static final int SIZE = 16 * TILE;
    static final int MAX_SPRITES = 256;

    /**
     * Top-left pixel of a tile in the atlas; empty means the mask has no lit pixel or the atlas
     * was full, and callers then skip the quad.
     */
    record Slot(int x, int y, boolean empty) {
        /**
         * Maps a 0..1 position in the sprite to atlas U inside the border: local 0.5 in the tile
         * at x = 68 gives (68 + 2 + 32) / 1088 ≈ 0.094, and values outside 0..1 clamp to the tile
         * edge.
         */
        float u(float local) {
            return (x + 2 + Math.clamp(local, 0f, 1f) * INNER) / SIZE;
        }

        float v(float local) {
            return (y + 2 + Math.clamp(local, 0f, 1f) * INNER) / SIZE;
        }
    }

    /**
     * Keyed by sprite name plus both flags, because one sprite gets a different mask for each flag
     * pair; the map's size is also the index of the next tile.
     */
    private final Map<String, Slot> slots = new HashMap<>();
    /**
     * Identity map over shared block state instances, so each state's ore test runs once.
     */
    private final Map<BlockState, Boolean> ores = new IdentityHashMap<>();
    private final Map<Identifier, int[]> hosts = new HashMap<>();
    private DynamicTexture atlas;
    private boolean dirty;
    private static final Set<String> ORES = Set.of("iron", "copper", "redstone", "lapis", "diamond", "emerald", "ruby",
            "sapphire", "quartz", "gold");

    /**
     * Only minecraft and sanctuary blocks qualify. The deepslate_ or nether_ prefix is dropped
     * first, so deepslate_iron_ore becomes iron_ore, loses its four-character _ore suffix and
     * matches iron.
     */
    boolean ore(BlockState state) {
        return ores.computeIfAbsent(state, s -> {
            Identifier id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
            if (!id.getNamespace().equals("minecraft") && !id.getNamespace().equals("sanctuary")) return false;
            String p = id.getPath().replaceFirst("^(deepslate_|nether_)", "");
            return p.endsWith("_ore") && ORES.contains(p.substring(0, p.length() - 4));
        });
    }

    boolean candidate(BlockState state) {
        return ore(state) || state.getLightEmission() > 0 || state.emissiveRendering();
    }

    /**
     * Returns the cached tile for this key or builds a new one. Once 256 keys exist it returns an
     * uncached empty slot, so those sprites never glow. A texture that cannot be read is logged
     * and its key is still cached as empty.
     */
    Slot slot(TextureAtlasSprite sprite, boolean ore, boolean fullEmission) {
        String key = sprite.contents().name() + ":" + ore + ":" + fullEmission;
        Slot cached = slots.get(key);
        if (cached != null) return cached;
        if (slots.size() >= MAX_SPRITES) return new Slot(0, 0, true);
        // Tiles fill row by row: index 17 lands at x = 68, y = 68.
        int index = slots.size(), x = index % 16 * TILE, y = index / 16 * TILE;
        if (atlas == null) {
            atlas = new DynamicTexture("Sanctuary emissive masks", SIZE, SIZE, false);
            atlas.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
        }

        boolean any = false;
        Identifier id = sprite.contents().name();
        try (NativeImage image = read(id)) {
            // Capping by the sprite's size keeps only the first frame of an animated strip, whose
            // image is taller than one frame.
            int frameWidth = Math.min(image.getWidth(), sprite.contents().width());
            int frameHeight = Math.min(image.getHeight(), sprite.contents().height());
            int w = Math.min(INNER, frameWidth), h = Math.min(INNER, frameHeight);
            int[] colors = new int[w * h];
            for (int iy = 0; iy < h; iy++)
                for (int ix = 0; ix < w; ix++)
                    colors[iy * w + ix] = image.getPixel(ix * frameWidth / w, iy * frameHeight / h);
            int[] mask = mask(id, colors, w, h, ore, fullEmission);
            // An _e texture replaces the computed mask: each value is alpha times the brightest
            // channel over 255, so a pixel with alpha 128 and red 255 gives 128.
            Optional<Resource> override = Minecraft.getInstance().getResourceManager().getResource(texture(id.withSuffix("_e")));
            if (override.isPresent()) {
                try (InputStream stream = override.get().open(); NativeImage explicit = NativeImage.read(stream)) {
                    for (int iy = 0; iy < h; iy++)
                        for (int ix = 0; ix < w; ix++) {
                            int c = explicit.getPixel(ix * explicit.getWidth() / w, iy * Math.min(explicit.getHeight(), frameHeight) / h);
                            mask[iy * w + ix] = (c >>> 24) * Math.max(c >> 16 & 0xff, Math.max(c >> 8 & 0xff, c & 0xff)) / 255;
                        }
                }
            }
            // Offsets 2..65 spread across the mask and the border clamps to the edge: for w = 16,
            // ix = 67 gives 65 * 16 / 64 = 16, clamped to column 15. Each value becomes an opaque
            // grey pixel.
            for (int iy = 0; iy < TILE; iy++)
                for (int ix = 0; ix < TILE; ix++) {
                    // The 2-pixel border repeats the nearest edge pixel.
                    int value = mask[Math.clamp((iy - 2) * h / INNER, 0, h - 1) * w +
                            Math.clamp((ix - 2) * w / INNER, 0, w - 1)];
                    any |= value > 0;
                    atlas.getPixels().setPixel(x + ix, y + iy, 0xFF000000 | value * 0x010101);
                }
        } catch (IOException exception) {
            SanctuaryMod.LOGGER.warn("Cannot analyse emissive texture {}", id, exception);
        }
        Slot result = new Slot(x, y, !any);
        slots.put(key, result);
        dirty = true;
        return result;
    }

    /**
     * Returns one 0..255 value per sampled pixel, row-major. Pixels with alpha under 128 stay 0;
     * ore sprites get a binary mask of coloured inclusions, other sprites a brightness ramp.
     */
    int[] mask(Identifier id, int[] colors, int width, int height, boolean ore, boolean fullEmission) {
        int[] result = new int[colors.length];
        String name = id.getPath();
        boolean quartz = name.contains("quartz"), nether = name.contains("nether_gold") || quartz;
        // The host rock texture is inferred from the sprite name.
        int[] host = ore ? host(nether ? "netherrack" : name.contains("deepslate") ? "deepslate" : "stone") : new int[0];
        // Workstation textures that never glow on their own.
        boolean structural = !ore && !fullEmission && (
                name.contains("furnace_side") || name.contains("furnace_top") || name.contains("smoker_side") || name.contains("smoker_top") ||
                        name.contains("smoker_bottom") || name.contains("campfire_log") && !name.contains("lit") ||
                        name.contains("respawn_anchor_side") || name.contains("respawn_anchor_bottom"));
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            if (c >>> 24 < 128 || structural) continue;
            if (ore) {
                // Chebyshev distance to the closest host rock colour, starting at 255 so an empty
                // host array rejects nothing.
                int difference = 255;
                for (int base : host) {
                    int br = base >> 16 & 255, bg = base >> 8 & 255, bb = base & 255;
                    difference = Math.min(difference, Math.max(Math.abs(r - br), Math.max(Math.abs(g - bg), Math.abs(b - bb))));
                }
                // Overworld ores need only a slight tint, a channel spread of at least 10; nether
                // quartz needs green and blue close to red, and nether gold a warm orange with
                // green above 1.45 times blue.
                boolean inclusion = nether
                        ? quartz ? g > r * .65 && b > r * .5 && max > 110 : r > 110 && g > 75 && g > b * 1.45
                        : max - min >= 10;
                if (inclusion && difference >= 10) result[i] = 255;
            } else {
                // Ramp on the brightest channel from 100 (0) to 210 (1): max 155 gives 0.5, stored
                // as 128.
                float value = fullEmission ? 1 : Math.clamp((max - 100) / 110f, 0, 1);
                // Torches, furnaces, smokers and campfires only glow on saturated pixels.
                if (name.contains("torch") || name.contains("furnace") || name.contains("smoker") || name.contains("campfire"))
                    value *= Math.clamp((max - min - 35) / 65f, 0, 1);
                result[i] = Math.round(value * 255);
            }
        }
        if (ore && !nether) {
            // Near-white pixels next to an inclusion join the mask.
            int[] seed = result.clone();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (seed[y * width + x] == 0) {
                        int c = colors[y * width + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                        if (c >>> 24 < 128 || Math.min(r, Math.min(g, b)) < 215) continue;
                        for (int dy = -1; dy <= 1; dy++)
                            for (int dx = -1; dx <= 1; dx++)
                                if (x + dx >= 0 && x + dx < width && y + dy >= 0 && y + dy < height && seed[(y + dy) * width + x + dx] > 0)
                                    result[y * width + x] = 255;
                    }
        }
        return result;
    }

    /**
     * Samples the rock texture to at most 64x64 and keeps each distinct ARGB value in first-seen
     * order; an unreadable texture yields an empty array, which is cached too.
     */
    private int[] host(String name) {
        return hosts.computeIfAbsent(Identifier.withDefaultNamespace("block/" + name), id -> {
            try (NativeImage image = read(id)) {
                LinkedHashSet<Integer> values = new LinkedHashSet<>();
                for (int y = 0; y < Math.min(INNER, image.getHeight()); y++)
                    for (int x = 0; x < Math.min(INNER, image.getWidth()); x++)
                        values.add(image.getPixel(x * image.getWidth() / Math.min(INNER, image.getWidth()),
                                y * image.getHeight() / Math.min(INNER, image.getHeight())));
                return values.stream().mapToInt(Integer::intValue).toArray();
            } catch (IOException exception) {
                return new int[0];
            }
        });
    }

    static Identifier texture(Identifier id) {
        return Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
    }
    static NativeImage read(Identifier id) throws IOException {
        try (InputStream stream = Minecraft.getInstance().getResourceManager().getResourceOrThrow(texture(id)).open()) {
            return NativeImage.read(stream);
        }
    }

    /**
     * Uploads pending tile writes once; returns null before the first slot() call creates the
     * atlas and after close().
     */
    DynamicTexture atlas() {
        if (dirty) {
            atlas.upload();
            dirty = false;
        }
        return atlas;
    }

    int count() {
        return slots.size();
    }
    /**
     * After this the next slot() starts again at tile 0 with a fresh atlas.
     */
    @Override
    public void close() {
        if (atlas != null) {
            atlas.close();
            atlas = null;
        }
        slots.clear();
        ores.clear();
        hosts.clear();
        dirty = false;
    }
}
