// Stand-in for Minecraft's DoubleHighBlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class DoubleHighBlockItem extends net.minecraft.world.item.BlockItem {
    public DoubleHighBlockItem(net.minecraft.world.level.block.Block block, net.minecraft.world.item.Item.Properties properties) {
        super(block, properties);
    }
}
