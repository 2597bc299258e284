// Stand-in for Minecraft's EnchantingTableBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class EnchantingTableBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    /**
     * Does nothing here; Minecraft turns the book each tick.
     */
    public static void bookAnimationTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, EnchantingTableBlockEntity table) { }
}
