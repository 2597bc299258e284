// Stand-in for Minecraft's BlockGetter: only what Sanctuary calls.
package net.minecraft.world.level;

public interface BlockGetter extends net.minecraft.world.level.LevelHeightAccessor {
    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos);

    net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos);

    net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos);
}
