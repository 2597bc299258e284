// Stand-in for Minecraft's RenderType: only what Sanctuary calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
