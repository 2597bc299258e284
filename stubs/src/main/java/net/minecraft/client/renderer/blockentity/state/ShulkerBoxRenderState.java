// Stand-in for Minecraft's ShulkerBoxRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity.state;

public class ShulkerBoxRenderState extends BlockEntityRenderState {
    public float progress;
}
