// Stand-in for Blaze3D's GpuTexture: only what Sanctuary calls.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width, height;
    public GpuTexture(String label, GpuFormat format, int width, int height) { this.label = label; this.format = format; this.width = width; this.height = height; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }
    /**
     * Releases nothing here; real textures free their GPU memory on close.
     */
    @Override public void close() { }
}
