// Stand-in for Minecraft's UvMapping: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public class UvMapping {
}
