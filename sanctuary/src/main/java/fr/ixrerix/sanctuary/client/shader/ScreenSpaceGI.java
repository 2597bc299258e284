/*
 * Each frame, render() copies the main colour target and gathers indirect light into a
 * half-resolution RGBA16F texture. It blurs that result horizontally into a second texture and
 * vertically back into the first, then composites it onto the main target. Three pipelines share
 * one layout plus a GIBlur block that holds the blur direction. All textures are reallocated
 * together on a size change, and release() frees textures and ring buffers together.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;

/** Screen-space diffuse indirect lighting: half-resolution gather, separable bilateral filter, composite. */
public final class ScreenSpaceGI {
    /**
     * Every pass binds all four names, even where a slot only satisfies the layout (the gather
     * pass binds the colour copy as IndirectLight).
     */
    private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
        .withUniform("GIParams", UniformType.UNIFORM_BUFFER)
        .withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("SceneColor", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("IndirectLight", UniformType.COMBINED_IMAGE_SAMPLER)
        .build();

    /**
     * The composite pipeline blends into the RGBA8 main target. The gather and filter pipelines
     * write unblended into RGBA16_FLOAT. A second layout carries GIBlur, the blur direction.
     */
    private static RenderPipeline pipeline(String name, boolean composite) {
        return RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.parse("sanctuary:pipeline/" + name))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.parse("sanctuary:core/" + name))
            .withBindGroupLayout(LAYOUT)
            .withBindGroupLayout(BindGroupLayout.builder().withUniform("GIBlur", UniformType.UNIFORM_BUFFER).build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .withColorTargetState(new ColorTargetState(composite
                ? Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ZERO, BlendFactor.ONE))
                : Optional.empty(), composite ? GpuFormat.RGBA8_UNORM : GpuFormat.RGBA16_FLOAT, composite ? 7 : 15))
            .withDepthStencilState(Optional.empty())
            .build()
        );
    }

    /**
     * These run during static initialisation, so LAYOUT must stay declared above them or
     * pipeline() would read it as null.
     */
    private static final RenderPipeline GATHER = pipeline("ssgi_gather", false);
    private static final RenderPipeline APPLY = pipeline("ssgi_apply", true);
    private static final RenderPipeline FILTER = pipeline("ssgi_filter", false);
    private static final Matrix4f projection = new Matrix4f();
    private static TextureTarget source;
    /**
     * Holds the raw gather output first, then the fully filtered result that the composite reads.
     */
    private static TextureTarget indirect;
    private static TextureTarget filtered;
    private static MappableRingBuffer uniforms;
    /**
     * Hold the direction vectors (1,0) and (0,1) that select the blur axis of each filter pass.
     */
    private static MappableRingBuffer horizontal;
    private static MappableRingBuffer vertical;
    private static boolean applied;
    private static int frames;

    private ScreenSpaceGI() {}

    public static void captureProjection(Matrix4f matrix) {
        projection.set(matrix);
    }

    public static void render() {
        applied = false;
        var minecraft = Minecraft.getInstance();
        if (!VanillaLight.active() || !VanillaLight.ssgi() || VanillaLight.ssgiIntensity() == 0 || minecraft.level == null) {
            release();
            return;
        }
        // Panorama capture and fog return without releasing, keeping allocations for the next
        // eligible frame.
        if (PanoramaCapture.rendering()) return;
        var camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        if (camera.fogType != FogType.NONE) return;
        var target = minecraft.gameRenderer.mainRenderTarget();
        // release() here also frees the ring buffers, so the uniforms check below rebuilds them in
        // the same frame.
        if (source == null || source.width != target.width || source.height != target.height) {
            release();
            source = new TextureTarget("Sanctuary SSGI source", target.width, target.height, GpuFormat.RGBA8_UNORM, null);
            // Halving rounds up and never reaches zero: a width of 1921 gives 961, and a width of
            // 1 gives (1+1)/2=1.
            indirect = new TextureTarget("Sanctuary SSGI indirect", Math.max(1, (target.width + 1) / 2), Math.max(1, (target.height + 1) / 2), GpuFormat.RGBA16_FLOAT, null);
            filtered = new TextureTarget("Sanctuary SSGI filtered", indirect.width, indirect.height, GpuFormat.RGBA16_FLOAT, null);
        }
        if (uniforms == null) {
            uniforms = new MappableRingBuffer(() -> "Sanctuary SSGI", 130, 176);
            horizontal = new MappableRingBuffer(() -> "Sanctuary SSGI filter X", 130, 16);
            vertical = new MappableRingBuffer(() -> "Sanctuary SSGI filter Y", 130, 16);
        }
        // The direction vectors never change, but they are rewritten after each rotate so the
        // current ring slot holds them.
        horizontal.rotate();
        try (var mapped = horizontal.currentBuffer().map(false, true)) {
            Std140Builder.intoBuffer(mapped.data()).putVec4(1, 0, 0, 0);
        }
        vertical.rotate();
        try (var mapped = vertical.currentBuffer().map(false, true)) {
            Std140Builder.intoBuffer(mapped.data()).putVec4(0, 1, 0, 0);
        }

        var viewProjection = new Matrix4f(projection).mul(camera.viewRotationMatrix);
        var fog = camera.fogData;
        uniforms.rotate();
        try (var mapped = uniforms.currentBuffer().map(false, true)) {
            // Field order must match the shader's GIParams block: inverse view-projection,
            // view-projection, intensity fraction with the depth-range flag and two constants, fog
            // distances, then fog alpha.
            Std140Builder.intoBuffer(mapped.data())
                .putMat4f(new Matrix4f(viewProjection).invert())
                .putMat4f(viewProjection)
                .putVec4(VanillaLight.ssgiIntensity() / 100F, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1 : 0, 2.5F, 32.0F)
                .putVec4(fog.renderDistanceStart, fog.renderDistanceEnd, fog.environmentalStart, fog.environmentalEnd)
                .putVec4(fog.color.w, 0, 0, 0);
        }
        var commands = RenderSystem.getDevice().createCommandEncoder();
        // Later passes sample this copy while the composite pass writes to the main target.
        commands.copyTextureToTexture(target.getColorTexture(), source.getColorTexture(), 0, 0, 0, 0, 0, target.width, target.height);
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // Gather draws three vertices with no vertex buffer; the horizontal direction buffer fills
        // GIBlur only to satisfy the layout.
        try (var pass = commands.createRenderPass(() -> "Sanctuary SSGI gather", indirect.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(GATHER));
            pass.setUniform("GIBlur", horizontal.currentBuffer());
            pass.setUniform("GIParams", uniforms.currentBuffer());
            pass.setUniform("WorldDepth", target.getDepthTextureView(), sampler);
            pass.setUniform("SceneColor", source.getColorTextureView(), sampler);
            pass.setUniform("IndirectLight", source.getColorTextureView(), sampler);
            pass.draw(3, 1, 0, 0);
        }
        // The passes ping-pong between textures: indirect goes into filtered along X, then
        // filtered goes back into indirect along Y, so the composite reads indirect.
        filter(commands, indirect, filtered, horizontal);
        filter(commands, filtered, indirect, vertical);
        try (var pass = commands.createRenderPass(() -> "Sanctuary SSGI composite", target.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
            pass.setUniform("GIBlur", horizontal.currentBuffer());
            pass.setUniform("GIParams", uniforms.currentBuffer());
            pass.setUniform("WorldDepth", target.getDepthTextureView(), sampler);
            pass.setUniform("SceneColor", source.getColorTextureView(), sampler);
            pass.setUniform("IndirectLight", indirect.getColorTextureView(), sampler);
            pass.draw(3, 1, 0, 0);
        }
        applied = true;
        frames++;
    }

    /**
     * The input is sampled linearly while depth and colour use nearest filtering; input and output
     * must be different textures.
     */
    private static void filter(CommandEncoder commands, TextureTarget input, TextureTarget output, MappableRingBuffer direction) {
        var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (var pass = commands.createRenderPass(() -> "Sanctuary SSGI bilateral filter", output.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FILTER));
            pass.setUniform("GIParams", uniforms.currentBuffer());
            pass.setUniform("GIBlur", direction.currentBuffer());
            pass.setUniform("WorldDepth", target.getDepthTextureView(), sampler);
            pass.setUniform("SceneColor", source.getColorTextureView(), sampler);
            pass.setUniform("IndirectLight", input.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * The textures and the ring buffers are each freed as a group, so one null check per group is
     * enough.
     */
    public static void release() {
        if (source != null) {
            source.destroyBuffers();
            indirect.destroyBuffers();
            filtered.destroyBuffers();
            source = indirect = filtered = null;
        }
        if (uniforms != null) {
            uniforms.close();
            horizontal.close();
            vertical.close();
            uniforms = horizontal = vertical = null;
        }
        applied = false;
    }

    static boolean applied() { return applied; }
    static boolean allocated() { return source != null; }
    static int renderedFrames() { return frames; }
}
