// Stand-in for Minecraft's SignBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SignBlock extends net.minecraft.world.level.block.Block {
    public SignBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /**
     * Fixed 0 here; Minecraft derives it from rotation or facing.
     */
    public float getYRotationDegrees(net.minecraft.world.level.block.state.BlockState state) { return 0F; }
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return new net.minecraft.world.level.block.entity.SignBlockEntity(); }
}
