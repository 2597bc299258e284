// Stand-in for Blaze3D's GpuBuffer: only what Sanctuary calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
}
