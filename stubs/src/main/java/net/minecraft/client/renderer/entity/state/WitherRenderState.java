// Stand-in for Minecraft's WitherRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class WitherRenderState {
}
