// Stand-in for Minecraft's BlockPlaceContext: only what Sanctuary calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack itemStack, net.minecraft.world.phys.BlockHitResult hitResult) {
        super(player == null ? null : player.level(), player, hand, itemStack, hitResult);
    }

    /**
     * Only air passes here, while Minecraft checks whether the block is replaceable.
     */
    public boolean canPlace() {
        return getLevel() != null && getLevel().getBlockState(getClickedPos()).isAir();
    }
}
