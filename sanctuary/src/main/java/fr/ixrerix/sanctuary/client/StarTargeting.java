/*
 * Star points from StarClient's markers are divided by 100 and placed into a 32×32×32 grid of
 * bins. The grid is rebuilt only when StarClient's revision changes. pick rotates the look
 * direction into the stars' frame and scans only the bins inside a box around it. It returns the
 * star with the largest dot product above the cosine of the cone angle.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.stars.ConstellationLedger;
import fr.ixrerix.sanctuary.stars.StarGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/**
 * Spatial hash of the star positions on the unit sphere, used to find the star
 * closest to the look direction. Only the cells around the view cone are
 * searched, and the bins are rebuilt when the star markers change.
 */
public final class StarTargeting {
    private record Point(ConstellationLedger.Ref ref, float x, float y, float z) {
    }

    private static final Map<Integer, List<Point>> BINS = new HashMap<>();
    private static long revision = -1L;

    private StarTargeting() {
    }

    // 32 cells per axis over [-1, 1].
    private static int cell(double v) {
        // With 16 cells per unit, v = -1 maps to 0 and v = 0 maps to 16; v = 1 would be 32 and is
        // clamped to 31.
        return Math.clamp((int) Math.floor((v + 1d) * 16d), 0, 31);
    }

    private static int key(int x, int y, int z) {
        // Packs three 5-bit cell indices, giving distinct keys from 0 to 32767.
        return x | (y << 5) | (z << 10);
    }

    /** Drops the cached bins. */
    public static void reset() {
        BINS.clear();
        revision = -1L;
    }

    private static void prepare() {
        // StarClient's revision starts at 0, so the initial -1 forces the first build.
        if (revision == StarClient.revision()) {
            return;
        }
        BINS.clear();
        revision = StarClient.revision();
        StarClient.markers().forEach((seed, count) -> {
            var points = StarGeometry.points(seed, count);
            // The index i becomes the star's index in its Ref, pairing it with its marker seed.
            for (int i = 0; i < count; i++) {
                var p = points.get(i);
                float x = p.x() / 100.0F;
                float y = p.y() / 100.0F;
                float z = p.z() / 100.0F;
                BINS.computeIfAbsent(key(cell(x), cell(y), cell(z)), k -> new ArrayList<>())
                    .add(new Point(new ConstellationLedger.Ref(seed, i), x, y, z));
            }
        });
    }

    /** Returns the nearest projected star within the bounded cone, or {@code null}. */
    public static ConstellationLedger.Ref pick(double degrees) {
        var m = Minecraft.getInstance();
        if (m.player == null) {
            return null;
        }
        var look = m.player.getLookAngle();
        // Returns no star when looking at or below the horizon, or when the crosshair hits a block
        // or entity.
        if (look.y <= 0d || (m.hitResult != null && m.hitResult.getType() != HitResult.Type.MISS)) {
            return null;
        }
        prepare();
        // Turns the look vector a quarter turn about Y and by the negative sky angle about X,
        // putting it in the frame of the binned points.
        var direction = new Vector3f((float) look.x, (float) look.y, (float) look.z)
            .rotateY((float) (Math.PI / 2d))
            .rotateX(-StarClient.angle())
            .normalize();
        // Chord length for the cone angle: 1° gives about 0.0175, while a cell is 0.0625 wide, so
        // each axis scans one or two cells.
        double radius = 2d * Math.sin(Math.toRadians(degrees) / 2d);
        // Starting at the cone's cosine keeps stars outside the cone out; each better dot product
        // raises the bar.
        double best = Math.cos(Math.toRadians(degrees));
        ConstellationLedger.Ref selected = null;
        for (int x = cell(direction.x - radius); x <= cell(direction.x + radius); x++) {
            for (int y = cell(direction.y - radius); y <= cell(direction.y + radius); y++) {
                for (int z = cell(direction.z - radius); z <= cell(direction.z + radius); z++) {
                    for (var p : BINS.getOrDefault(key(x, y, z), List.of())) {
                        double dot = p.x * direction.x + p.y * direction.y + p.z * direction.z;
                        if (dot > best) {
                            best = dot;
                            selected = p.ref;
                        }
                    }
                }
            }
        }
        return selected;
    }
}
