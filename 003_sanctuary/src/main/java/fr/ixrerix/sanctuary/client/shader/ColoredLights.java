/*
 * Static entry point that applies coloured light over the finished frame. render() checks the
 * feature flags, updates the shared volume, keeps a copy target the size of the main target,
 * writes the uniform block, copies the main colour into that target and draws one full-screen
 * triangle back into the main target. captureProjection supplies the projection matrix that render
 * inverts, so it has to be set before render runs. The dirty methods pass world changes on to the
 * volume, release frees everything, and the package-level accessors report its state.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;

/**
 * Composites the coloured light volume onto the main target in one full-screen
 * pass, using the world depth and a copy of the scene colour.
 */
public final class ColoredLights {
    /**
     * The colour blend ONE/ZERO replaces the target colour, while the alpha blend ZERO/ONE keeps
     * the destination alpha; there is no depth test. The shader reads the scene from a copy
     * because it cannot sample the texture it writes to.
     */
    private static final RenderPipeline APPLY = RenderPipelines.register(
            RenderPipeline.builder()
                    .withLocation(Identifier.parse("sanctuary:pipeline/colored_lights"))
                    .withVertexShader("core/screenquad")
                    .withFragmentShader(Identifier.parse("sanctuary:core/colored_lights"))
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withUniform("ColoredLightScene", UniformType.UNIFORM_BUFFER)
                            .withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("SceneColor", UniformType.COMBINED_IMAGE_SAMPLER)
                            .withUniform("LightVolume", UniformType.COMBINED_IMAGE_SAMPLER)
                            .build())
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(
                            BlendFactor.ONE, BlendFactor.ZERO,
                            BlendFactor.ZERO, BlendFactor.ONE)), GpuFormat.RGBA8_UNORM, 7))
                    .withDepthStencilState(Optional.empty())
                    .build());
    private static final ColoredLightVolume VOLUME = new ColoredLightVolume();
    /**
     * Filled by captureProjection and copied before inverting, so the stored value stays
     * unchanged.
     */
    private static final Matrix4f projection = new Matrix4f();
    private static TextureTarget source;
    private static MappableRingBuffer uniforms;
    private static boolean applied;
    private static int frames;

    private ColoredLights() {}

    public static void captureProjection(final Matrix4f value) { projection.set(value); }

    public static void dirtyBlock(final BlockPos pos) {
        VOLUME.dirty(pos);
    }

    public static void dirtyChunk(final int chunkX, final int chunkZ) {
        VOLUME.dirtyChunk(chunkX, chunkZ);
    }

    public static void dirtySection(final int chunkX, final int chunkY, final int chunkZ) {
        VOLUME.dirtySection(chunkX, chunkY, chunkZ);
    }

    public static void render() {
        // Cleared first so any early return reports that no pass ran this frame.
        applied = false;
        final Minecraft minecraft = Minecraft.getInstance();
        if (!VanillaLight.active()
                || !VanillaLight.coloredLights()
                || VanillaLight.coloredLightIntensity() == 0
                || minecraft.level == null) {
            // A disabled feature or a missing level frees the volume and GPU resources.
            release();
            return;
        }
        // Panorama capture and non-clear fog (water, lava and so on) skip the frame but keep
        // resources.
        if (PanoramaCapture.rendering()) return;
        final CameraRenderState camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        if (camera.fogType != FogType.NONE) return;
        VOLUME.update();
        // The texture appears only once the first build finishes, which can take several frames.
        if (VOLUME.texture() == null) return;
        final RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        // The copy target must match the main target's size for the full-size copy below.
        if (source == null || source.width != main.width || source.height != main.height) {
            if (source != null) source.destroyBuffers();
            source = new TextureTarget(
                    "Sanctuary coloured light source",
                    main.width,
                    main.height,
                    GpuFormat.RGBA8_UNORM,
                    null);
        }
        if (uniforms == null) {
            uniforms = new MappableRingBuffer(
                    () -> "Sanctuary coloured light scene",
                    130,
                    128);
        }
        final BlockPos base = VOLUME.origin();
        final FogData fog = camera.fogData;
        // The ring moves to its next buffer before writing, so a buffer the GPU may still be
        // reading is not overwritten.
        uniforms.rotate();
        try (GpuBufferSlice.MappedView mapped = uniforms.currentBuffer().map(false, true)) {
            // Field order must match the shader's ColoredLightScene block: inverse projection×view
            // rotation, camera offset from the volume origin plus intensity as a fraction (100
            // gives 1), depth-range flag, sky brightness (sky darken 0 gives 1, 11 gives about
            // 0.27) and fog alpha, the fog distances, then SIDE, 14 and 4.
            Std140Builder.intoBuffer(mapped.data())
                    .putMat4f(new Matrix4f(projection).mul(camera.viewRotationMatrix).invert())
                    .putVec4(
                            (float) (camera.pos.x - base.getX()),
                            (float) (camera.pos.y - base.getY()),
                            (float) (camera.pos.z - base.getZ()),
                            VanillaLight.coloredLightIntensity() / 100f)
                    .putVec4(
                            RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1f : 0f,
                            Math.clamp((15 - minecraft.level.getSkyDarken()) / 15f, 0f, 1f),
                            fog.color.w,
                            0f)
                    .putVec4(
                            fog.renderDistanceStart,
                            fog.renderDistanceEnd,
                            fog.environmentalStart,
                            fog.environmentalEnd)
                    .putVec4(
                            ColoredLightVolume.SIDE,
                            ColoredLightVolume.SIDE / 4f - 2f,
                            4f,
                            0f);
        }
        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The copy must come before the pass, because the pass overwrites main's colour.
        encoder.copyTextureToTexture(
                main.getColorTexture(),
                source.getColorTexture(),
                0, 0, 0, 0, 0, main.width, main.height);
        final GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // No depth attachment; depth is read as a texture instead.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Sanctuary coloured light",
                main.getColorTextureView(),
                Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
            pass.setUniform("ColoredLightScene", uniforms.currentBuffer());
            pass.setUniform("WorldDepth", main.getDepthTextureView(), nearest);
            pass.setUniform("SceneColor", source.getColorTextureView(), nearest);
            pass.setUniform("LightVolume", VOLUME.texture().getTextureView(), nearest);
            // Three vertices form the single full-screen triangle.
            pass.draw(3, 1, 0, 0);
        }
        applied = true;
        frames++;
    }

    /**
     * Frees the volume, copy target and uniform buffer; a later render recreates them on demand.
     */
    public static void release() {
        VOLUME.close();
        if (source != null) {
            source.destroyBuffers();
            source = null;
        }
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
        applied = false;
    }

    static boolean applied() { return applied; }
    /**
     * True while any GPU-side allocation is still held.
     */
    static boolean allocated() { return source != null || VOLUME.texture() != null; }
    static boolean settled() { return VOLUME.settled(); }
    static int renderedFrames() { return frames; }
    static int builds() { return VOLUME.completed(); }
    static int sample(final BlockPos pos) { return VOLUME.sample(pos); }
    static int materials() { return VOLUME.cachedStates(); }
}
