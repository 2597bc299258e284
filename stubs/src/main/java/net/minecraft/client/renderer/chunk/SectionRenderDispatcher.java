// Stand-in for Minecraft's SectionRenderDispatcher: only what Sanctuary calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
}
