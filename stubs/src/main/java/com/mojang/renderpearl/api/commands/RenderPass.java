// Stand-in for Blaze3D's RenderPass: only what Sanctuary calls.
package com.mojang.renderpearl.api.commands;

import java.util.function.Supplier;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.IndexType;

/**
 * Every method here is empty, so nothing is set up or drawn, unlike a real render pass.
 */
public class RenderPass implements AutoCloseable {
    public void pushDebugGroup(Supplier<String> label) { }
    public void popDebugGroup() { }
    public void setPipeline(CompiledRenderPipeline pipeline) { }
    public void setUniform(String name, GpuBuffer buffer) { }
    public void setUniform(String name, GpuBufferSlice slice) { }
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) { }
    public void setVertexBuffer(int slot, GpuBufferSlice slice) { }
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) { }
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) { }
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) { }
    @Override public void close() { }
}
