// Stand-in for Minecraft's SignalGetter: only what Sanctuary calls.
package net.minecraft.world.level;

/**
 * Every signal query here reports no power, unlike Minecraft, which reads redstone from the world.
 */
public interface SignalGetter extends net.minecraft.world.level.BlockGetter {
    default int getSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) { return 0; }
    default int getDirectSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) { return 0; }
    default boolean hasNeighborSignal(net.minecraft.core.BlockPos pos) { return false; }
    default int getBestNeighborSignal(net.minecraft.core.BlockPos pos) { return 0; }
}
