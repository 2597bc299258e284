// Stand-in for Minecraft's EnderChestBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class EnderChestBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    /**
     * Does nothing here; Minecraft moves the lid each tick.
     */
    public static void lidAnimateTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, EnderChestBlockEntity chest) { }
}
