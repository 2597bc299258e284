// Stand-in for Minecraft's Lightmap: only what Sanctuary calls.
package net.minecraft.client.renderer;

public class Lightmap {
}
