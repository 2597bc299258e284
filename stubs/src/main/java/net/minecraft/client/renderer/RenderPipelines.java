// Stand-in for Minecraft's RenderPipelines: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class RenderPipelines {
}
