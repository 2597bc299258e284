// Stand-in for Minecraft's EntityRenderState: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
