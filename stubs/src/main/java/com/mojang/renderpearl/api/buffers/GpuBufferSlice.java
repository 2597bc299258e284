// Stand-in for Blaze3D's GpuBufferSlice: only what Sanctuary calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
