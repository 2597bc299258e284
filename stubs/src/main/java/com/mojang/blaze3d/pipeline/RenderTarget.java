// Stand-in for Blaze3D's RenderTarget: only what Sanctuary calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;
    protected RenderTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) {
        this.label = label; this.width = width; this.height = height;
        if (color != null) { colorTexture = new GpuTexture(label + " colour", color, width, height); colorTextureView = new GpuTextureView(colorTexture); }
        if (depth != null) { depthTexture = new GpuTexture(label + " depth", depth, width, height); depthTextureView = new GpuTextureView(depthTexture); }
    }
    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
    /**
     * Only records the size; Minecraft's resize rebuilds the textures at the new size.
     */
    public void resize(int width, int height) { this.width = width; this.height = height; }
    /**
     * Only drops the references; Minecraft closes the textures.
     */
    public void destroyBuffers() { colorTexture = null; colorTextureView = null; depthTexture = null; depthTextureView = null; }
}
