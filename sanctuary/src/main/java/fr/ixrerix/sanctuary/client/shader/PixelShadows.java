/*
 * Renders a depth map of nearby terrain as seen from the sun or moon each frame, and when pixel
 * shadows are on, blends a full-screen shadow pass onto the main render target. render() checks
 * settings and sky state, updates the terrain meshes, sizes the shadow target, fills one uniform
 * block, draws each terrain entry into the map, then samples world depth against it. dirtyBlock
 * and dirtyChunk pass invalidations to the terrain cache. release() frees the GPU resources on
 * disconnect, on client stop or when the feature turns off. The package-level getters report what
 * the last frame produced.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.ArrayList;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PixelShadows {
	/**
	 * Depth-only view of terrain quads: less-than test with depth writes into an R8 color target
	 * plus D32 depth, with culling off so quads facing either way still write depth.
	 */
	private static final RenderPipeline DEPTH = RenderPipelines.register(RenderPipeline.builder()
			.withLocation(Identifier.parse("sanctuary:pipeline/pixel_shadow_depth"))
			.withVertexShader(Identifier.parse("sanctuary:core/pixel_shadow_depth"))
			.withFragmentShader(Identifier.parse("sanctuary:core/pixel_shadow_depth"))
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.R8_UNORM, 7))
			.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN, true))
			.build());
	/**
	 * Full-screen pass that uses the screenquad vertex shader and translucent blending onto the
	 * main color target, with no depth attachment; it binds one uniform block and three
	 * nearest-filtered textures.
	 */
	private static final RenderPipeline APPLY = RenderPipelines.register(RenderPipeline.builder()
			.withLocation(Identifier.parse("sanctuary:pipeline/pixel_shadows"))
			.withVertexShader("core/screenquad")
			.withFragmentShader(Identifier.parse("sanctuary:core/pixel_shadows"))
			.withBindGroupLayout(BindGroupLayout.builder()
					.withUniform("PixelShadows", UniformType.UNIFORM_BUFFER)
					.withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("SunDepth", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("SunMaterial", UniformType.COMBINED_IMAGE_SAMPLER)
					.build())
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 7))
			.withDepthStencilState(Optional.empty())
			.build());
	private static final ShadowTerrain TERRAIN = new ShadowTerrain();
	/**
	 * Set by captureProjection and combined with the camera view rotation, then inverted in
	 * render, so render uses whatever projection was captured last.
	 */
	private static final Matrix4f projection = new Matrix4f();
	private static final ShadowProjection lightGrid = new ShadowProjection();
	/**
	 * Created lazily and recreated whenever mapSize changes; null after release.
	 */
	private static TextureTarget shadowMap;
	private static MappableRingBuffer uniforms;
	/**
	 * Incremented only on frames whose depth pass ran, whether or not the apply pass followed.
	 */
	private static int renderedFrames;
	private static boolean applied;
	private static boolean depthReady;

	private PixelShadows() {
	}

	public static void register() {
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> release());
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> release());
	}

	public static void captureProjection(Matrix4f matrix) {
		projection.set(matrix);
	}

	/**
	 * Marks every 16-block section within one block of pos, so edits on a section edge also
	 * refresh the neighbour. For example, x=16 covers (15>>4)=0 through (17>>4)=1, and x=-1 covers
	 * -2>>4=-1 through 0>>4=0, because the arithmetic shift floors negatives.
	 */
	public static void dirtyBlock(BlockPos pos) {
		for (int x = pos.getX() - 1 >> 4; x <= pos.getX() + 1 >> 4; x++) {
			for (int y = pos.getY() - 1 >> 4; y <= pos.getY() + 1 >> 4; y++) {
				for (int z = pos.getZ() - 1 >> 4; z <= pos.getZ() + 1 >> 4; z++) {
					TERRAIN.dirtySection(x, y, z);
				}
			}
		}
	}

	public static void dirtyChunk(int x, int z) {
		TERRAIN.dirtyChunk(x, z);
	}

	public static void render() {
		// Cleared up front so any early return leaves both flags false for this frame.
		applied = false;
		depthReady = false;
		var client = Minecraft.getInstance();
		// Frees everything when lighting is inactive, when neither pixel shadows nor
		// positive-intensity sunshafts are wanted, or when no level is loaded.
		if (!VanillaLight.active() || (!VanillaLight.pixelShadows()
				&& (!VanillaLight.sunshafts() || VanillaLight.sunshaftIntensity() <= 0)) || client.level == null) {
			release();
			return;
		}
		// Skipped without release, so the cached resources survive the panorama frame.
		if (PanoramaCapture.rendering()) {
			return;
		}
		var state = client.gameRenderer.gameRenderState().levelRenderState;
		var sky = state.skyRenderState;
		var camera = state.cameraRenderState;
		var sun = sunDirection(sky.sunAngle);
		// Below an elevation of 0.08 the moon casts instead. Moon shadows only serve pixel
		// shadows, so a sunshafts-only setup releases here.
		boolean lunar = sun.y <= 0.08F;
		if (lunar && !VanillaLight.pixelShadows()) {
			release();
			return;
		}
		if (lunar) {
			sun = sunDirection(sky.moonAngle);
		}
		// The moon direction must also clear 0.08, and the sky must be the overworld with no fog.
		if (sky.skybox != DimensionType.Skybox.OVERWORLD || camera.fogType != FogType.NONE || sun.y <= 0.08F) {
			return;
		}
		// Maps phase index to brightness with 0.5+0.5·cos(index·π/4): index 0 gives 1, index 2
		// gives 0.5 and index 4 gives 0.
		float moon = sky.moonPhase == null ? 1F
				: (float) (0.5 + 0.5 * Math.cos(sky.moonPhase.index() * Math.PI / 4));
		// Fades in linearly as elevation goes from 0.08 to 0.24. A sun at y=0.16 gives
		// 0.38·0.5=0.19 before the rain factor.
		float strength = (lunar ? 0.10F * moon : 0.38F)
				* Math.clamp((sun.y - 0.08F) / 0.16F, 0F, 1F) * sky.rainBrightness;
		boolean solarVolume = !lunar && VanillaLight.sunshafts() && VanillaLight.sunshaftIntensity() > 0;
		// A frame that is too weak for shadows still renders depth when sunshafts need the solar
		// volume.
		if (strength <= 0.001F && !solarVolume) {
			return;
		}

		int distance = VanillaLight.shadowDistance();
		int pixels = VanillaLight.shadowPixels();
		TERRAIN.update(client.level, camera.pos, distance, sun);
		// Doubles from 512 until it covers 2·(distance+16)·pixels, with 4096 as the cap. Distance
		// 128 at 4 pixels needs 1152, so the size is 2048.
		int size = mapSize(distance, pixels);
		if (shadowMap == null || shadowMap.width != size) {
			if (shadowMap != null) {
				shadowMap.destroyBuffers();
			}
			shadowMap = new TextureTarget("Sanctuary celestial shadows", size, size, GpuFormat.R8_UNORM,
					GpuFormat.D32_FLOAT);
		}
		if (uniforms == null) {
			// 192 bytes holds the block written below: two mat4 (128) plus four vec4 (64).
			uniforms = new MappableRingBuffer(() -> "Sanctuary pixel shadows", 130, 192);
		}

		// Snaps each axis to the nearest multiple of 16 so camera-relative offsets stay small
		// floats. anchor(23.9)=16 and anchor(24)=32.
		double ox = anchor(camera.pos.x);
		double oy = anchor(camera.pos.y);
		double oz = anchor(camera.pos.z);
		var device = RenderSystem.getDevice();
		boolean zeroToOne = device.getDeviceInfo().isZZeroToOne();
		var light = lightGrid.matrix(sun, distance, size, ox, oy, oz, zeroToOne);
		var inverse = new Matrix4f(projection).mul(camera.viewRotationMatrix).invert();

		// Rotated before mapping so this frame writes a different slot from the one the previous
		// frame's passes used.
		uniforms.rotate();
		var fog = camera.fogData;
		try (var mapped = uniforms.currentBuffer().map(false, true)) {
			// Std140 order must match the shader's PixelShadows block: inverse camera matrix,
			// light matrix, camera offset with pixels, sun with strength, distance with the
			// depth-range flag and render fog range, then environmental fog range with fog alpha.
			Std140Builder.intoBuffer(mapped.data())
					.putMat4f(inverse)
					.putMat4f(light)
					.putVec4((float) (camera.pos.x - ox), (float) (camera.pos.y - oy), (float) (camera.pos.z - oz),
							pixels)
					.putVec4(sun.x, sun.y, sun.z, strength)
					.putVec4(distance, zeroToOne ? 1F : 0F, fog.renderDistanceStart, fog.renderDistanceEnd)
					.putVec4(fog.environmentalStart, fog.environmentalEnd, fog.color.w, 0F);
		}

		var entries = TERRAIN.entries();
		var transforms = new ArrayList<GpuBufferSlice>(entries.size());
		int maxIndices = 0;
		// Each entry gets the light matrix translated to its origin relative to the anchor, with
		// its coordinates wrapped into 0..4095 in the third slot. The largest index count sizes
		// the shared sequential quad index buffer once for all draws.
		for (var entry : entries) {
			transforms.add(RenderSystem.getDynamicUniforms().writeTransform(
					new Matrix4f(light).translate((float) (entry.x() - ox), (float) (entry.y() - oy),
							(float) (entry.z() - oz)),
					new Vector4f(1F, 1F, 1F, 1F),
					new Vector3f(Math.floorMod(entry.x(), 4096), Math.floorMod(entry.y(), 4096),
							Math.floorMod(entry.z(), 4096)),
					new Matrix4f()));
			maxIndices = Math.max(maxIndices, entry.indexCount());
		}
		var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		indices.requestIndexCount(maxIndices);
		var encoder = device.createCommandEncoder();
		// Clears color to 0 and depth to 1.0 (the far value) before drawing each entry.
		try (var pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "Sanctuary celestial depth")
				.withColorAttachment(shadowMap.getColorTextureView(), Optional.of(new Vector4f(0F, 0F, 0F, 0F)))
				.withDepthAttachment(shadowMap.getDepthTextureView(), OptionalDouble.of(1.0D))
				.build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(DEPTH));
			// The index buffer is bound only when some entry has indices.
			if (maxIndices > 0) {
				pass.setIndexBuffer(indices.getBuffer(), indices.type());
			}
			for (int i = 0; i < entries.size(); i++) {
				var entry = entries.get(i);
				pass.setUniform("DynamicTransforms", transforms.get(i));
				pass.setVertexBuffer(0, entry.vertices().slice());
				pass.drawIndexed(entry.indexCount(), 1, 0, 0, 0);
			}
		}
		// Only a sun-lit depth map counts as ready. When pixel shadows are off or too weak, the
		// frame is counted but the apply pass is skipped, so applied stays false.
		depthReady = !lunar;
		if (!VanillaLight.pixelShadows() || strength <= 0.001F) {
			renderedFrames++;
			return;
		}

		var main = client.gameRenderer.mainRenderTarget();
		var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		// Draws three vertices with no vertex buffer, which is the single screen-covering triangle
		// of the screenquad shader.
		try (var pass = encoder.createRenderPass(() -> "Sanctuary pixel shadows", main.getColorTextureView(),
				Optional.empty())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
			pass.setUniform("PixelShadows", uniforms.currentBuffer());
			pass.setUniform("WorldDepth", main.getDepthTextureView(), nearest);
			pass.setUniform("SunDepth", shadowMap.getDepthTextureView(), nearest);
			pass.setUniform("SunMaterial", shadowMap.getColorTextureView(), nearest);
			pass.draw(3, 1, 0, 0);
		}
		renderedFrames++;
		applied = true;
	}

	static double anchor(double coordinate) {
		return 16D * Math.floor(coordinate / 16D + 0.5D);
	}

	/**
	 * Only valid after render has created the ring buffer and before release nulls it.
	 */
	static GpuBuffer materialUniforms() {
		return uniforms.currentBuffer();
	}

	static GpuTextureView materialDepth() {
		return shadowMap.getDepthTextureView();
	}

	/**
	 * Rotates in the x-y plane. Angle 0 points straight up (0,1,0), and a positive angle leans
	 * toward -x.
	 */
	static Vector3f sunDirection(float angle) {
		return new Vector3f(-(float) Math.sin(angle), (float) Math.cos(angle), 0F);
	}

	static int mapSize(int distance, int pixels) {
		int size = 512;
		while (2 * (distance + 16) * pixels > size && size < 4096) {
			size *= 2;
		}
		return size;
	}

	/**
	 * Can be called repeatedly, because the null checks skip resources that are already freed.
	 */
	public static void release() {
		TERRAIN.close();
		lightGrid.reset();
		if (shadowMap != null) {
			shadowMap.destroyBuffers();
			shadowMap = null;
		}
		if (uniforms != null) {
			uniforms.close();
			uniforms = null;
		}
		applied = false;
		depthReady = false;
	}

	static boolean depthReady() {
		return depthReady;
	}

	static int renderedFrames() {
		return renderedFrames;
	}

	static boolean applied() {
		return applied;
	}

	/**
	 * Delegates to the terrain cache's settled state.
	 */
	static boolean ready() {
		return TERRAIN.settled();
	}

	static TextureTarget shadowMap() {
		return shadowMap;
	}
}
