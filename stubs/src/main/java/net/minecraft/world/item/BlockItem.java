// Stand-in for Minecraft's BlockItem: only what Sanctuary calls.
package net.minecraft.world.item;

/**
 * Places nothing: place always fails, and placement state is null, unlike the game's BlockItem.
 */
public class BlockItem extends net.minecraft.world.item.Item {
    protected net.minecraft.world.level.block.state.BlockState getPlacementState(net.minecraft.world.item.context.BlockPlaceContext context) {
        return null;
    }
    private final net.minecraft.world.level.block.Block block;

    public BlockItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }
    public net.minecraft.world.level.block.Block getBlock() { return block; }

    public net.minecraft.world.item.context.BlockPlaceContext updatePlacementContext(net.minecraft.world.item.context.BlockPlaceContext context) {
        return context;
    }

    protected boolean canPlace(net.minecraft.world.item.context.BlockPlaceContext context, net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) { return net.minecraft.world.InteractionResult.FAIL; }
}
