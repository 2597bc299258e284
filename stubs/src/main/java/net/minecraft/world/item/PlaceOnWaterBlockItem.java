// Stand-in for Minecraft's PlaceOnWaterBlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class PlaceOnWaterBlockItem extends net.minecraft.world.item.BlockItem {
    public PlaceOnWaterBlockItem(net.minecraft.world.level.block.Block block, net.minecraft.world.item.Item.Properties properties) {
        super(block, properties);
    }
}
