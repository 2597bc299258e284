// Stand-in for Blaze3D's MeshData: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    public record DrawState(com.mojang.renderpearl.api.vertex.VertexFormat format, int vertexCount, int indexCount) { }
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;
    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) { this.vertexBuffer = vertexBuffer; this.drawState = drawState; }
    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public DrawState drawState() { return drawState; }
    /**
     * Empty in this stub; Blaze3D's MeshData frees its vertex and index buffers on close.
     */
    @Override public void close() { }
}
