// Stand-in for Blaze3D's GpuBackend: only what Sanctuary calls.
package com.mojang.renderpearl.api.device;

public class GpuBackend {
}
