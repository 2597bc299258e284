// Stand-in for Minecraft's LevelRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
