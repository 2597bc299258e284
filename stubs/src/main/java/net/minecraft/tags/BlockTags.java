// Stand-in for Minecraft's BlockTags: only what Sanctuary calls.
package net.minecraft.tags;

/**
 * Block tag keys in the default namespace, built as the game builds them.
 */
public class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> COMPLETES_FIND_TREE_TUTORIAL = create("completes_find_tree_tutorial");
    public static final TagKey<net.minecraft.world.level.block.Block> CORALS = create("corals");
    public static final TagKey<net.minecraft.world.level.block.Block> CORAL_BLOCKS = create("coral_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> WALL_POST_OVERRIDE = create("wall_post_override");

    private static TagKey<net.minecraft.world.level.block.Block> create(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
