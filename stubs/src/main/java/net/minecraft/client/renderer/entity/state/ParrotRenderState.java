// Stand-in for Minecraft's ParrotRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class ParrotRenderState {
}
