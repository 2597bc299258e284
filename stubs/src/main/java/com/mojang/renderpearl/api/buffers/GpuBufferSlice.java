// Stand-in for Blaze3D's GpuBufferSlice: only what Sanctuary calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /** A mapped range, released on close. */
    public record MappedView(ByteBuffer data) implements AutoCloseable { @Override public void close() { } }
}
