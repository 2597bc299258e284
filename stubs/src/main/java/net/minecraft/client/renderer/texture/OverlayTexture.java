// Stand-in for Minecraft's OverlayTexture: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 655360;
}
