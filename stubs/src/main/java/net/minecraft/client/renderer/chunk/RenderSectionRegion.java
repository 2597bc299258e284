// Stand-in for Minecraft's RenderSectionRegion: only what Sanctuary calls.
package net.minecraft.client.renderer.chunk;

public class RenderSectionRegion {
    private net.minecraft.client.multiplayer.ClientLevel level;

    private net.minecraft.client.renderer.chunk.SectionCopy[] sections;

    private int minSectionX;

    private int minSectionY;

    private int minSectionZ;
}
