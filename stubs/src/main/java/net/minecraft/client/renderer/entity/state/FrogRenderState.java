// Stand-in for Minecraft's FrogRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class FrogRenderState {
}
