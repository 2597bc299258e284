/*
 * Adds a coloured light layer to the finished frame, in two steps per frame: prepare updates the
 * shared light volume and dynamic light list and writes the scene uniforms, then render copies the
 * main colour target and draws one screen-covering triangle that reads that copy, world depth and
 * the current and previous volume textures. The dirty methods mark blocks, chunks or sections of
 * the shared volume for rebuilding. The prepared flag ties the steps together, so render and
 * directional binding only act after prepare finished in the same frame. captureProjection must
 * run before prepare, because prepare inverts the stored projection. release frees the GPU
 * resources and restarts the fade-in when the feature is off or no level is loaded.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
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

import fr.ixrerix.sanctuary.client.DynamicLightClient;
import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ColoredLights {
	/**
	 * Colour blend ONE/ZERO replaces the destination colour with the shader output, while ZERO/ONE
	 * for alpha keeps the destination alpha. With no depth-stencil state, depth is only read as
	 * the sampled WorldDepth texture. The four sampler names and the uniform block name must match
	 * the setUniform calls in render.
	 */
	private static final RenderPipeline APPLY = RenderPipelines.register(RenderPipeline.builder().withLocation(Identifier.parse("sanctuary:pipeline/colored_lights")).withVertexShader("core/screenquad").withFragmentShader(Identifier.parse("sanctuary:core/colored_lights")).withBindGroupLayout(BindGroupLayout.builder().withUniform("ColoredLightScene", UniformType.UNIFORM_BUFFER).withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER).withUniform("SceneColor", UniformType.COMBINED_IMAGE_SAMPLER).withUniform("LightVolume", UniformType.COMBINED_IMAGE_SAMPLER).withUniform("PreviousVolume", UniformType.COMBINED_IMAGE_SAMPLER).build()).withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false).withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ZERO, BlendFactor.ONE)), GpuFormat.RGBA8_UNORM, 7)).withDepthStencilState(Optional.empty()).build());
	private static final ColoredLightVolume VOLUME = new ColoredLightVolume();
	private static final Matrix4f projection = new Matrix4f();
	/**
	 * Holds a copy of the main colour target, reallocated whenever the main target changes size.
	 */
	private static TextureTarget source;
	/**
	 * A 1x1 black texture, bound in any slot whose volume texture does not exist yet, so every
	 * sampler always has a texture.
	 */
	private static DynamicTexture black;
	private static final ColoredDynamicLights DYNAMIC = new ColoredDynamicLights();
	/**
	 * activated is the nanoTime of the first prepared frame since release and drives a 0.3 s
	 * fade-in; lastRender times the distance easing.
	 */
	private static long activated, lastRender;
	/**
	 * Eases toward the configured distance instead of jumping when the setting changes.
	 */
	private static float displayedDistance;
	private static int dynamicCount;
	private static MappableRingBuffer uniforms;
	private static boolean applied, prepared;
	private static int frames;

	private ColoredLights() {}

	public static void captureProjection(Matrix4f matrix) {
		projection.set(matrix);
	}

	public static void dirtyBlock(BlockPos pos) {
		VOLUME.dirty(pos);
	}

	public static void dirtyChunk(int x, int z) {
		VOLUME.dirtyChunk(x, z);
	}

	public static void dirtySection(int x, int y, int z) {
		// Section updates are ignored while DynamicLightClient reports that sections are being
		// invalidated.
		if (!DynamicLightClient.invalidatingSections()) VOLUME.dirtySection(x, y, z);
	}

	public static void prepare() {
		// Cleared first, so any early return below leaves render doing nothing this frame.
		prepared = applied = false;
		Minecraft mc = Minecraft.getInstance();
		// Disabled, zero intensity or no level frees everything; panorama capture and fog below
		// only skip the frame and keep the resources.
		if (!VanillaLight.active() || !VanillaLight.coloredLights() || VanillaLight.coloredLightIntensity() == 0 || mc.level == null) {
			release();
			return;
		}
		if (PanoramaCapture.rendering()) return;
		CameraRenderState camera = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		if (camera.fogType != FogType.NONE) return;
		long now = System.nanoTime();
		// On the first frame the distance is set directly, so it does not ease up from zero.
		if (activated == 0) {
			activated = now;
			displayedDistance = VanillaLight.coloredLightDistance();
		}
		// The step is capped at 0.1 s so a stall cannot jump the easing, and it is 0 on the first
		// frame.
		double elapsed = lastRender == 0 ? 0 : Math.min(0.1, (now - lastRender) / 1e9);
		lastRender = now;
		// At 60 fps elapsed is about 0.0167, so the factor 1 - exp(-0.167) is about 0.154 and the
		// gap shrinks by about 15% per frame. At the 0.1 s cap the factor is about 0.632.
		displayedDistance += (VanillaLight.coloredLightDistance() - displayedDistance) * (float) (1 - Math.exp(-elapsed * 10));
		VOLUME.update();
		if (black == null) {
			NativeImage image = new NativeImage(1, 1, false);
			image.setPixel(0, 0, 0);
			black = new DynamicTexture(() -> "Empty coloured light", image);
		}
		List<ColoredDynamicLights.Light> lights = DYNAMIC.update(camera.pos);
		dynamicCount = lights.size();
		DynamicTexture current = VOLUME.texture() == null ? black : VOLUME.texture(), previous = VOLUME.previous() == null ? black : VOLUME.previous();
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		// Must match the main size, because render copies main.width by main.height texels into
		// it.
		if (source == null || source.width != main.width || source.height != main.height) {
			if (source != null) source.destroyBuffers();
			source = new TextureTarget("Sanctuary coloured light source", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
		}
		// 4272 bytes is one mat4 (64) plus seven vec4 (112) plus 256 light vec4 (4096).
		if (uniforms == null) uniforms = new MappableRingBuffer(() -> "Sanctuary coloured light scene", 130, 4272);
		BlockPos base = VOLUME.origin() == null ? BlockPos.containing(camera.pos) : VOLUME.origin();
		FogData fog = camera.fogData;
		BlockPos old = VOLUME.previousOrigin() == null ? base : VOLUME.previousOrigin();
		// A side of 1 describes the 1x1 black texture when a volume is missing.
		int side = VOLUME.texture() == null ? 1 : VOLUME.side(), oldSide = VOLUME.previous() == null ? 1 : VOLUME.previousSide();
		// The buffer is rotated before mapping, and the slice written here is the one render and
		// bindDirections bind later this frame.
		uniforms.rotate();
		try (GpuBufferSlice.MappedView mapped = uniforms.currentBuffer().map(false, true)) {
			// The inverse view-projection lets the shader rebuild positions from depth. Camera
			// offsets are taken from each volume origin. Intensity 100 becomes 1. Sky brightness
			// is (15 - skyDarken) / 15, so skyDarken 5 gives 0.667. The fade term reaches 1 at 3e8
			// ns, which is 0.3 s after activation.
			Std140Builder data = Std140Builder.intoBuffer(mapped.data()).putMat4f(new Matrix4f(projection).mul(camera.viewRotationMatrix).invert()).putVec4((float) (camera.pos.x - base.getX()), (float) (camera.pos.y - base.getY()), (float) (camera.pos.z - base.getZ()), VanillaLight.coloredLightIntensity() / 100F).putVec4(RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1 : 0, Math.clamp((15 - mc.level.getSkyDarken()) / 15F, 0, 1), fog.color.w, 0).putVec4(fog.renderDistanceStart, fog.renderDistanceEnd, fog.environmentalStart, fog.environmentalEnd).putVec4(displayedDistance, VOLUME.texture() == null ? 0 : VOLUME.blend(), Math.clamp((now - activated) / 3e8F, 0, 1), lights.size()).putVec4(side, ColoredLightVolume.columns(side), current.getPixels().getWidth(), current.getPixels().getHeight()).putVec4((float) (camera.pos.x - old.getX()), (float) (camera.pos.y - old.getY()), (float) (camera.pos.z - old.getZ()), VOLUME.previous() == null ? 0 : 1).putVec4(oldSide, ColoredLightVolume.columns(oldSide), previous.getPixels().getWidth(), previous.getPixels().getHeight());
			// Two fixed arrays of 128 dynamic lights: camera-relative position and level, then colour and visibility.
			for (int i = 0; i < 128; i++) {
				// Only the first 128 lights are uploaded; empty slots are zeroed, so the uploaded
				// count and the array agree.
				if (i < lights.size()) {
					ColoredDynamicLights.Light l = lights.get(i);
					// Offsets from the camera keep the values small enough for float precision at
					// large world coordinates.
					data.putVec4((float) (l.x - camera.pos.x), (float) (l.y - camera.pos.y), (float) (l.z - camera.pos.z), l.level);
				} else {
					data.putVec4(0, 0, 0, 0);
				}
			}
			for (int i = 0; i < 128; i++) {
				if (i < lights.size()) {
					ColoredDynamicLights.Light l = lights.get(i);
					data.putVec4((float) l.r, (float) l.g, (float) l.b, (float) l.visibility);
				} else {
					data.putVec4(0, 0, 0, 0);
				}
			}
		}
		// Set only after the whole upload succeeded.
		prepared = true;
	}

	/**
	 * Binds into another pass's layout and needs uniforms to be non-null, so callers check
	 * directionalReady first.
	 */
	static void bindDirections(RenderPass pass) {
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		pass.setUniform("ColoredLightScene", uniforms.currentBuffer());
		pass.setUniform("LightDirection", (VOLUME.direction() == null ? black : VOLUME.direction()).getTextureView(), nearest);
		pass.setUniform("PreviousDirection", (VOLUME.previousDirection() == null ? black : VOLUME.previousDirection()).getTextureView(), nearest);
	}

	static boolean directionalReady() {
		return prepared && VanillaLight.pbr();
	}

	public static void render() {
		if (!prepared) return;
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		DynamicTexture current = VOLUME.texture() == null ? black : VOLUME.texture(), previous = VOLUME.previous() == null ? black : VOLUME.previous();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// The copy lets the shader sample the unchanged scene while it writes the same main
		// target.
		encoder.copyTextureToTexture(main.getColorTexture(), source.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		try (RenderPass pass = encoder.createRenderPass(() -> "Sanctuary coloured light", main.getColorTextureView(), Optional.empty())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
			pass.setUniform("ColoredLightScene", uniforms.currentBuffer());
			pass.setUniform("WorldDepth", main.getDepthTextureView(), nearest);
			pass.setUniform("SceneColor", source.getColorTextureView(), nearest);
			pass.setUniform("LightVolume", current.getTextureView(), nearest);
			pass.setUniform("PreviousVolume", previous.getTextureView(), nearest);
			// Three vertices make the single screen-covering triangle of the screenquad shader.
			pass.draw(3, 1, 0, 0);
		}
		applied = true;
		frames++;
	}

	/**
	 * Each resource is set to null after it is closed, so later calls skip those resources.
	 * Resetting activated makes the next enable fade in again.
	 */
	public static void release() {
		prepared = false;
		VOLUME.close();
		DYNAMIC.clear();
		lastRender = activated = 0;
		dynamicCount = 0;
		if (black != null) {
			black.close();
			black = null;
		}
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
	 * True while either the colour copy or a volume texture is held.
	 */
	static boolean allocated() { return source != null || VOLUME.texture() != null; }
	static boolean settled() { return VOLUME.settled(); }
	static int renderedFrames() { return frames; }
	static int builds() { return VOLUME.completed(); }
	static int sample(BlockPos pos) { return VOLUME.sample(pos); }
	static Vec3 dynamicPosition(long entity) { return DYNAMIC.position(entity); }
	static int dynamicCount() { return dynamicCount; }
	static float blend() { return VOLUME.blend(); }
	static int volumeSide() { return VOLUME.side(); }
	static int directionSample(BlockPos pos) { return VOLUME.directionSample(pos); }
	static int materials() { return VOLUME.cachedStates(); }
}
