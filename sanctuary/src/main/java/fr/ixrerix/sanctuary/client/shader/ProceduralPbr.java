/*
 * Each frame, render() checks the light settings and releases everything when shading is off or
 * there is no level. It skips the frame without releasing when a panorama is being captured, there
 * is fog, or the sky is not the overworld sky. Otherwise it copies the main colour target into a
 * same-size texture, fills a scene uniform block and writes one transform per terrain entry from
 * TERRAIN.update(). It then draws every entry as indexed quads straight into the main target.
 * captureProjection must have run for the frame's matrix to be current, and the dirty methods pass
 * invalidations on to the shared terrain cache.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;

import fr.ixrerix.sanctuary.client.DynamicLightClient;
import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Draws procedural material shading for nearby terrain over the main render target. */
public final class ProceduralPbr {
    /**
     * Each name here is bound on every draw in render(). When pixel shadows or directional
     * coloured lights are unavailable, the scene buffer or the copied colour texture fills the
     * slot so the layout is still complete.
     */
    private static final BindGroupLayout SCENE = BindGroupLayout.builder()
        .withUniform("PbrScene", UniformType.UNIFORM_BUFFER)
        .withUniform("PixelShadows", UniformType.UNIFORM_BUFFER)
        .withUniform("SunDepth", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("SceneColor", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("ColoredLightScene", UniformType.UNIFORM_BUFFER)
        .withUniform("LightDirection", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("PreviousDirection", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("BlockAtlas", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("MaterialAtlas", UniformType.COMBINED_IMAGE_SAMPLER)
        .build();
    /**
     * Terrain vertices are drawn as quads with culling off and no depth state, so output goes to
     * the RGBA8 colour target only. Per-entry placement comes from the DynamicTransforms layout.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder()
        .withLocation(Identifier.parse("sanctuary:pipeline/pbr"))
        .withVertexShader(Identifier.parse("sanctuary:core/pbr"))
        .withFragmentShader(Identifier.parse("sanctuary:core/pbr"))
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(SCENE)
        .withVertexBinding(0, PbrTerrain.FORMAT)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
        .withDepthStencilState(Optional.empty())
        .build()
    );

    private static final PbrTerrain TERRAIN = new PbrTerrain();
    /**
     * Shared mutable matrix: overwritten by captureProjection and read once per render() call.
     */
    private static final Matrix4f projection = new Matrix4f();
    /**
     * Copy of the main colour target, so the pass can sample SceneColor while writing to the main
     * target itself; it is recreated whenever the target size changes.
     */
    private static TextureTarget source;
    private static MappableRingBuffer scene;
    /**
     * Reset at the start of render() and set only after every early return has been passed, so it
     * reports whether this frame was shaded.
     */
    private static boolean applied;
    private static int frames;

    private ProceduralPbr() {}

    /** Stores the projection used to build the view-projection matrix each frame. */
    public static void captureProjection(Matrix4f matrix) {
        projection.set(matrix);
    }

    public static void dirtyBlock(BlockPos pos) {
        TERRAIN.dirty(pos);
    }

    public static void dirtyChunk(int chunkX, int chunkZ) {
        TERRAIN.dirtyChunk(chunkX, chunkZ);
    }

    /**
     * Section invalidations are dropped while DynamicLightClient reports it is invalidating
     * sections; block and chunk invalidations have no such check.
     */
    public static void dirtySection(int x, int y, int z) {
        if (!DynamicLightClient.invalidatingSections()) {
            TERRAIN.dirtySection(x, y, z);
        }
    }

    public static void render() {
        applied = false;
        var minecraft = Minecraft.getInstance();
        // A disabled setting, zero intensity or a missing level frees the textures, buffers and
        // terrain. The skip conditions below return without freeing, so the allocations survive
        // until they clear.
        if (!VanillaLight.active() || !VanillaLight.pbr() || VanillaLight.pbrIntensity() == 0 || minecraft.level == null) {
            release();
            return;
        }
        var levelState = minecraft.gameRenderer.gameRenderState().levelRenderState;
        var camera = levelState.cameraRenderState;
        var sky = levelState.skyRenderState;
        if (PanoramaCapture.rendering() || camera.fogType != FogType.NONE || sky.skybox != DimensionType.Skybox.OVERWORLD) {
            return;
        }
        var target = minecraft.gameRenderer.mainRenderTarget();
        // A size mismatch, for example after a window resize, destroys the old copy before
        // allocating one at the new size.
        if (source == null || source.width != target.width || source.height != target.height) {
            if (source != null) source.destroyBuffers();
            source = new TextureTarget("Sanctuary PBR source", target.width, target.height, GpuFormat.RGBA8_UNORM, null);
        }
        if (scene == null) scene = new MappableRingBuffer(() -> "Sanctuary PBR scene", 130, 4272);

        var entries = TERRAIN.update();
        var atlas = TERRAIN.materials.atlas();
        // Projection times view rotation only, with no camera translation; each entry's position
        // relative to the camera is added per entry below.
        var matrix = new Matrix4f(projection).mul(camera.viewRotationMatrix);
        var fog = camera.fogData;
        var sun = PixelShadows.sunDirection(sky.sunAngle);
        // Below this sun height the moon takes over as the light source.
        boolean moon = sun.y <= 0.08F;
        if (moon) sun = PixelShadows.sunDirection(sky.moonAngle);
        // Phase index 0 gives 0.5+0.5*cos(0)=1, index 2 gives 0.5+0.5*cos(pi/2)=0.5, and index 4
        // gives 0.5+0.5*cos(pi)=0; with no phase the moon counts as full.
        float moonStrength = sky.moonPhase == null ? 1 : (float) (0.5 + 0.5 * Math.cos(sky.moonPhase.index() * Math.PI / 4));
        // The fade uses the chosen body's height: sun.y 0.12 gives (0.12-0.04)/0.16=0.5, heights
        // at or below 0.04 give 0, and 0.20 or more gives 1. A full moon at full height gives 0.12
        // times rainBrightness.
        float light = (moon ? 0.12F * moonStrength : 1) * sky.rainBrightness * Math.clamp((sun.y - 0.04F) / 0.16F, 0, 1);
        boolean shadows = PixelShadows.applied();
        // Rotating before mapping makes this frame write the ring's next buffer rather than the
        // one used last frame.
        scene.rotate();
        try (var mapped = scene.currentBuffer().map(false, true)) {
            // Field order must match the shader's PbrScene block: inverse view-projection, light
            // direction with strength, intensity fraction plus depth-range and shadow flags, fog
            // distances, then fog alpha with the directional-light flag, then zeroed vectors.
            Std140Builder.intoBuffer(mapped.data())
                .putMat4f(new Matrix4f(matrix).invert())
                .putVec4(sun.x, sun.y, sun.z, light)
                .putVec4(VanillaLight.pbrIntensity() / 100F, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1 : 0, shadows ? 1 : 0, 32.0F)
                .putVec4(fog.renderDistanceStart, fog.renderDistanceEnd, fog.environmentalStart, fog.environmentalEnd)
                .putVec4(fog.color.w, ColoredLights.directionalReady() ? 1 : 0, 0, 0)
                .putVec4(0, 0, 0, 0)
                .putVec4(0, 0, 0, 0)
                .putVec4(0, 0, 0, 0)
                .putVec4(0, 0, 0, 0);
        }
        var transforms = new ArrayList<GpuBufferSlice>(entries.size());
        int maxIndices = 0;
        for (var entry : entries) {
            var origin = entry.origin();
            // The camera position is subtracted in double before the cast to float, so the offset
            // keeps precision far from the world origin.
            var offset = new Vector3f((float) (origin.getX() - camera.pos.x), (float) (origin.getY() - camera.pos.y), (float) (origin.getZ() - camera.pos.z));
            transforms.add(RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(matrix).translate(offset), new Vector4f(1, 1, 1, 1), offset, new Matrix4f()));
            // The largest index count sizes the shared sequential index buffer so it covers every
            // entry's draw.
            maxIndices = Math.max(maxIndices, entry.indices());
        }
        var sequence = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        sequence.requestIndexCount(maxIndices);
        var commands = RenderSystem.getDevice().createCommandEncoder();
        // The copy is taken before the pass begins, so SceneColor holds the frame as it was before
        // any material shading.
        commands.copyTextureToTexture(target.getColorTexture(), source.getColorTexture(), 0, 0, 0, 0, 0, target.width, target.height);
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // With no material atlas or no entries, no pass runs, but the copy has been made and the
        // frame still counts as applied.
        if (atlas != null && !entries.isEmpty()) {
            try (var pass = commands.createRenderPass(() -> "Sanctuary PBR materials", target.getColorTextureView(), Optional.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
                pass.setUniform("PbrScene", scene.currentBuffer());
                // Without pixel shadows the scene buffer and world depth fill the shadow slots;
                // the shadow flag written above is 0 in that case.
                pass.setUniform("PixelShadows", shadows ? PixelShadows.materialUniforms() : scene.currentBuffer());
                pass.setUniform("SunDepth", shadows ? PixelShadows.materialDepth() : target.getDepthTextureView(), sampler);
                pass.setUniform("WorldDepth", target.getDepthTextureView(), sampler);
                pass.setUniform("SceneColor", source.getColorTextureView(), sampler);
                pass.setUniform("BlockAtlas", minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), sampler);
                pass.setUniform("MaterialAtlas", atlas.getTextureView(), sampler);
                if (ColoredLights.directionalReady()) {
                    ColoredLights.bindDirections(pass);
                } else {
                    pass.setUniform("ColoredLightScene", scene.currentBuffer());
                    pass.setUniform("LightDirection", source.getColorTextureView(), sampler);
                    pass.setUniform("PreviousDirection", source.getColorTextureView(), sampler);
                }
                pass.setIndexBuffer(sequence.getBuffer(), sequence.type());
                // Index i lines up with transforms, which was filled in the same entry order.
                for (int i = 0; i < entries.size(); i++) {
                    var entry = entries.get(i);
                    pass.setUniform("DynamicTransforms", transforms.get(i));
                    pass.setVertexBuffer(0, entry.vertices().slice());
                    pass.drawIndexed(entry.indices(), 1, 0, 0, 0);
                }
            }
        }
        applied = true;
        frames++;
    }

    /**
     * Null checks let repeated calls skip textures and buffers already freed, but TERRAIN.close()
     * runs on every call.
     */
    public static void release() {
        TERRAIN.close();
        if (source != null) {
            source.destroyBuffers();
            source = null;
        }
        if (scene != null) {
            scene.close();
            scene = null;
        }
        applied = false;
    }

    /**
     * Package-level status accessors read the shared state and terrain counters without changing
     * them.
     */
    static boolean applied() { return applied; }
    static boolean ready() { return TERRAIN.settled(); }
    static boolean allocated() { return source != null; }
    static int renderedFrames() { return frames; }
    static int terrainEntries() { return TERRAIN.entryCount(); }
    static int terrainBuilds() { return TERRAIN.completed(); }
    static boolean terrainBuilding() { return TERRAIN.building(); }
    static int materialCount() { return TERRAIN.materials.count(); }
    static int analyses() { return TERRAIN.materials.analyses(); }
}
