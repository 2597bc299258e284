// Stand-in for Blaze3D's GpuTextureView: only what Sanctuary calls.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
