// Stand-in for Minecraft's SignRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.blockentity.state;

public class SignRenderState {
}
