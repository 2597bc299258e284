/*
 * Draws a spiral cloud disc around an island centre in each dimension for which the server has
 * sent settings. Every frame, `prepare` decides visibility, rebuilds the face meshes when the
 * island diameter changes, and writes the colour and offset uniform block. Then `render` or
 * `renderOit` issues indexed draws with no vertex buffer, binding packed three-byte face records
 * as `CloudFaces` instead. `endFrame` rotates the uniform ring buffer and clears visibility, so
 * `prepare` must run again before the next draw. Connection events clear the settings map and free
 * every GPU buffer. Build and draw counters are exposed inside the package.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import fr.ixrerix.sanctuary.sky.VortexClouds;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

public final class VortexCloudRenderer {
    /**
     * Keyed by dimension identifier. A later payload for the same dimension replaces the earlier
     * one.
     */
    private static final Map<Identifier, VortexClouds.Settings> WORLDS = new HashMap<>();
    /**
     * Cell edge length in the same units as the camera position. It is used both for cell centres
     * in `occupied` and in the uniform block.
     */
    private static final int CELL = 12;
    private static final int THICKNESS = 4;
    private static GpuBuffer fancyMesh;
    private static GpuBuffer flatMesh;
    private static MappableRingBuffer info;
    private static int fancyFaces;
    private static int flatFaces;
    /**
     * -1 means no mesh is built. `closeMeshes` restores it, so the next `build` always runs.
     */
    private static int builtDiameter = -1;
    private static int builds;
    private static int draws;
    private static int oitDraws;
    private static boolean visible;
    /**
     * True when the camera y is within 0 to 4. In fancy mode this doubles the drawn faces to
     * include the 0x10-flagged copies.
     */
    private static boolean inside;
    private static float angle;

    private VortexCloudRenderer() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(VortexClouds.Settings.TYPE, (payload, context) ->
                context.client().execute(() -> WORLDS.put(payload.dimension(), payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((_, _) -> {
            WORLDS.clear();
            release();
        });
        ClientConfigurationConnectionEvents.INIT.register((_, _) -> {
            WORLDS.clear();
            release();
        });
    }

    /**
     * The cell centre distance is normalised by the diameter. Below 0.055 is an empty hole, below
     * 0.18 is a solid core, and 1.0 and beyond is empty. Between those, the angle is twisted by
     * 3.3 times the radius, and cos(3·angle) forms three spiral arms. The threshold stays at -0.28
     * up to radius 0.78, then rises linearly to 0.96 at radius 1.0, thinning the arms outward.
     * Example: at radius 0.89, arm is 0.5 and the threshold is 0.34.
     */
    static boolean occupied(int x, int z, int diameter) {
        double wx = (x + 0.5D) * CELL;
        double wz = (z + 0.5D) * CELL;
        double radius = Math.hypot(wx, wz) / diameter;
        if (radius < 0.055D || radius >= 1.0D) return false;
        if (radius < 0.18D) return true;
        // This local variable shadows the static field, which stays untouched here.
        double angle = Math.atan2(wz, wx) - 3.3D * radius;
        double ring = Math.cos(3.0D * angle);
        double arm = Math.max(0.0D, (radius - 0.78D) / 0.22D);
        return ring > -0.28D + 1.24D * arm;
    }

    /**
     * Packs one face into three bytes. The first two hold x and z halved with an arithmetic shift.
     * The third ORs the direction's 3D data value into the low bits, then adds the tint flag and
     * the dropped low bits of x (bit 7) and z (bit 6). Example: x = -3 gives byte -2 and bit 7
     * set, and -2·2+1 gives back -3. Only halved coordinates that fit one byte stay distinct.
     */
    private static void face(ByteBuffer buffer, int x, int z, Direction direction, int tint) {
        buffer.put((byte) (x >> 1))
                .put((byte) (z >> 1))
                .put((byte) (direction.get3DDataValue() | tint | ((x & 1) << 7) | ((z & 1) << 6)));
    }

    /**
     * `prepare` calls this every visible frame, and the early return makes it a no-op until the
     * diameter changes.
     */
    private static void build(int diameter) {
        if (diameter == builtDiameter) return;
        closeMeshes();
        builtDiameter = diameter;
        builds++;
        // Example: diameter 120 gives radius 10 cells and stride 22. The loops cover 20 cells per
        // axis. The top buffer is 22·22·6·3·2 = 17424 bytes, enough for six faces per cell plus
        // their copies, and the bottom buffer is 1452 bytes, enough for one face per cell.
        int radius = (int) Math.ceil(diameter / (double) CELL);
        int stride = radius * 2 + 2;
        ByteBuffer top = MemoryUtil.memAlloc(stride * stride * 6 * 3 * 2);
        ByteBuffer bottom = MemoryUtil.memAlloc(stride * stride * 3);
        try {
            for (int x = -radius; x < radius; x++)
                for (int z = -radius; z < radius; z++) {
                    if (!occupied(x, z, diameter)) continue;
                    // The flat mesh holds only a downward face per occupied cell, tagged with
                    // 0x20.
                    face(bottom, x, z, Direction.DOWN, 0x20);
                    face(top, x, z, Direction.UP, 0);
                    face(top, x, z, Direction.DOWN, 0);
                    // Side faces are emitted only toward empty neighbours, so walls shared between
                    // occupied cells are never stored.
                    for (Direction direction : Direction.Plane.HORIZONTAL)
                        if (!occupied(x + direction.getStepX(), z + direction.getStepZ(), diameter))
                            face(top, x, z, direction, 0);
                }
            // Counting happens before the copies below are appended, so `fancyFaces` excludes
            // them.
            fancyFaces = top.position() / 3;
            flatFaces = bottom.position() / 3;
            // Absolute reads leave the write position at the end, so each fancy face is appended
            // again with bit 0x10 set. `draw` reaches these copies only when `inside` doubles the
            // count.
            for (int face = 0; face < fancyFaces; face++)
                top.put(top.get(face * 3)).put(top.get(face * 3 + 1)).put((byte) (top.get(face * 3 + 2) | 0x10));
            // Flipping makes each buffer cover exactly the bytes written.
            top.flip();
            bottom.flip();
            fancyMesh = RenderSystem.getDevice().createBuffer(
                    () -> "Sanctuary vortex clouds", 264, top);
            flatMesh = RenderSystem.getDevice().createBuffer(
                    () -> "Sanctuary flat vortex clouds", 264, bottom);
        } finally {
            // The native scratch memory is freed even if buffer creation throws.
            MemoryUtil.memFree(top);
            MemoryUtil.memFree(bottom);
        }
        // Created once and kept across mesh rebuilds. Only `release` closes it. Its size matches
        // the vec4, vec3, vec3 block written in `prepare`.
        if (info == null)
            info = new MappableRingBuffer(
                    () -> "Sanctuary vortex cloud info",
                    130,
                    new Std140SizeCalculator().putVec4().putVec3().putVec3().get());
    }

    /**
     * Clears visibility first, so any early return draws nothing this frame. The horizontal
     * cut-off is the island diameter plus `distance`·16. Example: diameter 120 and distance 12
     * allow up to 312 from the centre.
     */
    public static void prepare(int color, CloudStatus status, int distance, Vec3 camera, long time, float delta) {
        visible = false;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || status == CloudStatus.OFF) return;
        VortexClouds.Settings settings = WORLDS.get(level.dimension().identifier());
        if (settings == null) return;
        double x = camera.x - settings.centerX();
        double z = camera.z - settings.centerZ();
        if (Math.hypot(x, z) > settings.islandDiameter() + distance * 16.0D) return;
        build(settings.islandDiameter());
        visible = true;
        inside = camera.y >= 0.0D && camera.y <= 4.0D;
        // Makes one full turn every 24000 ticks, and `floorMod` keeps negative times in range.
        // Example: time 30000 with delta 0 gives 6000, which is a quarter turn of π/2.
        angle = (float) ((Math.floorMod(time, 24000L) + delta) * Math.PI * 2.0D / 24000.0D);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The camera offset is rotated by the same angle that `draw` applies to the model-view
        // matrix. It is stored negated as the cloud origin relative to the camera, with that
        // origin at y 0.
        float rotatedX = (float) (cos * x - sin * z);
        float rotatedZ = (float) (sin * x + cos * z);
        try (GpuBufferSlice.MappedView mapped = info.currentBuffer().map(false, true)) {
            Std140Builder.intoBuffer(mapped.data())
                    .putVec4(ARGB.vector4fFromARGB32(color))
                    .putVec3(-rotatedX, (float) (0.0D - camera.y), -rotatedZ)
                    .putVec3((float) CELL, (float) THICKNESS, (float) CELL);
        }
        // Reserves enough quad indices (six per face) for the larger of the two possible draws:
        // fancy with copies, or flat.
        RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS)
                .requestIndexCount(6 * Math.max(fancyFaces * 2, flatFaces));
    }

    public static void render(CloudStatus status, RenderPass pass) {
        if (visible)
            draw(pass, status == CloudStatus.FANCY ? RenderPipelines.CLOUDS : RenderPipelines.FLAT_CLOUDS,
                    status);
    }

    /**
     * Opens its own pass for the given stage and closes it through try-with-resources.
     */
    public static void renderOit(CloudStatus status, OitStage stage, GpuTextureView depth,
            OitRenderPassProvider.Parameters parameters) {
        if (!visible) return;
        oitDraws++;
        RenderPipeline pipeline = (status == CloudStatus.FANCY ? RenderPipelines.OIT_CLOUDS
                : RenderPipelines.OIT_FLAT_CLOUDS).getPipeline(stage);
        try (RenderPass pass = OitRenderPassProvider.createRenderPass(
                stage, () -> "Sanctuary vortex clouds", parameters)) {
            draw(pass, pipeline, status);
        }
    }

    private static void draw(RenderPass pass, RenderPipeline pipeline, CloudStatus status) {
        boolean fancy = status == CloudStatus.FANCY;
        // Fancy mode draws the upward-facing set, and inside the layer also draws the flagged
        // copies. Flat mode draws only the downward faces.
        int faces = fancy ? fancyFaces * (inside ? 2 : 1) : flatFaces;
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.pushDebugGroup(() -> "Sanctuary vortex clouds");
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        RenderSystem.bindDefaultUniforms(pass);
        // Rotating a copy of the model-view matrix by `angle` matches the offset rotation done in
        // `prepare`.
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy().rotateY(angle)));
        pass.setUniform("CloudInfo", info.currentBuffer());
        pass.setUniform("CloudFaces", fancy ? fancyMesh : flatMesh);
        pass.setIndexBuffer(indices.getBuffer(), indices.type());
        // No vertex data is bound. Faces come from `CloudFaces`, with six indices per face.
        pass.setVertexBuffer(0, null);
        pass.drawIndexed(faces * 6, 1, 0, 0, 0);
        pass.popDebugGroup();
        draws++;
    }

    public static void endFrame() {
        // Rotating moves the next frame's uniform write to another ring slot, and clearing
        // `visible` stops a draw that has no fresh `prepare`.
        if (info != null) info.rotate();
        visible = false;
    }

    private static void closeMeshes() {
        if (fancyMesh != null) fancyMesh.close();
        if (flatMesh != null) flatMesh.close();
        fancyMesh = null;
        flatMesh = null;
        // Resetting this forces a full rebuild even if the same diameter returns.
        builtDiameter = -1;
    }

    /**
     * Runs on disconnect and on every new configuration phase. It also drops the uniform ring, so
     * `build` creates a fresh one.
     */
    public static void release() {
        closeMeshes();
        if (info != null) info.close();
        info = null;
        visible = false;
    }

    /**
     * None of these counters is ever reset.
     */
    static int builds() {
        return builds;
    }

    static int draws() {
        return draws;
    }

    static int oitDraws() {
        return oitDraws;
    }
}
