// Stand-in for Minecraft's BonemealableBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
    boolean isValidBonemealTarget(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, BonemealSource source);
}
