// Stand-in for Blaze3D's CommandEncoder: only what Sanctuary calls.
package com.mojang.renderpearl.api.commands;

import java.util.Optional;
import java.util.function.Supplier;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.joml.Vector4fc;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<? extends Vector4fc> clearColor) { return new RenderPass(); }
    public RenderPass createRenderPass(RenderPassDescriptor descriptor) { return new RenderPass(); }
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY, int width, int height) { }
    /** Copies a texture into a buffer, then runs the callback (at once, here). */
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) { callback.run(); }
    public void submit() { }
}
