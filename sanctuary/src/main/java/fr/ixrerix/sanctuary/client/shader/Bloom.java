/*
 * Adds a glow pass over the main render target each frame. Sky and lens flare source passes fill
 * offscreen targets, and emissive terrain quads from BloomTerrain are drawn into an emission
 * target. That target is shrunk to one eighth size, blurred horizontally then vertically, and
 * blended back onto the main target, while ore cores and lens flares get their own composite
 * passes. Targets and uniform ring buffers are created lazily, rebuilt when the main target is
 * resized, and freed when their feature turns off or release is called. All state is static:
 * render reads the matrix last given to captureProjection, and the accessors report allocation,
 * whether the last frame composited, and the frame count.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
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
import com.mojang.renderpearl.api.textures.GpuTextureView;

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class Bloom {
	/**
	 * Puts the path in the sanctuary namespace, so "core/bloom_sky" becomes
	 * sanctuary:core/bloom_sky.
	 */
	private static Identifier id(String path) {
		return Identifier.parse("sanctuary:" + path);
	}

	/**
	 * Shared by EMITTERS and by every screen pass built with scene true, and bound in both places
	 * from the same scene ring buffer and the main target's depth view.
	 */
	private static final BindGroupLayout SCENE = BindGroupLayout.builder()
		.withUniform("BloomScene", UniformType.UNIFORM_BUFFER)
		.withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER)
		.build();

	/**
	 * Draws emissive terrain quads with one dynamic transform per entry, sampling the block atlas
	 * and the emission mask atlas, into the RGBA8 emission target with no blending and no depth
	 * state.
	 */
	private static final RenderPipeline EMITTERS = RenderPipelines.register(RenderPipeline.builder()
		.withLocation(id("pipeline/bloom_emitters"))
		.withVertexShader(id("core/bloom_emitters"))
		.withFragmentShader(id("core/bloom_emitters"))
		.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
		.withBindGroupLayout(SCENE)
		.withBindGroupLayout(BindGroupLayout.builder()
			.withUniform("BlockAtlas", UniformType.COMBINED_IMAGE_SAMPLER)
			.withUniform("EmissionMasks", UniformType.COMBINED_IMAGE_SAMPLER)
			.build())
		.withVertexBinding(0, BloomTerrain.FORMAT)
		.withPrimitiveTopology(PrimitiveTopology.QUADS)
		.withCull(false)
		// last argument is the color write mask
		.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
		.withDepthStencilState(Optional.empty())
		.build());

	/**
	 * Registers a full-screen pipeline whose fragment shader is named after the pipeline; blur
	 * adds BlurParams, scene adds the SCENE group, and a null blend means the pass overwrites its
	 * output.
	 */
	private static RenderPipeline screen(String name, BlendFunction blend, boolean scene, boolean blur) {
		BindGroupLayout.Builder layout = BindGroupLayout.builder()
			.withUniform("InputTexture", UniformType.COMBINED_IMAGE_SAMPLER);
		if (blur) layout.withUniform("BlurParams", UniformType.UNIFORM_BUFFER);
		RenderPipeline.Builder builder = RenderPipeline.builder()
			.withLocation(id("pipeline/" + name))
			.withVertexShader("core/screenquad")
			.withFragmentShader(id("core/" + name))
			.withBindGroupLayout(layout.build());
		if (scene) builder.withBindGroupLayout(SCENE);
		return RenderPipelines.register(builder
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.withColorTargetState(new ColorTargetState(Optional.ofNullable(blend),
				name.equals("bloom_blur") || name.equals("bloom_downsample") || name.equals("lens_flare_source")
					? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA8_UNORM,
				// blended passes use a narrower write mask
				blend == null ? 15 : 7))
			.withDepthStencilState(Optional.empty())
			.build());
	}

	private static final RenderPipeline SKY = screen("bloom_sky", null, true, false);
	private static final RenderPipeline DOWNSAMPLE = screen("bloom_downsample", null, false, false);
	private static final RenderPipeline BLUR = screen("bloom_blur", null, false, true);
	/**
	 * CORE adds source color over destination scaled by one minus source alpha, and APPLY and
	 * FLARE use a screen-style blend, so source 0.5 over destination 0.5 gives 0.5 + 0.5*0.5 =
	 * 0.75; the ZERO, ONE alpha factors keep destination alpha.
	 */
	private static final RenderPipeline CORE = screen("bloom_core", new BlendFunction(
		BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ZERO, BlendFactor.ONE), false, false);
	private static final RenderPipeline APPLY = screen("bloom_apply", new BlendFunction(
		BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR, BlendFactor.ZERO, BlendFactor.ONE), true, false);
	private static final RenderPipeline FLARE_SOURCE = screen("lens_flare_source", null, true, false);
	private static final RenderPipeline FLARE = screen("lens_flare", new BlendFunction(
		BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR, BlendFactor.ZERO, BlendFactor.ONE), true, false);
	private static final BloomTerrain TERRAIN = new BloomTerrain();

	/**
	 * Updated in place by captureProjection; it stays the identity matrix until the first call.
	 */
	private static final Matrix4f projection = new Matrix4f();
	private static TextureTarget emission;
	private static TextureTarget small;
	private static TextureTarget ping;
	private static TextureTarget flareSource;
	private static MappableRingBuffer scene;
	private static MappableRingBuffer horizontal;
	private static MappableRingBuffer vertical;
	/**
	 * Counts only frames that reach the final composite.
	 */
	private static int frames;
	/**
	 * Reset at the start of render and set only after every pass has been issued, so any early
	 * return leaves it false.
	 */
	private static boolean applied;

	private Bloom() {}

	public static void captureProjection(Matrix4f matrix) {
		projection.set(matrix);
	}

	public static void dirtyBlock(BlockPos pos) {
		TERRAIN.dirty(pos);
	}

	public static void dirtyChunk(int x, int z) {
		TERRAIN.dirtyChunk(x, z);
	}

	public static void render() {
		applied = false;
		Minecraft mc = Minecraft.getInstance();
		boolean halo = VanillaLight.bloom() && VanillaLight.bloomIntensity() > 0;
		boolean flare = VanillaLight.lensFlare() && VanillaLight.lensFlareIntensity() > 0;
		boolean cores = VanillaLight.oreEmission() && VanillaLight.oreIntensity() > 0;
		// Turning every effect off, or leaving the world, frees all GPU resources instead of
		// keeping them idle.
		if (!VanillaLight.active() || (!halo && !cores && !flare) || mc.level == null) {
			release();
			return;
		}
		// Panorama capture and any fog other than NONE skip the frame but keep resources
		// allocated.
		if (PanoramaCapture.rendering()) return;

		LevelRenderState state = mc.gameRenderer.gameRenderState().levelRenderState;
		CameraRenderState camera = state.cameraRenderState;
		if (camera.fogType != FogType.NONE) return;
		RenderTarget main = mc.gameRenderer.mainRenderTarget();

		// A resize goes through targetsClose, which also drops the halo and flare targets, so the
		// null checks below rebuild them at the new size.
		if (emission == null || emission.width != main.width || emission.height != main.height) {
			targetsClose();
			emission = target("emission", main.width, main.height);
		}
		// 192 bytes is one mat4 (64) plus the eight vec4 values (128) written below in std140
		// order.
		if (scene == null) scene = uniforms("bloom scene", 192);

		if (halo) {
			if (small == null) {
				// One eighth of the main size, at least 1, so 1920x1080 gives 240x135 and ping
				// gets the same size.
				small = target("bloom low", Math.max(1, main.width / 8), Math.max(1, main.height / 8));
				ping = target("bloom ping", small.width, small.height);
			}
			if (horizontal == null) {
				horizontal = uniforms("bloom horizontal", 16);
				vertical = uniforms("bloom vertical", 16);
			}
		} else haloClose();
		if (flare) {
			if (flareSource == null) flareSource = target("lens flare sources", 2, 1);
		} else flareClose();

		// Emitter geometry is updated only when halo or cores need it, otherwise freed; a null
		// atlas skips the emitter pass.
		List<BloomTerrain.Entry> entries = halo || cores ? TERRAIN.update() : List.of();
		if (!halo && !cores) TERRAIN.close();
		DynamicTexture atlas = TERRAIN.materials.atlas();
		// Projection times camera rotation only; translation comes later from per-entry
		// camera-relative offsets, and the inverse is handed to the shaders.
		Matrix4f vp = new Matrix4f(projection).mul(camera.viewRotationMatrix);
		Matrix4f inverse = new Matrix4f(vp).invert();
		Vector3f sun = PixelShadows.sunDirection(state.skyRenderState.sunAngle);
		Vector3f moon = PixelShadows.sunDirection(state.skyRenderState.moonAngle);
		// Sun strength is the rain brightness under the overworld skybox and zero elsewhere; the
		// moon uses 35 percent of it.
		float celestial = state.skyRenderState.skybox == DimensionType.Skybox.OVERWORLD
			? state.skyRenderState.rainBrightness : 0f;
		Vector4f flareSun = projectFlare(vp, sun, celestial);
		Vector4f flareMoon = projectFlare(vp, moon, celestial * 0.35f);
		FogData fog = camera.fogData;
		scene.rotate();
		// Field order must match BloomScene in the shaders: ore intensity as a percent over 100, 1
		// when clip depth runs zero to one, bloom intensity over 50 (so 100 gives 2), sun, moon,
		// fog distances, fog alpha, both flares, then flare intensity and aspect ratio.
		try (GpuBufferSlice.MappedView mapped = scene.currentBuffer().map(false, true)) {
			Std140Builder.intoBuffer(mapped.data())
				.putMat4f(inverse)
				.putVec4(VanillaLight.oreEmission() ? VanillaLight.oreIntensity() / 100f : 0f,
					RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1f : 0f,
					VanillaLight.bloomIntensity() / 50f, 0f)
				.putVec4(sun.x, sun.y, sun.z, celestial)
				.putVec4(moon.x, moon.y, moon.z, celestial * 0.35f)
				.putVec4(fog.renderDistanceStart, fog.renderDistanceEnd,
					fog.environmentalStart, fog.environmentalEnd)
				.putVec4(fog.color.w, 0f, 0f, 0f)
				.putVec4(flareSun)
				.putVec4(flareMoon)
				.putVec4(flare ? VanillaLight.lensFlareIntensity() / 100f : 0f,
					(float) main.width / main.height, 0f, 0f);
		}
		if (halo) {
			// Radius in low-resolution texels: setting 0 gives 0.25 and 100 gives 1.0; divided by
			// the target size it becomes a UV step, for example 1/240 at 240 texels wide.
			float radius = 0.25f + VanillaLight.bloomRadius() * 0.0075f;
			horizontal.rotate();
			try (GpuBufferSlice.MappedView mapped = horizontal.currentBuffer().map(false, true)) {
				Std140Builder.intoBuffer(mapped.data()).putVec4(radius / small.width, 0f, 0f, 0f);
			}
			vertical.rotate();
			try (GpuBufferSlice.MappedView mapped = vertical.currentBuffer().map(false, true)) {
				Std140Builder.intoBuffer(mapped.data()).putVec4(0f, radius / small.height, 0f, 0f);
			}
		}

		// Offsets are subtracted in double before the float cast, keeping vertex values small near
		// the camera; the largest entry's index count sizes one shared sequential index buffer for
		// every draw.
		ArrayList<GpuBufferSlice> transforms = new ArrayList<>(entries.size());
		int max = 0;
		for (BloomTerrain.Entry entry : entries) {
			BlockPos pos = entry.origin();
			Vector3f offset = new Vector3f((float) (pos.getX() - camera.pos.x),
				(float) (pos.getY() - camera.pos.y), (float) (pos.getZ() - camera.pos.z));
			transforms.add(RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(vp).translate(offset),
				new Vector4f(1f, 1f, 1f, 1f), offset, new Matrix4f()));
			max = Math.max(max, entry.indices());
		}
		var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		indices.requestIndexCount(max);
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		// SKY has no blend and covers the screen, so it rewrites emission; without it emission is
		// cleared to transparent black so CORE never reads a previous frame.
		if (halo || flare) {
			screen(SKY, emission.getColorTextureView(), main.getColorTextureView(), true, null);
		} else {
			RenderPass clear = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(() -> "Sanctuary clear emission",
					emission.getColorTextureView(), Optional.of(new Vector4f(0f, 0f, 0f, 0f)));
			if (clear != null) {
				clear.close();
			}
		}
		// Reads emission after SKY but before the emitters are drawn into it.
		if (flare) screen(FLARE_SOURCE, flareSource.getColorTextureView(), emission.getColorTextureView(), true, null);
		if (atlas != null && !entries.isEmpty()) {
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(() -> "Sanctuary visible emitters",
					emission.getColorTextureView(), Optional.empty())) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(EMITTERS));
				pass.setUniform("BloomScene", scene.currentBuffer());
				pass.setUniform("WorldDepth", main.getDepthTextureView(), nearest);
				pass.setUniform("BlockAtlas",
					mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), nearest);
				pass.setUniform("EmissionMasks", atlas.getTextureView(), nearest);
				pass.setIndexBuffer(indices.getBuffer(), indices.type());
				// transforms was filled in the same order, so index i pairs each entry with its
				// transform.
				for (int i = 0; i < entries.size(); i++) {
					BloomTerrain.Entry entry = entries.get(i);
					pass.setUniform("DynamicTransforms", transforms.get(i));
					pass.setVertexBuffer(0, entry.vertices().slice());
					pass.drawIndexed(entry.indices(), 1, 0, 0, 0);
				}
			}
		}
		// Downsample emission into small, blur horizontally into ping, then vertically back into
		// small, which APPLY reads.
		if (halo) {
			screen(DOWNSAMPLE, small.getColorTextureView(), emission.getColorTextureView(), false, null);
			screen(BLUR, ping.getColorTextureView(), small.getColorTextureView(), false, horizontal);
			screen(BLUR, small.getColorTextureView(), ping.getColorTextureView(), false, vertical);
		}
		// Cores are blended onto the main target before the halo and flare composites.
		if (cores) {
			screen(CORE, main.getColorTextureView(), emission.getColorTextureView(), false, null);
		}
		if (halo) screen(APPLY, main.getColorTextureView(), small.getColorTextureView(), true, null);
		if (flare) screen(FLARE, main.getColorTextureView(), flareSource.getColorTextureView(), true, null);

		applied = true;
		frames++;
	}

	/**
	 * Uses w = 0 so only rotation and projection apply, and returns zeros when behind the camera,
	 * below the horizon or at zero strength. The result holds 0..1 screen x and y, a radius capped
	 * at 0.3 that shrinks with clip w, and a smoothstep fade over the first 0.08 of height: y =
	 * 0.04 gives 0.5, then 0.25*(3-1) = 0.5 of strength.
	 */
	private static Vector4f projectFlare(Matrix4f vp, Vector3f direction, float strength) {
		Vector4f clip = vp.transform(new Vector4f(direction, 0f));
		if (clip.w <= 0.05f || direction.y <= 0f || strength <= 0f) return new Vector4f(0f, 0f, 0f, 0f);
		float x = clip.x / clip.w * 0.5f + 0.5f;
		float y = clip.y / clip.w * 0.5f + 0.5f;
		float radius = Math.min(0.3f, Math.abs(projection.m11()) * 0.08f / clip.w);
		float horizon = Math.clamp(direction.y / 0.08f, 0f, 1f);
		return new Vector4f(x, y, radius, strength * horizon * horizon * (3f - 2f * horizon));
	}

	private static void flareClose() {
		if (flareSource != null) {
			flareSource.destroyBuffers();
			flareSource = null;
		}
	}

	/**
	 * Draws one 3-vertex full-screen triangle with no vertex buffer; useScene must be true only
	 * for pipelines built with the SCENE group, and blur only for BLUR.
	 */
	private static void screen(RenderPipeline pipeline, GpuTextureView output,
			GpuTextureView input, boolean useScene, MappableRingBuffer blur) {
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
			.createRenderPass(() -> "Sanctuary bloom", output, Optional.empty())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("InputTexture", input, RenderSystem.getSamplerCache()
				.getClampToEdge(pipeline == CORE || pipeline == SKY ? FilterMode.NEAREST : FilterMode.LINEAR));
			if (useScene) {
				pass.setUniform("BloomScene", scene.currentBuffer());
				pass.setUniform("WorldDepth", Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			}
			if (blur != null) pass.setUniform("BlurParams", blur.currentBuffer());
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * Only the emission target is RGBA8; every other target is RGBA16_FLOAT.
	 */
	private static TextureTarget target(String name, int w, int h) {
		return new TextureTarget("Sanctuary " + name, w, h,
			name.equals("emission") ? GpuFormat.RGBA8_UNORM : GpuFormat.RGBA16_FLOAT, null);
	}

	private static MappableRingBuffer uniforms(String name, int size) {
		// 130 is the buffer usage flag set
		return new MappableRingBuffer(() -> "Sanctuary " + name, 130, size);
	}

	/**
	 * small and ping, and horizontal and vertical, are always created together, so one null check
	 * per pair covers both.
	 */
	private static void haloClose() {
		if (small != null) {
			small.destroyBuffers();
			ping.destroyBuffers();
			ping = null;
			small = null;
		}
		if (horizontal != null) {
			horizontal.close();
			vertical.close();
			vertical = null;
			horizontal = null;
		}
	}

	private static void targetsClose() {
		haloClose();
		flareClose();
		if (emission != null) {
			emission.destroyBuffers();
			emission = null;
		}
	}

	/**
	 * Frees terrain data, every target and the scene buffer; the next render call recreates what
	 * it needs.
	 */
	public static void release() {
		TERRAIN.close();
		targetsClose();
		if (scene != null) {
			scene.close();
			scene = null;
		}
		applied = false;
	}

	static TextureTarget emissionTarget() {
		return emission;
	}

	static TextureTarget flareTarget() {
		return flareSource;
	}

	/**
	 * True while either half of the halo resources is still allocated.
	 */
	static boolean haloAllocated() {
		return small != null || horizontal != null;
	}

	static boolean flareAllocated() {
		return flareSource != null;
	}

	static boolean applied() {
		return applied;
	}

	static boolean allocated() {
		return emission != null;
	}

	static boolean ready() {
		return TERRAIN.settled();
	}

	static int renderedFrames() {
		return frames;
	}
}
