// Stand-in for Minecraft's BatRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class BatRenderState {
}
