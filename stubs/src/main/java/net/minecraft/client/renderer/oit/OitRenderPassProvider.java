// Stand-in for Minecraft's OitRenderPassProvider: only what Sanctuary calls.
package net.minecraft.client.renderer.oit;

import java.util.function.Supplier;
import com.mojang.renderpearl.api.commands.RenderPass;

public class OitRenderPassProvider {
    /** Targets of an order-independent transparency pass. */
    public record Parameters(com.mojang.renderpearl.api.textures.GpuTextureView color, com.mojang.renderpearl.api.textures.GpuTextureView depth) { }
    public static RenderPass createRenderPass(Object stage, Supplier<String> label, Parameters parameters) { return new RenderPass(); }
}
