// Stand-in for Blaze3D's RenderPassDescriptor: only what Sanctuary calls.
package com.mojang.renderpearl.api.commands;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.joml.Vector4fc;

public record RenderPassDescriptor(java.util.function.Supplier<String> label, com.mojang.renderpearl.api.textures.GpuTextureView color, java.util.Optional<? extends org.joml.Vector4fc> clearColor, com.mojang.renderpearl.api.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
    public static Builder builder(Supplier<String> label) { return new Builder(label); }
    public static final class Builder {
        private final Supplier<String> label;
        private GpuTextureView color, depth;
        private Optional<? extends Vector4fc> clearColor = Optional.empty();
        private OptionalDouble clearDepth = OptionalDouble.empty();
        Builder(Supplier<String> label) { this.label = label; }
        public Builder withColorAttachment(GpuTextureView view, Optional<? extends Vector4fc> clear) { color = view; clearColor = clear; return this; }
        public Builder withDepthAttachment(GpuTextureView view, OptionalDouble clear) { depth = view; clearDepth = clear; return this; }
        public RenderPassDescriptor build() { return new RenderPassDescriptor(label, color, clearColor, depth, clearDepth); }
    }
}
