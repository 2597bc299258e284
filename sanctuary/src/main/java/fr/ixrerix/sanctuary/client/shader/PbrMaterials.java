package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.platform.NativeImage;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds per-sprite material maps from resource-pack textures into one shared atlas, laid out like
 * the emissive masks: red is height (the texel's luminance stretched over the sprite's range),
 * green is roughness (low where a texel stands out from its neighbours' mean), blue is a specular
 * hint for bright, unsaturated texels, alpha is the texel's coverage.
 */
final class PbrMaterials implements AutoCloseable {
    /**
     * Shares the emissive mask layout so both atlases use the same tile positions and UV math.
     */
    static final int TILE = BloomMaterials.TILE;
    static final int INNER = BloomMaterials.INNER;
    static final int SIZE = BloomMaterials.SIZE;
    static final int MAX_SPRITES = BloomMaterials.MAX_SPRITES;

    /** Same layout as the emissive slots: u and v skip the 2-pixel border of the tile. */
    record Slot(int x, int y, boolean empty) {
        /**
         * Adds the 2-pixel border and clamps local to 0..1, so a sample never reaches a
         * neighbouring tile.
         */
        float u(float local) {
            return (x + 2 + Math.clamp(local, 0f, 1f) * INNER) / SIZE;
        }

        float v(float local) {
            return (y + 2 + Math.clamp(local, 0f, 1f) * INNER) / SIZE;
        }
    }

    private final Map<Identifier, Slot> slots = new HashMap<>();
    /**
     * Keyed by instance identity; the test result is cached per state.
     */
    private final Map<BlockState, Boolean> candidates = new IdentityHashMap<>();
    private DynamicTexture atlas;
    private boolean dirty;
    private int analyses;

    /** Solid, non-emissive blocks get materials; liquids, air and light sources are left to the other passes. */
    boolean candidate(BlockState state) {
        return candidates.computeIfAbsent(state, s -> !s.isAir() && !s.liquid() && s.getLightEmission() == 0 && s.canOcclude());
    }

    /** Slots are keyed by sprite; past 256 tiles every new request gets an empty slot that is not cached. */
    Slot slot(TextureAtlasSprite sprite, BlockState state) {
        Identifier id = sprite.contents().name();
        Slot cached = slots.get(id);
        if (cached != null) return cached;
        // A full atlas returns an uncached empty slot, so each later call checks again but reads
        // no texture.
        if (slots.size() >= MAX_SPRITES) return new Slot(0, 0, true);
        // Sixteen tiles per row; index 17 is column 1, row 1, so x and y are both TILE.
        int index = slots.size(), x = index % 16 * TILE, y = index / 16 * TILE;
        if (atlas == null) {
            atlas = new DynamicTexture("Sanctuary PBR materials", SIZE, SIZE, false);
            // Cleared to zero so unused tiles have alpha 0.
            atlas.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
        }
        boolean any = false;
        // Counts read attempts, failed ones included.
        analyses++;
        try (NativeImage image = BloomMaterials.read(id)) {
            // Only the first frame of an animation strip is read.
            int frameWidth = Math.min(image.getWidth(), sprite.contents().width());
            int frameHeight = Math.min(image.getHeight(), sprite.contents().height());
            // Larger frames are sampled nearest-neighbour: a 32-wide frame with w 16 takes every
            // second column.
            int w = Math.min(INNER, frameWidth), h = Math.min(INNER, frameHeight);
            int[] colors = new int[w * h];
            for (int iy = 0; iy < h; iy++)
                for (int ix = 0; ix < w; ix++)
                    colors[iy * w + ix] = image.getPixel(ix * frameWidth / w, iy * frameHeight / h);
            int[] material = analyse(colors, w, h);
            for (int iy = 0; iy < TILE; iy++)
                for (int ix = 0; ix < TILE; ix++) {
                    // The 2-pixel border repeats the nearest edge pixel.
                    int value = material[Math.clamp((iy - 2) * h / INNER, 0, h - 1) * w + Math.clamp((ix - 2) * w / INNER, 0, w - 1)];
                    // A tile with no covered texel becomes an empty slot.
                    any |= value >>> 24 > 0;
                    atlas.getPixels().setPixelABGR(x + ix, y + iy, value);
                }
        } catch (IOException exception) {
            // The slot is still cached, empty, so a failing texture is not read again.
            SanctuaryMod.LOGGER.warn("Cannot analyse material texture {}", id, exception);
        }
        Slot result = new Slot(x, y, !any);
        slots.put(id, result);
        // Marks the atlas for upload on the next atlas() call.
        dirty = true;
        return result;
    }

    /** Returns one packed ABGR-ordered value per pixel as the atlas stores it (alpha, blue, green, red). */
    static int[] analyse(int[] colors, int width, int height) {
        float[] luminance = new float[colors.length];
        float min = 1, max = 0;
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            // Rec. 709 luminance weights, scaled to 0..1.
            luminance[i] = (0.2126f * (c >> 16 & 255) + 0.7152f * (c >> 8 & 255) + 0.0722f * (c & 255)) / 255f;
            // Only texels with alpha 128 or more set the height range.
            if (c >>> 24 >= 128) {
                min = Math.min(min, luminance[i]);
                max = Math.max(max, luminance[i]);
            }
        }
        int[] result = new int[colors.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = y * width + x, c = colors[i];
                // Texels below alpha 128 stay 0, which leaves them uncovered.
                if (c >>> 24 < 128) continue;
                // A flat sprite with a range under 0.001 gets mid height 0.5.
                float heightValue = max - min < 1e-3f ? 0.5f : (luminance[i] - min) / (max - min);
                // Mean of the 4 wrapped neighbours; a texel far from it is a sharp detail.
                float mean = (luminance[y * width + (x + 1) % width] + luminance[y * width + (x + width - 1) % width]
                        + luminance[(y + 1) % height * width + x] + luminance[(y + height - 1) % height * width + x]) / 4f;
                // Example: a difference of 0.1 gives 0.6; differences of 0.2 or more hit the 0.2
                // floor.
                float roughness = Math.clamp(1f - Math.abs(luminance[i] - mean) * 4f, 0.2f, 1f);
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                int saturation = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                // Example: luminance 0.8 with saturation 48 gives 0.5 * 0.5 = 0.25.
                float specular = Math.clamp((luminance[i] - 0.6f) / 0.4f, 0f, 1f) * Math.clamp(1f - saturation / 96f, 0f, 1f);
                // Height sits in the low byte, so in the ABGR atlas it reads as red, and alpha is
                // always 255.
                result[i] = 0xFF000000 | Math.round(specular * 255) << 16 | Math.round(roughness * 255) << 8 | Math.round(heightValue * 255);
            }
        return result;
    }

    /** Uploads only after new tiles were drawn; null until slot() has created the atlas. */
    DynamicTexture atlas() {
        if (dirty && atlas != null) {
            atlas.upload();
            dirty = false;
        }
        return atlas;
    }

    int count() {
        return slots.size();
    }

    /** How many sprite textures were read since the last close. */
    int analyses() {
        return analyses;
    }

    @Override
    public void close() {
        if (atlas != null) {
            atlas.close();
            atlas = null;
        }
        slots.clear();
        candidates.clear();
        dirty = false;
        // Resetting the count lets analyses() report reads since this close.
        analyses = 0;
    }
}
