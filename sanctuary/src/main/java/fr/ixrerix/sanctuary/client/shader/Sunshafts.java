/*
 * Draws light shafts in two full-screen passes. A gather pass reads world depth and the sun-space
 * depth map into a quarter-resolution floating-point target. A composite pass then screen-blends
 * that target onto the main colour buffer. render() checks preferences, the world and shadow-depth
 * readiness, keeps the target sized to the main framebuffer, and writes three std140 vec4 values
 * that both passes bind. The target and buffer are static and persist between frames until
 * release() frees them.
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
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/** Visible sun-ray volume generated from the PixelShadows occluder map. */
public final class Sunshafts {
    /**
     * Shared by both pipelines, so every pass must set all three of these plus its own
     * per-pipeline sampler.
     */
    private static final BindGroupLayout SCENE = BindGroupLayout.builder()
            .withUniform("PixelShadows", UniformType.UNIFORM_BUFFER)
            .withUniform("ShaftParams", UniformType.UNIFORM_BUFFER)
            .withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * Gather overwrites an RGBA16F target with no blending. Composite blends into RGBA8 as src +
     * dst*(1 - src), so src 0.5 over dst 0.6 gives 0.8. Alpha keeps the destination value.
     */
    private static RenderPipeline pipeline(final String name, final boolean composite) {
        final BindGroupLayout.Builder inputs = BindGroupLayout.builder();
        if (composite) inputs.withUniform("ShaftLight", UniformType.COMBINED_IMAGE_SAMPLER);
        else inputs.withUniform("SunDepth", UniformType.COMBINED_IMAGE_SAMPLER);
        return RenderPipelines.register(RenderPipeline.builder()
                .withLocation(Identifier.parse("sanctuary:pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Identifier.parse("sanctuary:core/" + name))
                .withBindGroupLayout(SCENE)
                .withBindGroupLayout(inputs.build())
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(composite
                        ? Optional.of(new BlendFunction(
                        BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR,
                        BlendFactor.ZERO, BlendFactor.ONE))
                        : Optional.empty(), composite
                        ? GpuFormat.RGBA8_UNORM : GpuFormat.RGBA16_FLOAT, composite ? 0x7 : 0xF))
                .withDepthStencilState(Optional.empty())
                .build());
    }

    /**
     * Static initializers run top to bottom, so SCENE must stay declared above these two fields or
     * pipeline() would read it as null.
     */
    private static final RenderPipeline GATHER = pipeline("sunshaft_gather", false);
    private static final RenderPipeline APPLY = pipeline("sunshaft_apply", true);
    private static TextureTarget light;
    /**
     * Holds the 48-byte ShaftParams block and is closed together with the light target.
     */
    private static MappableRingBuffer settings;
    /**
     * True only between a render() that recorded both passes and the next render() or release().
     */
    private static boolean applied;
    /**
     * Counts completed renders and is never reset, not even by release().
     */
    private static int frames;

    private Sunshafts() { }

    /** Renders the additive solar volume only when every screen-space input is valid. */
    public static void render() {
        applied = false;
        final Minecraft mc = Minecraft.getInstance();
        // Turning the effect off, setting intensity 0 or leaving the world frees the GPU resources
        // instead of only skipping the frame.
        if (!VanillaLight.active() || !VanillaLight.sunshafts()
                || VanillaLight.sunshaftIntensity() == 0 || mc.level == null) {
            release();
            return;
        }
        // Unlike the other exits, a panorama capture skips the frame but keeps the allocated
        // target and buffer.
        if (PanoramaCapture.rendering()) return;
        if (!PixelShadows.depthReady()) {
            release();
            return;
        }

        final RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // Ceiling division keeps edge pixels covered: width 1921 gives (1921+3)/4 = 481. max(1)
        // prevents a zero-sized target.
        final int width = Math.max(1, (main.width + 3) / 4);
        final int height = Math.max(1, (main.height + 3) / 4);
        if (light == null || light.width != width || light.height != height) {
            // release() also closes the ring buffer, so a resize recreates it below as well.
            release();
            // Quarter-resolution light target.
            light = new TextureTarget("Sanctuary sunshafts", width, height,
                    GpuFormat.RGBA16_FLOAT, null);
        }
        // 48 bytes holds the three 16-byte vec4 values written below.
        if (settings == null) settings = new MappableRingBuffer(
                () -> "Sanctuary sunshafts", 130, 48);

        final CameraRenderState camera = mc.gameRenderer.gameRenderState()
                .levelRenderState.cameraRenderState;
        final FogData fog = camera.fogData;
        final float mist = fogDensity(fog.environmentalEnd);
        final float rain = mc.level.getRainLevel(camera.cameraEntityPartialTicks);
        final float thunder = mc.level.getThunderLevel(camera.cameraEntityPartialTicks);
        final Vector3f sun = PixelShadows.sunDirection(
                mc.gameRenderer.gameRenderState().levelRenderState.skyRenderState.sunAngle);
        // Fades in as sun.y rises from 0.08 to 0.24, so 0.16 gives 0.5. Full rain then scales it
        // by 0.25 and full thunder by 0.35.
        final float daylight = Math.clamp((sun.y() - 0.08F) / 0.16F, 0.0F, 1.0F)
                * (1.0F - 0.75F * rain) * (1.0F - 0.65F * thunder);
        // Mist 1 with no rain gives density 3.5, spread 1 and extinction 1.7. Rain 1 with no mist
        // gives 1.8, 0.35 and 1.25.
        final float density = 1.0F + 2.5F * mist + 0.8F * rain;
        final float spread = Math.max(mist, 0.35F * rain);
        final float extinction = 1.0F + 0.7F * mist + 0.25F * rain;

        settings.rotate();
        try (GpuBufferSlice.MappedView mapped = settings.currentBuffer().map(false, true)) {
            // Order must match ShaftParams. First comes a tint with 15% fog colour over a warm
            // base, so white fog gives 1.0, 0.93, 0.81. Next is intensity (35 becomes 0.35) and
            // half the shadow distance, capped at 64. Last come density, spread, extinction and
            // daylight.
            Std140Builder.intoBuffer(mapped.data())
                    .putVec4(0.85F + 0.15F * fog.color.x(), 0.78F + 0.15F * fog.color.y(),
                            0.66F + 0.15F * fog.color.z(), 0.0F)
                    .putVec4(VanillaLight.sunshaftIntensity() / 100.0F,
                            Math.min(64.0F, VanillaLight.shadowDistance() * 0.5F), 0.0F, 0.0F)
                    .putVec4(density, spread, extinction, daylight);
        }

        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        final GpuSampler nearest = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);
        // Gather must run before the composite, which samples its output. It has no depth
        // attachment.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Sanctuary solar volume", light.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(GATHER));
            pass.setUniform("PixelShadows", PixelShadows.materialUniforms());
            pass.setUniform("ShaftParams", settings.currentBuffer());
            pass.setUniform("WorldDepth", main.getDepthTextureView(), nearest);
            pass.setUniform("SunDepth", PixelShadows.materialDepth(), nearest);
            pass.draw(3, 1, 0, 0);
        }
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Sanctuary solar volume composite", main.getColorTextureView(),
                Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
            pass.setUniform("PixelShadows", PixelShadows.materialUniforms());
            pass.setUniform("ShaftParams", settings.currentBuffer());
            pass.setUniform("WorldDepth", main.getDepthTextureView(), nearest);
            pass.setUniform("ShaftLight", light.getColorTextureView(), nearest);
            pass.draw(3, 1, 0, 0);
        }
        applied = true;
        frames++;
    }

    static float fogDensity(final float environmentalEnd) {
        if (!Float.isFinite(environmentalEnd)) return 0.0F;
        // Smoothstep from fog end 192 (result 0) down to 80 (result 1). End 136 gives t = 0.5 and
        // result 0.5; end 108 gives t = 0.75 and 0.84375.
        final float t = Math.clamp((192.0F - environmentalEnd) / 112.0F, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Can be called repeatedly. Each resource is freed once and nulled, so the next render()
     * recreates it.
     */
    public static void release() {
        if (light != null) {
            light.destroyBuffers();
            light = null;
        }
        if (settings != null) {
            settings.close();
            settings = null;
        }
        applied = false;
    }

    static boolean applied() { return applied; }
    static boolean allocated() { return light != null; }
    static int renderedFrames() { return frames; }
    static TextureTarget target() { return light; }
}
