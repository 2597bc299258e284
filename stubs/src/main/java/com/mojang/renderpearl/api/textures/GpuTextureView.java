// Stand-in for Blaze3D's GpuTextureView: only what Sanctuary calls.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    public GpuTextureView(GpuTexture texture) { this.texture = texture; }
    @Override public void close() { }
}
