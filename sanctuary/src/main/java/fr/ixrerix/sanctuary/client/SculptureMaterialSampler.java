package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.plans.SculpturePalette;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Turns the block in the clay workshop's material slot into a sculpture palette: the most common
 * colors of its textures, grouped at 4 bits per channel.
 */
final class SculptureMaterialSampler {
    /**
     * Upper bound on palette entries; a texture with fewer groups gives a shorter palette.
     */
    private static final int COLORS = 16;

    private SculptureMaterialSampler() {}

    /** Null when the stack is not a block or its textures have no opaque pixel. */
    static SculpturePalette sample(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem item)) return null;
        Map<Integer, long[]> groups = new HashMap<>();
        PlanMaterials.pixels(item.getBlock().defaultBlockState(), color -> {
            // The key is the top 4 bits of red, green and blue; alpha is ignored. Example:
            // 0xFFA3C27F falls in group 0xAC7.
            long[] group = groups.computeIfAbsent((color >> 20 & 15) << 8 | (color >> 12 & 15) << 4 | color >> 4 & 15, k -> new long[4]);
            // Running channel sums in longs plus a pixel count give each group's mean later.
            group[0] += color >> 16 & 255; group[1] += color >> 8 & 255; group[2] += color & 255; group[3]++;
        });
        if (groups.isEmpty()) return null;
        // Each kept group gives its mean color, so the palette stays true to the texture.
        return new SculpturePalette(groups.values().stream()
                .sorted(Comparator.comparingLong((long[] g) -> g[3]).reversed()).limit(COLORS)
                .map(g -> 0xFF000000 | (int) (g[0] / g[3]) << 16 | (int) (g[1] / g[3]) << 8 | (int) (g[2] / g[3]))
                .distinct().toList());
    }
}
