package fr.ixrerix.sanctuary.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Colors of the textures a block state's model shows, used to match plan materials to colors. */
public final class PlanMaterials {
    /** average is the opaque ARGB mean of the sampled textures. */
    public record Sample(int average) {}

    /**
     * Each state is computed on its first request and kept; nothing here removes entries, so a
     * state is never sampled twice.
     */
    private static final Map<BlockState, Sample> CACHE = new HashMap<>();

    private PlanMaterials() {}

    /**
     * Averages every sprite of the state's model once (first frame only, pixels with alpha of at
     * least 128); a model without a readable sprite falls back to the block's map color.
     */
    public static Sample sample(BlockState state) {
        return CACHE.computeIfAbsent(state, PlanMaterials::compute);
    }

    private static Sample compute(BlockState state) {
        // Slots 0 to 2 sum red, green and blue, and slot 3 counts the pixels fed.
        long[] sums = new long[4];
        pixels(state, color -> {
            sums[0] += color >> 16 & 255; sums[1] += color >> 8 & 255; sums[2] += color & 255; sums[3]++;
        });
        long count = sums[3];
        // No readable opaque pixel at all, so the map color is used, forced to full alpha.
        if (count == 0) return new Sample(0xFF000000 | state.getBlock().defaultMapColor().col);
        // Integer division truncates each mean. For example, a red sum of 1000 over 3 pixels gives
        // 333 / 3... rather 1000 / 3 = 333, capped in practice at 255 since each pixel adds at
        // most 255.
        return new Sample(0xFF000000 | (int) (sums[0] / count) << 16 | (int) (sums[1] / count) << 8 | (int) (sums[2] / count));
    }

    /** Feeds every opaque pixel (alpha of at least 128) of the first frame of each model sprite once. */
    static void pixels(BlockState state, IntConsumer out) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state)
                .collectParts(RandomSource.create(0), parts);
        Set<Identifier> used = new HashSet<>();
        // Faces 0 to 5 are the six directions; face 6 asks for the quads not tied to any
        // direction.
        for (var part : parts) for (int face = 0; face < 7; ++face) {
            for (BakedQuad quad : part.getQuads(face == 6 ? null : Direction.values()[face])) {
                Identifier sprite = quad.materialInfo().sprite().contents().name();
                // A sprite shared by several quads or parts counts once, so it weighs the same as
                // a sprite on a single face.
                if (!used.add(sprite)) continue;
                try {
                    var texture = StatueModels.readTexture(Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/" + sprite.getPath() + ".png"));
                    // Reading width times min(width, height) pixels keeps only the top square of a
                    // vertical strip. For example, a 16x64 texture reads its first 256 pixels.
                    int height = Math.min(texture.width(), texture.height());
                    for (int i = 0; i < texture.width() * height; i++) {
                        int color = texture.argb()[i];
                        // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
                        if (color >>> 24 >= 128) out.accept(color);
                    }
                } catch (Exception ignored) {
                    // An unreadable sprite is left out.
                }
            }
        }
    }
}
