/*
 * Works out a 0xRRGGBB light color for block states and item stacks and caches the result per
 * state and per sprite. Some vanilla blocks and items get fixed colors from their names or item
 * identity. Any other block is colored by averaging its model's sprite textures, with bright,
 * saturated pixels weighted most, and the result is scaled so its brightest channel is full. Both
 * caches are flushed when the warm-torch setting changes, because the torch colors depend on it.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.platform.NativeImage;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ColoredLightMaterials {
    private final Map<BlockState, Integer> colors = new IdentityHashMap<>();
    private final Map<Identifier, Integer> sprites = new HashMap<>();
    private boolean warm;

    public int color(BlockState state) {
        // The setting is checked on every call, so toggling it takes effect on the next lookup
        // without an explicit clear.
        if (warm != VanillaLight.warmTorches()) {
            warm = VanillaLight.warmTorches();
            clear();
        }
        // Identity keys work here because each distinct block state is a single shared instance.
        return colors.computeIfAbsent(state, this::analyse);
    }

    public int color(ItemStack stack) {
        BlockState state = HeadCosmeticData.state(stack);
        // A head cosmetic's block state takes precedence over the item's own checks.
        if (state != null) return color(state);
        Item item = stack.getItem();
        if (item == Items.LAVA_BUCKET) return 0xff6020;
        if (item == Items.BLAZE_ROD || item == Items.BLAZE_POWDER) return 0xffab55;
        if (item == Items.GLOWSTONE_DUST) return color(Blocks.GLOWSTONE.defaultBlockState());
        if (item == Items.GLOW_BERRIES) return 0xffbd52;
        if (item == Items.GLOW_INK_SAC || item == Items.GLOW_ITEM_FRAME) return 0x66eadd;
        return 0xffffff;
    }

    private int analyse(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String name = id.getPath();
        if (id.getNamespace().equals("minecraft")) {
            // The order of checks matters: copper_torch hits copper, soul_torch hits soul_ and
            // redstone_torch hits redstone before the generic torch rules.
            if (name.contains("copper")) return 0x62ffa0;
            if (name.startsWith("soul_")) return 0x55bdff;
            if (name.contains("redstone")) return 0xff0602;
            if (name.equals("torch") || name.equals("wall_torch")) return VanillaLight.warmTorches() ? 0xffab55 : 0xffffff;
            if (name.equals("lava")) return 0xff6020;
            if (name.equals("pearlescent_froglight")) return 0xffc0ec;
            if (name.equals("verdant_froglight")) return 0xb4ff82;
            if (name.equals("ochre_froglight")) return 0xffcd72;
            if (name.contains("torch")
                    || name.equals("lantern")
                    || name.equals("fire")
                    || name.equals("campfire")
                    || name.equals("lava")) return 0xffab55;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes random model variants pick the same parts every time, so the cached
        // color is stable.
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state)
                .collectParts(RandomSource.create(0), parts);
        Set<Identifier> used = new HashSet<>();
        long r = 0, g = 0, b = 0;
        int count = 0;
        // Faces 0 to 5 map to the Direction values, and 6 passes null to fetch quads that have no
        // cull face.
        for (var part : parts) for (int face = 0; face < 7; ++face) {
                var quads = part.getQuads(face == 6 ? null : Direction.values()[face]);
                for (BakedQuad quad : quads) {
                    Identifier sprite = quad.materialInfo().sprite().contents().name();
                    // Each sprite is counted once per state, however many quads use it.
                    if (!used.add(sprite)) continue;
                    int color = sprites.computeIfAbsent(sprite, this::sample);
                    // A negative value means the sprite had no usable pixels or failed to load, so
                    // it adds nothing to the average.
                    if (color < 0) continue;
                    r += color >> 16 & 255;
                    g += color >> 8 & 255;
                    b += color & 255;
                    ++count;
                }
            }
        // If no sprite contributed, the result is white.
        return count == 0 ? 0xffffff : normalize((float) r / count, (float) g / count, (float) b / count);
    }

    private int sample(Identifier id) {
        try (NativeImage image = BloomMaterials.read(id)) {
            double r = 0.0, g = 0.0, b = 0.0, weight = 0.0;
            int w = image.getWidth();
            // Only the top square is sampled, i.e. the first frame of animated sprites.
            int h = Math.min(w, image.getHeight());
            // Sampling uses about 32 pixels per axis: a 64-wide sprite samples every 2nd pixel,
            // and a 16-wide sprite samples every pixel.
            int step = Math.max(1, Math.max(w, h) / 32);
            for (int y = 0; y < h; y += step) for (int x = 0; x < w; x += step) {
                    int color = image.getPixel(x, y);
                    // Pixels with alpha below 128 are ignored.
                    if (color >>> 24 < 128) continue;
                    int cr = color >> 16 & 255;
                    int cg = color >> 8 & 255;
                    int cb = color & 255;
                    int max = Math.max(cr, Math.max(cg, cb));
                    int min = Math.min(cr, Math.min(cg, cb));
                    // Bright and saturated pixels dominate the average.
                    double factor = Math.max(0.0, (max - 96) / 159.0);
                    factor *= factor * (0.2 + (max - min) / 255.0);
                    r += cr * factor;
                    g += cg * factor;
                    b += cb * factor;
                    weight += factor;
                }
            // A sprite with almost no weight is marked -1 and cached that way, so it is not read
            // again until clear.
            return weight < 0.001 ? -1 : normalize((float) (r / weight), (float) (g / weight), (float) (b / weight));
        } catch (IOException exception) {
            return -1;
        }
    }

    private static int normalize(float r, float g, float b) {
        // Scales the channels so the largest becomes 255; for example, (128,64,32) becomes
        // 0xff8040. If every channel is below 1, the divisor stays 1 and the values are only
        // rounded.
        float max = Math.max(1.0f, Math.max(r, Math.max(g, b)));
        return Math.round(r / max * 255.0f) << 16 | Math.round(g / max * 255.0f) << 8 | Math.round(b / max * 255.0f);
    }

    public void clear() {
        // Both caches go together, so a state color is never kept after the sprite colors it was
        // built from.
        colors.clear();
        sprites.clear();
    }

    int cachedStates() {
        return colors.size();
    }
}
