/*
 * Builds a list of candidate block states, each with an average color, then maps any color to its
 * nearest candidate. The constructor picks the candidates from the requested family: either every
 * block that has an item, or a fixed set of dyed and plain blocks whose textures are averaged.
 * nearest compares colors in StatueVoxelizer.colorSpace and memoizes each answer, and colors
 * exports the state-to-color table.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.plans.StatueVoxelizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Block palette of one material family, matching colors to the nearest material. */
public final class StatuePalette {
    private final List<Material> materials;

    /**
     * shapePenalty is added to the squared color distance, so a non-full or falling block wins
     * only when its color is clearly closer.
     */
    public record Material(BlockState state, int color, double[] lab, double shapePenalty) {
        Material(BlockState state, int color, double[] lab) { this(state, color, lab, 0D); }
    }
    private final Map<Integer, BlockState> matches = new HashMap<>();

    public StatuePalette(String family) throws IOException {
        // An unknown family throws before any work starts. A missing block texture later throws
        // IOException.
        if (!List.of("all", "concrete", "wool", "mixed").contains(family)) throw new IllegalArgumentException("palette");
        ArrayList<Material> result = new ArrayList<>();
        if (family.equals("all")) {
            // Every block with an item except game-master blocks; partial shapes and falling blocks are penalized
            for (Block block : BuiltInRegistries.BLOCK) {
                if (block.asItem() == Items.AIR || block instanceof GameMasterBlock) continue;
                BlockState state = block.defaultBlockState();
                if (state.isAir()) continue;
                // Where the state has PERSISTENT, the stored material carries it set to true.
                if (state.hasProperty(BlockStateProperties.PERSISTENT))
                    state = state.setValue(BlockStateProperties.PERSISTENT, true);
                Minecraft minecraft = Minecraft.getInstance();
                // Volume is measured at the player's position, so this family needs a loaded level
                // and player. Overlapping boxes may sum past 1, which the next line caps.
                double volume = state.getShape(minecraft.level, minecraft.player.blockPosition()).toAabbs().stream()
                        .mapToDouble(b -> b.getXsize() * b.getYsize() * b.getZsize()).sum();
                // A full cube gets no penalty, and a slab of volume 0.5 gets 0.15. Falling blocks
                // add 0.05 on top.
                double penalty = 0.30 * (1.0 - Math.min(1.0, volume));
                if (block instanceof FallingBlock) penalty += 0.05;
                int color = PlanMaterials.sample(state).average();
                result.add(new Material(state, color, StatueVoxelizer.colorSpace(color), penalty));
            }
            materials = List.copyOf(result);
            return;
        }
        // Each set is paired with every dye color, giving names such as red_concrete. mixed takes
        // three such sets and then appends a fixed list of plain blocks.
        for (String set : family.equals("mixed") ? List.of("concrete", "wool", "terracotta") : List.of(family))
            for (DyeColor dye : DyeColor.values()) add(result, dye.getName() + "_" + set);
        if (family.equals("mixed")) for (String id : List.of("snow_block", "clay", "terracotta", "bricks",
                "stone", "andesite", "diorite", "granite", "obsidian", "oak_planks", "spruce_planks",
                "birch_planks", "dark_oak_planks")) add(result, id);
        materials = List.copyOf(result);
    }

    private static void add(List<Material> result, String name) throws IOException {
        // Only snow_block is remapped, because its texture file is named snow; other textures
        // share the block id.
        String texture = name.equals("snow_block") ? "snow" : name;
        StatueVoxelizer.Texture pixels = StatueModels.readTexture(Identifier.withDefaultNamespace(
                "textures/block/" + texture + ".png"));
        long r = 0, g = 0, b = 0, count = 0;
        // Averages only pixels with alpha of at least 128. Two kept pixels (200,100,0) and
        // (100,50,0) give (150,75,0), stored opaque as 0xFF964B00.
        for (int color : pixels.argb()) if (color >>> 24 >= 128) {
            r += color >> 16 & 255; g += color >> 8 & 255; b += color & 255; count++;
        }
        // A texture with no kept pixels has no color to average and throws palette_texture.
        if (count == 0) throw new IOException("palette_texture");
        int color = 0xFF000000 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
        BlockState state = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(name))
                .orElseThrow().defaultBlockState();
        result.add(new Material(state, color, StatueVoxelizer.colorSpace(color)));
    }

    public BlockState nearest(int color) {
        // Each distinct color is searched once and then served from matches. The search is linear
        // over all materials, and the strict comparison keeps the earlier material on a tie.
        return matches.computeIfAbsent(color, c -> {
            double[] lab = StatueVoxelizer.colorSpace(c);
            double best = Double.POSITIVE_INFINITY; Material chosen = materials.getFirst();
            for (Material m : materials) {
                double distance = m.shapePenalty;
                for (int i = 0; i < 3; i++) distance += (lab[i] - m.lab[i]) * (lab[i] - m.lab[i]);
                if (distance < best) { best = distance; chosen = m; }
            }
            return chosen.state;
        });
    }

    public Map<BlockState, Integer> colors() {
        HashMap<BlockState, Integer> result = new HashMap<>();
        // If two materials share a state, the later one's color is kept.
        materials.forEach(m -> result.put(m.state, m.color));
        return Map.copyOf(result);
    }
}
