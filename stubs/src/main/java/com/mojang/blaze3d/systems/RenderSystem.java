// Stand-in for Blaze3D's RenderSystem: only what Sanctuary calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    public static GpuDevice getDevice() { return DEVICE; }
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return new CompiledRenderPipeline(pipeline); }
    /**
     * Always a new identity matrix here.
     */
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(); }
    /**
     * Binds nothing here.
     */
    public static void bindDefaultUniforms(RenderPass pass) { }
    /**
     * Each call returns a new object, where Minecraft keeps one shared instance; the same holds
     * below.
     */
    public static DynamicUniforms getDynamicUniforms() { return new DynamicUniforms(); }
    public static SamplerCache getSamplerCache() { return new SamplerCache(); }
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return new AutoStorageIndexBuffer(); }
    /** Per-draw transform uniforms. */
    public static final class DynamicUniforms {
        /**
         * Ignores its arguments and writes nothing; each call gives a new 160-byte slice.
         */
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color) { return new GpuBufferSlice(new GpuBuffer("transform", 0, 160), 0, 160); }
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color, Vector3fc offset, Matrix4fc texture) { return writeTransform(modelView, color); }
        public GpuBufferSlice writeTransform(Matrix4fc modelView) { return writeTransform(modelView, new org.joml.Vector4f(1, 1, 1, 1)); }
    }
    /** Shared samplers by filter mode. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter); }
    }
    /** A growing index buffer of sequential quads. */
    public static final class AutoStorageIndexBuffer {
        private int count;
        public GpuBuffer getBuffer(int indexCount) { requestIndexCount(indexCount); return new GpuBuffer("sequential indices", 64, (long) count * 4); }
        public void requestIndexCount(int indexCount) { count = Math.max(count, indexCount); }
        public GpuBuffer getBuffer() { return getBuffer(count); }
        public com.mojang.renderpearl.api.vertex.IndexType type() { return com.mojang.renderpearl.api.vertex.IndexType.INT; }
    }
}
