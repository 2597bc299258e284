// Stand-in for Minecraft's OverlayTexture: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
