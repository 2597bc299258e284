// Stand-in for Minecraft's RenderSectionRegion: only what Sanctuary calls.
package net.minecraft.client.renderer.chunk;

public class RenderSectionRegion {
}
