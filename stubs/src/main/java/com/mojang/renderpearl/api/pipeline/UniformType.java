// Stand-in for Blaze3D's UniformType: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER;
}
