/*
 * Brightens edges in the finished frame with one screen-covering pass over the main colour target,
 * reading world depth and a small uniform block. Each render call does both steps in order: it
 * writes camera, fog and setting values into a ring buffer, then draws with the same buffer.
 * register hooks release to disconnect and client shutdown, so the buffer does not outlive the
 * session. captureProjection must run before render in the frame, because render combines the
 * stored projection with the camera rotation.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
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

import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;

import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;

public final class EdgeHighlights {
	/**
	 * Blend DST_COLOR/ONE gives the result src*dst + dst. A shader output of 0 leaves a pixel
	 * unchanged, and a positive output brightens it in proportion to its existing colour. Alpha is
	 * kept.
	 */
	private static final RenderPipeline APPLY = RenderPipelines.register(RenderPipeline.builder().withLocation(Identifier.parse("sanctuary:pipeline/edge_highlights")).withVertexShader("core/screenquad").withFragmentShader(Identifier.parse("sanctuary:core/edge_highlights")).withBindGroupLayout(BindGroupLayout.builder().withUniform("EdgeHighlights", UniformType.UNIFORM_BUFFER).withUniform("WorldDepth", UniformType.COMBINED_IMAGE_SAMPLER).build()).withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false).withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE)), GpuFormat.RGBA8_UNORM, 7)).withDepthStencilState(Optional.empty()).build());
	private static final Matrix4f projection = new Matrix4f();
	private static MappableRingBuffer uniforms;
	private static boolean applied;
	private static int renderedFrames;

	private EdgeHighlights() {}

	public static void register() {
		// Frees the buffer when leaving a world and when the client stops.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> release());
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> release());
	}

	public static void captureProjection(Matrix4f matrix) {
		projection.set(matrix);
	}

	public static void render() {
		// Cleared first, so any early return reports no pass for this frame.
		applied = false;
		Minecraft client = Minecraft.getInstance();
		// Turning the feature off frees the buffer; panorama capture and fog below only skip the
		// frame.
		if (!VanillaLight.active() || !VanillaLight.edgeHighlights() || VanillaLight.edgeIntensity() == 0 || client.level == null) {
			release();
			return;
		}
		if (PanoramaCapture.rendering()) return;
		CameraRenderState camera = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		if (camera.fogType != FogType.NONE) return;
		// 176 bytes is two mat4 (128) plus three vec4 (48).
		if (uniforms == null) uniforms = new MappableRingBuffer(() -> "Sanctuary edge highlights", 130, 176);
		// Both the forward matrix and its inverse are uploaded, so the shader can go between
		// screen and world space in either direction.
		Matrix4f viewProjection = new Matrix4f(projection).mul(camera.viewRotationMatrix), inverse = new Matrix4f(viewProjection).invert();
		FogData fog = camera.fogData;
		uniforms.rotate();
		try (GpuBufferSlice.MappedView mapped = uniforms.currentBuffer().map(false, true)) {
			// The fractional camera position always lies in [0, 1): x = -3.25 has floor -4 and
			// gives 0.75. Edge intensity 100 becomes 0.4.
			Std140Builder.intoBuffer(mapped.data()).putMat4f(inverse).putMat4f(viewProjection).putVec4((float) (camera.pos.x - Math.floor(camera.pos.x)), (float) (camera.pos.y - Math.floor(camera.pos.y)), (float) (camera.pos.z - Math.floor(camera.pos.z)), VanillaLight.shadowPixels()).putVec4(VanillaLight.edgeIntensity() * 4e-3F, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1 : 0, fog.renderDistanceStart, fog.renderDistanceEnd).putVec4(fog.environmentalStart, fog.environmentalEnd, fog.color.w, VanillaLight.edgeDistance());
		}
		RenderTarget main = client.gameRenderer.mainRenderTarget();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		try (RenderPass pass = encoder.createRenderPass(() -> "Sanctuary edge highlights", main.getColorTextureView(), Optional.empty())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(APPLY));
			pass.setUniform("EdgeHighlights", uniforms.currentBuffer());
			pass.setUniform("WorldDepth", main.getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			// One triangle, as the screenquad shader expects.
			pass.draw(3, 1, 0, 0);
		}
		renderedFrames++;
		applied = true;
	}

	public static void release() {
		if (uniforms != null) {
			uniforms.close();
			uniforms = null;
		}
		applied = false;
	}

	static boolean applied() { return applied; }
	/**
	 * True only while the uniform ring buffer exists.
	 */
	static boolean allocated() { return uniforms != null; }
	static int renderedFrames() { return renderedFrames; }
}
