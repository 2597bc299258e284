// Stand-in for Minecraft's BlockAndTintGetter: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter extends net.minecraft.world.level.BlockGetter {
    default int getBlockTint(net.minecraft.core.BlockPos pos, net.minecraft.world.level.ColorResolver resolver) { return -1; }
    default float getShade(net.minecraft.core.Direction direction, boolean shade) { return 1.0F; }
}
