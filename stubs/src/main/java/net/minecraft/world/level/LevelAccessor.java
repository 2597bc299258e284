// Stand-in for Minecraft's LevelAccessor: only what Sanctuary calls.
package net.minecraft.world.level;

public interface LevelAccessor extends net.minecraft.world.level.LevelReader {

    /**
     * Stores nothing and returns false here; Minecraft places the block.
     */
    default boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return false;
    }
}
