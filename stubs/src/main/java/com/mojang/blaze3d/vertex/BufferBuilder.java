// Stand-in for Blaze3D's BufferBuilder: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;
    /**
     * Unlike Blaze3D, the buffer argument is ignored and the setters below store nothing; only
     * vertices are counted, so build returns a zero-filled vertex buffer.
     */
    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) { this.topology = topology; this.format = format; }
    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }
    /** Finishes the mesh; null when no vertex was added. */
    public MeshData build() { return vertices == 0 ? null : new MeshData(java.nio.ByteBuffer.allocate(vertices * format.getVertexSize()), new MeshData.DrawState(format, vertices, topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices)); }
    public MeshData buildOrThrow() { MeshData mesh = build(); if (mesh == null) throw new IllegalStateException("BufferBuilder was empty"); return mesh; }
}
