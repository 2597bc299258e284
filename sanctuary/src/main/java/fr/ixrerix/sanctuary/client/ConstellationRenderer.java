/*
 * Draws the client's constellation edges on the sky as thin quad strips, with a square marker at
 * each chain root. Geometry is built lazily: build compares ConstellationClient.geometryRevision
 * with the last built value and, when it changed, groups vertices by a color index from 0 to 63,
 * uploads one GPU vertex buffer and records an index range per color. render binds the star
 * pipeline and issues one indexed draw per batch, tinted by its color and scaled by brightness.
 * release frees the buffer and forces the next build.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import fr.ixrerix.sanctuary.progression.InhabitantStore;
import fr.ixrerix.sanctuary.stars.ConstellationLedger;
import fr.ixrerix.sanctuary.stars.StarGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Renders constellation lines and root star markers, colored per root. */
public final class ConstellationRenderer {
    private static GpuBuffer mesh;
    /**
     * -1 never equals geometryRevision, which starts at zero and only grows, so the first render
     * always builds.
     */
    private static long built = -1;
    /**
     * Total index count across all batches, sizing the shared quad index buffer.
     */
    private static int total;
    /**
     * offset and count are in indices, six per quad.
     */
    private record Batch(int color, int offset, int count) {}
    private static List<Batch> batches = List.of();

    private ConstellationRenderer() {
    }

    public static int color(ConstellationLedger.Ref root) {
        // floorMod keeps the result in 0..63 even when the mix value is negative.
        return Math.floorMod(InhabitantStore.mix(
                root.seed() ^ root.index()), 64);
    }

    public static Vector3f tint(int color) {
        // Splits 0..63 into six hue segments: color 20 gives h = 1.875, segment 1, f = 0.875, so
        // the tint is about (0.43, 1, 0.35); every channel stays within 0.35 to 1.
        float h = color * 6f / 64f, f = h - (int) h;
        return switch ((int) h) {
            case 0 -> new Vector3f(1, .35f + .65f * f, .35f);
            case 1 -> new Vector3f(1 - .65f * f, 1, .35f);
            case 2 -> new Vector3f(.35f, 1, .35f + .65f * f);
            case 3 -> new Vector3f(.35f, 1 - .65f * f, 1);
            case 4 -> new Vector3f(.35f + .65f * f, .35f, 1);
            default -> new Vector3f(1, .35f, 1 - .65f * f);
        };
    }

    private static Vector3f point(ConstellationLedger.Ref r) {
        StarGeometry.Point p = r.point();
        return new Vector3f(p.x(), p.y(), p.z());
    }

    private static void star(List<Vector3f> out, ConstellationLedger.Ref ref) {
        Vector3f p = point(ref);
        // The square lies in the XY plane; the rotation turns its +Z toward the origin, then each
        // corner is moved to the star's position.
        var rotation = new Matrix3f().rotateTowards(new Vector3f(p).negate(), new Vector3f(0, 1, 0));
        for (Vector3f v : List.of(new Vector3f(.42f, -.42f, 0), new Vector3f(.42f, .42f, 0),
                new Vector3f(-.42f, .42f, 0), new Vector3f(-.42f, -.42f, 0))) {
            out.add(v.mul(rotation).add(p));
        }
    }

    private static void line(List<Vector3f> out, ConstellationLedger.Ref from, ConstellationLedger.Ref to) {
        // Both endpoints are normalized and the edge is drawn as an arc on a sphere of radius 100.
        Vector3f a = point(from).normalize(), b = point(to).normalize();
        float angle = (float) Math.acos(Math.clamp(a.dot(b), -1f, 1f));
        var axis = new Vector3f(a).cross(b);
        // A near-zero axis means the stars point the same or opposite way, and the edge is
        // skipped.
        if (axis.lengthSquared() < 1e-10f) return;
        axis.normalize();
        // Segments span at most 0.07 radians: an angle of 0.5 gives ceil(7.14) = 8 quads.
        int steps = Math.max(1, (int) Math.ceil(angle / 0.070d));
        // Offsetting along the rotation axis widens the strip sideways to the arc, 0.15 across.
        var side = new Vector3f(axis).mul(0.075f);
        for (int i = 0; i < steps; i++) {
            Vector3f p = new Vector3f(a).rotateAxis(angle * i / steps, axis.x, axis.y, axis.z).mul(100f);
            Vector3f q = new Vector3f(a).rotateAxis(angle * (i + 1) / steps, axis.x, axis.y, axis.z).mul(100f);
            out.add(new Vector3f(p).sub(side)); out.add(new Vector3f(p).add(side));
            out.add(new Vector3f(q).add(side)); out.add(new Vector3f(q).sub(side));
        }
    }

    public static void release() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        built = -1;
        total = 0;
        batches = List.of();
    }

    private static void build() {
        long rev = ConstellationClient.geometryRevision();
        // An unchanged revision keeps the existing mesh.
        if (rev == built) return;
        release();
        built = rev;
        // The TreeMap orders batches by color index, keeping draw order stable between builds.
        var groups = new TreeMap<Integer, List<Vector3f>>();
        HashSet<ConstellationLedger.Ref> marked = new HashSet<>();
        for (var edge : ConstellationClient.edges()) {
            List<Vector3f> out = groups.computeIfAbsent(color(edge.root()), k -> new ArrayList<>());
            line(out, edge.from(), edge.to());
            // One star marker per root.
            if (marked.add(edge.root())) star(out, edge.root());
        }
        var root = ConstellationClient.root();
        // The root being edited gets a marker even before it has any edges.
        if (root != null && marked.add(root)) {
            star(groups.computeIfAbsent(color(root), k -> new ArrayList<>()), root);
        }
        int vertices = groups.values().stream().mapToInt(List::size).sum();
        // With no vertices, mesh stays null and render draws nothing.
        if (vertices == 0) return;
        var draws = new ArrayList<Batch>();
        try (var bytes = ByteBufferBuilder.exactlySized(vertices * DefaultVertexFormat.POSITION.getVertexSize())) {
            var buffer = new BufferBuilder(
                    bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            groups.forEach((color, points) -> {
                // Four vertices make a quad, drawn with six indices from the sequential quad index
                // buffer; total was zeroed by release.
                int count = points.size() / 4 * 6;
                draws.add(new Batch(color, total, count));
                total += count;
                points.forEach(buffer::addVertex);
            });
            try (var data = buffer.buildOrThrow()) {
                mesh = RenderSystem.getDevice().createBuffer(
                        () -> "Sanctuary constellations", 40, data.vertexBuffer());
            }
        }
        batches = List.copyOf(draws);
    }

    public static void render(RenderPass pass, float brightness, PoseStack pose) {
        if (!StarClient.active()) return;
        build();
        if (mesh == null) return;
        var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Combines the model-view matrix with the current pose.
        var transform = RenderSystem.getModelViewMatrixCopy().mul(pose.last().pose());
        pass.pushDebugGroup(() -> "Sanctuary constellations");
        pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.STARS));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setVertexBuffer(0, mesh.slice());
        pass.setIndexBuffer(indices.getBuffer(total), indices.type());
        for (var batch : batches) {
            var color = tint(batch.color()).mul(brightness);
            pass.setUniform("DynamicTransforms",
                    RenderSystem.getDynamicUniforms().writeTransform(transform, new Vector4f(color, brightness)));
            // Each batch starts at its own first index in the shared buffer.
            pass.drawIndexed(batch.count(), 1, batch.offset(), 0, 0);
        }
        pass.popDebugGroup();
    }
}
