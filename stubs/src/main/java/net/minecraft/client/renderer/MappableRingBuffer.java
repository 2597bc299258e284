// Stand-in for Minecraft's MappableRingBuffer: only what Sanctuary calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.function.Supplier;

public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer[] buffers;
    private int current;
    public MappableRingBuffer(Supplier<String> label, int usage, int size) { buffers = new GpuBuffer[3]; for (int i = 0; i < 3; i++) buffers[i] = new GpuBuffer(label.get() + " #" + i, usage, size); }
    public GpuBuffer currentBuffer() { return buffers[current]; }
    public void rotate() { current = (current + 1) % buffers.length; }
    @Override public void close() { for (GpuBuffer b : buffers) b.close(); }
}
