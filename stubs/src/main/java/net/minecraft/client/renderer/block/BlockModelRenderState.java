// Stand-in for Minecraft's BlockModelRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
}
