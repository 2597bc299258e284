// Stand-in for Minecraft's BlockEntityRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
