// Stand-in for Minecraft's BlockSource: only what Sanctuary calls.
package net.minecraft.core.dispenser;

public record BlockSource(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
        net.minecraft.world.level.block.state.BlockState state,
        net.minecraft.world.level.block.entity.DispenserBlockEntity blockEntity) {
}
