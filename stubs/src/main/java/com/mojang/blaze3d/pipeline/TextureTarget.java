// Stand-in for Blaze3D's TextureTarget: only what Sanctuary calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) { super(label, width, height, color, depth); }
    public TextureTarget(String label, int width, int height, boolean useDepth) { this(label, width, height, GpuFormat.RGBA8_UNORM, useDepth ? GpuFormat.D32_FLOAT : null); }
}
