// Stand-in for Blaze3D's RenderPipeline: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader, fragmentShader;
    private final List<BindGroupLayout> layouts;
    private RenderPipeline(Builder b) { location = b.location; vertexShader = b.vertexShader; fragmentShader = b.fragmentShader; layouts = List.copyOf(b.layouts); }
    @Override public String toString() { return String.valueOf(location); }
    /**
     * The snippets are ignored here, while the library's builder starts from their combined
     * settings.
     */
    public static Builder builder(Snippet... snippets) { return new Builder(); }
    /** Shared pieces of pipeline setup. */
    public record Snippet(String name) { }
    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { vertexShader = shader; return this; }
        public Builder withVertexShader(String shader) { return withVertexShader(Identifier.withDefaultNamespace(shader)); }
        public Builder withFragmentShader(Identifier shader) { fragmentShader = shader; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        /**
         * These setters drop their argument, so the pipeline keeps no vertex, topology, cull,
         * color or depth setting.
         */
        public Builder withVertexBinding(int binding, VertexFormat format) { return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withColorTargetState(ColorTargetState state) { return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { return this; }
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
