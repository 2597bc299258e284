// Stand-in for Minecraft's DynamicTexture: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    public DynamicTexture(String label, int width, int height, boolean zero) { this.pixels = new NativeImage(width, height, zero); }
    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.pixels = pixels; }
    public NativeImage getPixels() { return pixels; }
    /**
     * Does nothing here; Minecraft copies the pixels to the GPU texture.
     */
    public void upload() { }
    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; }
}
