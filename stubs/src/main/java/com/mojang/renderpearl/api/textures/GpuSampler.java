// Stand-in for Blaze3D's GpuSampler: only what Sanctuary calls.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter) {
}
