// Stand-in for Minecraft's LevelRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final net.minecraft.client.renderer.state.level.CameraRenderState cameraRenderState = new net.minecraft.client.renderer.state.level.CameraRenderState();
    public final net.minecraft.client.renderer.state.level.SkyRenderState skyRenderState = new net.minecraft.client.renderer.state.level.SkyRenderState();
}
