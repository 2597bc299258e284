// Stand-in for Minecraft's SectionCopy: only what Sanctuary calls.
package net.minecraft.client.renderer.chunk;

public class SectionCopy {
}
