// Stand-in for Blaze3D's RenderPipeline: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
}
