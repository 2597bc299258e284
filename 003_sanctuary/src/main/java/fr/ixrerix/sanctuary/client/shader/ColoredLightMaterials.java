/*
 * Maps each block state to a 24-bit RGB light colour and caches it. color() is the entry point: it
 * returns the cached value or computes one in analyse. analyse gives fixed colours to a few
 * vanilla block names and otherwise averages the sprites of the state's baked model. Each sprite's
 * colour comes from sample, which weights pixels by brightness and saturation, and normalize
 * rescales every result so its strongest channel is 255. clear() drops both caches so colours are
 * worked out again on the next lookup.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves a light colour per block state. Known vanilla light families get a
 * fixed colour; everything else is averaged from the bright, saturated pixels
 * of its model's sprites.
 */
final class ColoredLightMaterials {
    /**
     * Keyed by reference, which works because each block state is a single shared instance.
     */
    private final Map<BlockState, Integer> colors = new IdentityHashMap<>();
    /**
     * Per-sprite colours, shared across block states; -1 is stored for sprites that could not be
     * read or had no qualifying pixels, so they are not read again.
     */
    private final Map<Identifier, Integer> sprites = new HashMap<>();

    int color(final BlockState state) {
        return this.colors.computeIfAbsent(state, this::analyse);
    }

    private int analyse(final BlockState state) {
        final Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        final String path = block.getPath();
        // Order matters here: "soul_torch" must hit the soul_ test before the torch test to come
        // out blue, and "redstone_torch" must hit redstone before torch to come out red.
        if (block.getNamespace().equals("minecraft")) {
            if (path.startsWith("soul_")) return 0x55BDFF;
            if (path.contains("redstone")) return 0xFF3020;
            if (path.equals("pearlescent_froglight")) return 0xFFC0EC;
            if (path.equals("verdant_froglight")) return 0xB4FF82;
            if (path.equals("ochre_froglight")) return 0xFFCD72;
            if (path.contains("torch")
                    || path.equals("lantern")
                    || path.equals("fire")
                    || path.equals("campfire")
                    || path.equals("lava")) {
                return 0xFFAB55;
            }
        }

        // A random seeded with 0 makes the chosen model variant the same each time for a given
        // state.
        final var parts = new ArrayList<BlockStateModelPart>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state)
                .collectParts(RandomSource.create(0L), parts);
        final var seen = new HashSet<Identifier>();
        long red = 0;
        long green = 0;
        long blue = 0;
        int samples = 0;
        for (final BlockStateModelPart part : parts) {
            // Sides 0 to 5 index Direction.values(); side 6 passes null to fetch the quads that
            // belong to no face.
            for (int side = 0; side < 7; side++) {
                for (final BakedQuad quad
                        : part.getQuads(side == 6 ? null : Direction.values()[side])) {
                    final Identifier sprite = quad.materialInfo().sprite().contents().name();
                    // Each sprite counts once per state even when it covers several faces, so the
                    // average is taken over sprites rather than quads.
                    if (!seen.add(sprite)) continue;
                    final int color = this.sprites.computeIfAbsent(sprite, this::sample);
                    // A real colour is at most 0xFFFFFF and never negative, so only the -1 marker
                    // is skipped here.
                    if (color < 0) continue;
                    red += color >> 16 & 0xff;
                    green += color >> 8 & 0xff;
                    blue += color & 0xff;
                    samples++;
                }
            }
        }
        // With no usable sprite the light is white. Example: sprites (255,128,0) and (255,64,0)
        // average to (255,96,0), which normalize leaves unchanged because its peak is already 255.
        return samples == 0 ? 0xffffff : normalize(
                (float) red / samples,
                (float) green / samples,
                (float) blue / samples);
    }

    private int sample(final Identifier sprite) {
        // The image is closed by try-with-resources; a read failure yields -1 like an empty
        // sprite.
        try (final NativeImage image = BloomMaterials.read(sprite)) {
            double red = 0;
            double green = 0;
            double blue = 0;
            double weight = 0;
            final int width = image.getWidth();
            // Rows are limited to the width, so a 16x64 image is read only in its top 16x16
            // square.
            final int imageHeight = Math.min(width, image.getHeight());
            // The stride keeps roughly 32 samples per axis: width 64 gives step 2, while width 16
            // gives 16/32 = 0, raised to 1.
            final int step = Math.max(1, Math.max(width, imageHeight) / 32);
            for (int y = 0; y < imageHeight; y += step) {
                for (int x = 0; x < width; x += step) {
                    final int pixel = image.getPixel(x, y);
                    // Pixels with a top (alpha) byte under 128 are ignored.
                    if (pixel >>> 24 < 128) continue;
                    final int r = pixel >> 16 & 0xff;
                    final int g = pixel >> 8 & 0xff;
                    final int b = pixel & 0xff;
                    final int max = Math.max(r, Math.max(g, b));
                    final int min = Math.min(r, Math.min(g, b));
                    // Brightness ramps from 0 at a peak channel of 96 to 1 at 255, is then squared
                    // and scaled by 0.2 plus saturation. Example: (255,128,0) scores 1·1·1.2 =
                    // 1.2, grey (200,200,200) scores about 0.654²·0.2 ≈ 0.086, and any pixel whose
                    // peak is 96 or lower scores 0.
                    double score = Math.max(0, (max - 96) / 159.0);
                    score *= score * (0.2 + (max - min) / 255.0);
                    red += r * score;
                    green += g * score;
                    blue += b * score;
                    weight += score;
                }
            }
            // A near-zero total weight, as with fully dark or transparent sprites, returns the -1
            // marker.
            return weight < 0.001
                    ? -1
                    : normalize((float) (red / weight), (float) (green / weight), (float) (blue / weight));
        } catch (final IOException exception) {
            return -1;
        }
    }

    private static int normalize(
            final float red,
            final float green,
            final float blue
    ) {
        // The peak is floored at 1 so division by zero cannot happen. Example: (128,64,0) becomes
        // (255,128,0), while (0.4,0,0) keeps its peak of 1 and gives (102,0,0).
        final float peak = Math.max(1, Math.max(red, Math.max(green, blue)));
        return Math.round(red / peak * 255) << 16
                | Math.round(green / peak * 255) << 8
                | Math.round(blue / peak * 255);
    }

    void clear() {
        this.colors.clear();
        this.sprites.clear();
    }

    /**
     * Number of block states whose colour is currently cached.
     */
    int cachedStates() {
        return this.colors.size();
    }
}
