// Stand-in for the host's GpuDevice: only what Sanctuary calls.
package com.mojang.renderpearl.api.device;

import java.nio.ByteBuffer;
import java.util.function.Supplier;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;

public class GpuDevice {
    /** What the device reports about itself. */
    public record DeviceInfo(boolean isZZeroToOne, String backendName) { }
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(label.get(), usage, size); }
    /**
     * Keeps only data's size, not its bytes, unlike a real device.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) { return new GpuBuffer(label.get(), usage, data.remaining()); }
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
    public DeviceInfo getDeviceInfo() { return new DeviceInfo(false, "stand-in"); }
}
