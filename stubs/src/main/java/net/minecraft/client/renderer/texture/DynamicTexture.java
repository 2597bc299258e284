// Stand-in for Minecraft's DynamicTexture: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
