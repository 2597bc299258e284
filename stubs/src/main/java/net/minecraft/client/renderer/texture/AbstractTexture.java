// Stand-in for the host's AbstractTexture: only what Sanctuary calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    public GpuTextureView getTextureView() { return null; }
    @Override public void close() { }
}
