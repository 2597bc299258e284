// Stand-in for Minecraft's SkyRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
}
