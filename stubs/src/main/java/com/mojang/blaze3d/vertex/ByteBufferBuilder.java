// Stand-in for Blaze3D's ByteBufferBuilder: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }
    /**
     * Frees nothing here; Blaze3D releases native memory.
     */
    @Override public void close() { }
    public static ByteBufferBuilder exactlySized(int size) { return new ByteBufferBuilder(size); }
}
