// Stand-in for Minecraft's AvatarRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
}
