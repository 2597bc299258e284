// Stand-in for Minecraft's ScaffoldingBlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class ScaffoldingBlockItem extends net.minecraft.world.item.BlockItem {
    public ScaffoldingBlockItem(net.minecraft.world.level.block.Block block, net.minecraft.world.item.Item.Properties properties) {
        super(block, properties);
    }
}
