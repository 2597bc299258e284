// Stand-in for Blaze3D's BlendFunction: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
    public BlendFunction(BlendFactor source, BlendFactor dest) { this(source, dest, source, dest); }
}
