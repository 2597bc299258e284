// Stand-in for Minecraft's BlockAndTintGetter: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter extends net.minecraft.world.level.BlockGetter {
}
