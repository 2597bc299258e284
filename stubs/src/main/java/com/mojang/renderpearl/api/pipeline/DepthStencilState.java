// Stand-in for Blaze3D's DepthStencilState: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
