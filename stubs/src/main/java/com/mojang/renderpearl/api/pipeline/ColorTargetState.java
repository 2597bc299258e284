// Stand-in for Blaze3D's ColorTargetState: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(java.util.Optional<BlendFunction> blend, com.mojang.renderpearl.api.GpuFormat format, int writeMask) {
}
