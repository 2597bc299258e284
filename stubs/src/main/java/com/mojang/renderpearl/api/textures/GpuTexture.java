// Stand-in for Blaze3D's GpuTexture: only what Sanctuary calls.
package com.mojang.renderpearl.api.textures;

public class GpuTexture {
}
