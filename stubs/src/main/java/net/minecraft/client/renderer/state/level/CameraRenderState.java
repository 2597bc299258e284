// Stand-in for Minecraft's CameraRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
