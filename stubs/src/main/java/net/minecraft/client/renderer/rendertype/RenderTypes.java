// Stand-in for Minecraft's RenderTypes: only what Sanctuary calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
