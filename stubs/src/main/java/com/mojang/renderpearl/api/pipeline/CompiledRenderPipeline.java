// Stand-in for the host's CompiledRenderPipeline: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
