// Stand-in for the host's OitPipeline: only what Sanctuary calls.
package net.minecraft.client.renderer.oit;

public record OitPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline base) {
    public com.mojang.renderpearl.api.pipeline.RenderPipeline getPipeline(Object stage) { return base; }
}
