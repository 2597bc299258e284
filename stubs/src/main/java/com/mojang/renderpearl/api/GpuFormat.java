// Stand-in for Blaze3D's GpuFormat: only what Sanctuary calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UNORM(1), RGBA8_UNORM(4), RGBA16_FLOAT(8), RG32_FLOAT(8), RGB32_FLOAT(12), RGBA32_FLOAT(16), D32_FLOAT(4), D24_UNORM_S8_UINT(4);
    private final int blockSize;
    GpuFormat(int blockSize) { this.blockSize = blockSize; }
    public int blockSize() { return blockSize; }
}
