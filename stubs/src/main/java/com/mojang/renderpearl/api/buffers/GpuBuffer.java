// Stand-in for Blaze3D's GpuBuffer: only what Sanctuary calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final long size;
    private ByteBuffer data;
    private boolean closed;
    public GpuBuffer(String label, int usage, long size) { this.label = label; this.usage = usage; this.size = size; }
    public long size() { return size; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    /** Maps the whole buffer as a heap byte buffer the stand-in keeps. */
    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (data == null) data = ByteBuffer.allocate((int) Math.min(Integer.MAX_VALUE, size));
        data.clear();
        return new GpuBufferSlice.MappedView(data);
    }
    @Override public void close() { closed = true; }
}
