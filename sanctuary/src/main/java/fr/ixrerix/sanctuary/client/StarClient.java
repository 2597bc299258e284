package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import fr.ixrerix.sanctuary.stars.StarGeometry;
import fr.ixrerix.sanctuary.stars.StarLedger;
import fr.ixrerix.sanctuary.stars.StarPayload;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Client-side copy of the shared star markers. All stars are meshed into one
 * vertex buffer, which is rebuilt lazily whenever the markers change.
 */
public final class StarClient {
    /**
     * Insertion order decides the order in which stars are meshed into the buffer, so vertex
     * layout follows marker arrival order.
     */
    private static final Map<Long, Integer> MARKERS = new LinkedHashMap<>();
    private static long revision;
    /**
     * Starts at -1 so the first build never matches a revision, which starts at zero.
     */
    private static long built = -1L;
    private static long serverMillis;
    private static long receivedAt;
    private static GpuBuffer mesh;
    private static int indices;
    private static boolean ready;

    private StarClient() {
    }

    /** Registers the star payload receiver and resets state on disconnect or reconfiguration. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(StarPayload.TYPE,
                (payload, context) -> context.client().execute(() -> accept(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> reset());
    }

    /** Whether star rendering is active on this client. */
    public static boolean active() {
        return ProgressionClient.active();
    }

    /** Read-only view of the received markers, seed to star count. */
    public static Map<Long, Integer> markers() {
        return Collections.unmodifiableMap(MARKERS);
    }

    /** Total number of stars over all markers. */
    public static int starCount() {
        return MARKERS.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Incremented whenever the markers change. */
    public static long revision() {
        return revision;
    }

    /**
     * Applies a marker patch, rejecting new markers once the marker limit is reached
     * and star counts that a single vertex buffer cannot hold.
     */
    public static void accept(StarPayload payload) {
        if (payload.reset()) {
            MARKERS.clear();
            revision++;
        }
        serverMillis = payload.serverMillis();
        receivedAt = System.nanoTime();
        ready = true;
        // Running total in long so a sum of large counts cannot overflow int before it is compared
        // against capacity.
        long total = MARKERS.values().stream().mapToLong(Integer::longValue).sum();
        // Largest star count whose four vertices per quad still fit in an int-sized byte buffer,
        // matching the allocation in build.
        long capacity = Integer.MAX_VALUE / (4L * DefaultVertexFormat.POSITION.getVertexSize());
        for (var marker : payload.markers()) {
            // Checked before insertion, so an existing seed may still be updated when the map is
            // full.
            if (!MARKERS.containsKey(marker.seed()) && MARKERS.size() >= 100000) {
                // Markers applied earlier in the same payload stay in place when this throws.
                throw new IllegalArgumentException("Stellar memory limit");
            }
            var previous = MARKERS.get(marker.seed());
            // A replaced marker gives back its old count before the new one is added, so updates
            // do not double count.
            long next = total + marker.stars() - (previous == null ? 0L : previous.longValue());
            if (marker.stars() < 0 || next > capacity) {
                throw new IllegalArgumentException("Stellar memory limit");
            }
            total = next;
            // The revision only moves when a value really changes, so resending an identical
            // marker keeps the cached mesh and the targeting bins.
            if (!java.util.Objects.equals(MARKERS.put(marker.seed(), marker.stars()), marker.stars())) {
                revision++;
            }
        }
    }

    /** Current sky angle, extrapolated from the last received server time. */
    public static float angle() {
        // Extrapolates the server clock by the elapsed local time in milliseconds, so the sky
        // keeps turning between packets.
        return ready ? (float) StarLedger.angle(
                serverMillis + (System.nanoTime() - receivedAt) / 1_000_000L) : 0f;
    }

    /** Clears all markers and releases the mesh. */
    public static void reset() {
        MARKERS.clear();
        ready = false;
        // Bumped even when already empty, so any cache keyed on the revision is dropped.
        revision++;
        release();
    }

    /** Releases the vertex buffer; the markers are kept. */
    public static void release() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        built = -1L;
        indices = 0;
    }

    private static void build() {
        // Rebuilding only on a revision change keeps the per-frame callers cheap.
        if (built == revision) {
            return;
        }
        release();
        // Recorded before the empty check, so an empty marker set is not rechecked every frame.
        built = revision;
        if (MARKERS.isEmpty()) {
            return;
        }
        var count = starCount();
        try (var bytes = com.mojang.blaze3d.vertex.ByteBufferBuilder.exactlySized(
                    count * 4 * DefaultVertexFormat.POSITION.getVertexSize())) {
            var buffer = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            MARKERS.forEach((seed, amount) -> {
                for (var star : StarGeometry.points(seed, amount)) {
                    var center = new Vector3f(star.x(), star.y(), star.z());
                    // Turns each quad to face the origin, so every star is a billboard seen from
                    // the sky centre.
                    var rotation = new Matrix3f().rotateTowards(new Vector3f(center).negate(),
                            new Vector3f(0f, 1f, 0f));
                    var size = star.size();
                    // Unit-local vertices are then moved to the world point.
                    buffer.addVertex(new Vector3f(size, -size, 0f).mul(rotation).add(center));
                    buffer.addVertex(new Vector3f(size, size, 0f).mul(rotation).add(center));
                    buffer.addVertex(new Vector3f(-size, size, 0f).mul(rotation).add(center));
                    buffer.addVertex(new Vector3f(-size, -size, 0f).mul(rotation).add(center));
                }
            });
            try (var data = buffer.buildOrThrow()) {
                indices = data.drawState().indexCount();
                mesh = RenderSystem.getDevice().createBuffer(() -> "Sanctuary shared stars",
                        40, data.vertexBuffer());
            }
        }
    }

    /** Lazily builds the star mesh, falling back to the given buffer when there is none. */
    public static GpuBuffer vertexBuffer(GpuBuffer nativeBuffer) {
        build();
        // With no stars the caller keeps its own buffer.
        return mesh == null ? nativeBuffer : mesh;
    }

    /** Number of indices in the cached quads. */
    public static int indexCount() {
        build();
        return indices;
    }
}
