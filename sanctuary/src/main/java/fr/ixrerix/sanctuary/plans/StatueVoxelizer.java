/*
 * Turns a textured quad mesh into a map from block position to opaque RGB colour, scaled to a
 * given height in blocks, or by miniature so the longest side spans 16. Each quad is split into
 * two triangles sampled on a barycentric grid. Each sample reads the texture, multiplies in the
 * tint, skips mostly transparent texels and adds to the block it falls in, and each block takes
 * the mean of its samples. Limits raise IllegalArgumentException with a short code.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class StatueVoxelizer {
    public record Vertex(float x, float y, float z, float u, float v) {
    }

    // Wrap modes use the GL values: 33071 clamp to edge, 10497 repeat, 33648 mirrored repeat.
    public record Texture(int width, int height, int[] argb, int wrapS, int wrapT) {
        public Texture(int width, int height, int[] argb) {
            this(width, height, argb, 33071, 33071);
        }

        /**
         * Each side runs from 1 to 4096 and the array must hold exactly width × height pixels; it
         * is cloned, so later changes to the caller's array do not reach the texture.
         */
        public Texture {
            if (width < 1 || height < 1 || width > 4096 || height > 4096
                    || (long) width * height != argb.length) throw new IllegalArgumentException("texture_limit");
            argb = argb.clone();
        }

        /**
         * Clamping catches coordinates on the far edge and out-of-range ones in clamp mode: with
         * width 16, u = 1.0 gives 16 and reads column 15, while repeat mode wraps u = 1.25 to 0.25
         * and reads column 4.
         */
        public int pixel(float u, float v) {
            int x = Math.clamp((int) (wrap(u, wrapS) * width), 0, width - 1);
            int y = Math.clamp((int) (wrap(v, wrapT) * height), 0, height - 1);
            return argb[y * width + x];
        }

        /**
         * Modes other than repeat and mirrored repeat return v unchanged for pixel to clamp;
         * mirrored repeat maps 1.25 to 1 − |1.25 − 0 − 1| = 0.75.
         */
        private static float wrap(float v, int mode) {
            return mode == 10497 ? (float) (v - Math.floor(v))
                    : mode == 33648 ? (float) (1 - Math.abs(v - 2 * Math.floor(v / 2) - 1)) : v;
        }
    }

    public record Face(Vertex a, Vertex b, Vertex c, Vertex d, Texture texture, int tint) {
    }

    private StatueVoxelizer() {
    }

    public static Map<BlockPos, Integer> convert(List<Face> faces, int height) {
        return convert(faces, height, false);
    }

    public static Map<BlockPos, Integer> miniature(List<Face> faces) {
        return convert(faces, 16, true);
    }

    private static Map<BlockPos, Integer> convert(List<Face> faces, int height, boolean fitLongest) {
        if (height < 4 || height > 96 || faces.isEmpty() || faces.size() > 16_384)
            throw new IllegalArgumentException("model_limit");
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = -minX, maxY = -minX, maxZ = -minX;
        for (Face face : faces) {
            for (Vertex vertex : List.of(face.a, face.b, face.c, face.d)) {
                // Summing the five values rejects a vertex if any of them is NaN or infinite.
                if (!Float.isFinite(vertex.x + vertex.y + vertex.z + vertex.u + vertex.v))
                    throw new IllegalArgumentException("model_limit");
                minX = Math.min(minX, vertex.x);
                minY = Math.min(minY, vertex.y);
                minZ = Math.min(minZ, vertex.z);
                maxX = Math.max(maxX, vertex.x);
                maxY = Math.max(maxY, vertex.y);
                maxZ = Math.max(maxZ, vertex.z);
            }
        }
        // convert fits the vertical span to height; miniature fits the longest span and then
        // recomputes height from the vertical span.
        double extent = fitLongest ? Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) : maxY - minY;
        if (extent < 0.001) throw new IllegalArgumentException("model_limit");
        double scale = height / extent;
        if (fitLongest) height = Math.max(1, (int) Math.ceil((maxY - minY) * scale - 1.0e-6));
        // The small subtraction stops float noise from adding a block: an X span scaled to
        // 16.0000001 still gives a width of 16, not 17.
        int width = Math.max(1, (int) Math.ceil((maxX - minX) * scale - 1.0e-6));
        int depth = Math.max(1, (int) Math.ceil((maxZ - minZ) * scale - 1.0e-6));
        BuildPlan.volume(width, height, depth);
        HashMap<BlockPos, long[]> sums = new HashMap<>();
        long samples = 0;
        for (Face face : faces) {
            Vertex a = scaled(face.a, minX, minY, minZ, scale), b = scaled(face.b, minX, minY, minZ, scale),
                    c = scaled(face.c, minX, minY, minZ, scale), d = scaled(face.d, minX, minY, minZ, scale);
            for (Vertex[] tri : List.of(new Vertex[]{a, b, c}, new Vertex[]{a, c, d})) {
                Vertex p = tri[0], q = tri[1], r = tri[2];
                // Record equality also compares texture coordinates, so a triangle is skipped only
                // for exactly repeated vertices.
                if (p.equals(q) || p.equals(r) || q.equals(r)) continue;
                // Sample each triangle on a barycentric grid of about three points per block along its longest edge.
                int divisions = Math.max(1, (int) Math.ceil(Math.max(distance(p, q), Math.max(distance(p, r), distance(q, r))) * 3));
                // A grid with n divisions has (n+1)(n+2)/2 points, counted against 8,000,000 for
                // the whole model; a longest edge of 2 blocks gives n = 6 and 28 points.
                samples += (long) (divisions + 1) * (divisions + 2) / 2;
                if (samples > 8_000_000) throw new IllegalArgumentException("model_limit");
                for (int i = 0; i <= divisions; i++) for (int j = 0; j <= divisions - i; j++) {
                    float u = (float) i / divisions, v = (float) j / divisions, w = 1 - u - v;
                    int color = multiply(face.texture.pixel(w * p.u + u * q.u + v * r.u, w * p.v + u * q.v + v * r.v), face.tint);
                    // Samples with alpha below 128 after tinting leave no block.
                    if ((color >>> 24) < 128) continue;
                    // Points on the top face of the scaled box floor to width, height or depth,
                    // and clamping moves them into the last cell.
                    int x = Math.clamp((int) Math.floor(w * p.x + u * q.x + v * r.x), 0, width - 1);
                    int y = Math.clamp((int) Math.floor(w * p.y + u * q.y + v * r.y), 0, height - 1);
                    int z = Math.clamp((int) Math.floor(w * p.z + u * q.z + v * r.z), 0, depth - 1);
                    long[] average = sums.computeIfAbsent(new BlockPos(x, y, z), ignored -> new long[4]);
                    average[0] += color >> 16 & 255;
                    average[1] += color >> 8 & 255;
                    average[2] += color & 255;
                    average[3]++;
                    if (sums.size() > BuildPlan.MAX_BLOCKS) throw new IllegalArgumentException("block_limit");
                }
            }
        }
        if (sums.isEmpty()) throw new IllegalArgumentException("empty_model");
        HashMap<BlockPos, Integer> result = new HashMap<>();
        // Integer mean per channel with alpha forced to 255; the returned map is immutable.
        sums.forEach((p, average) -> result.put(p, 0xff000000 | (int) (average[0] / average[3]) << 16
                | (int) (average[1] / average[3]) << 8 | (int) (average[2] / average[3])));
        return Map.copyOf(result);
    }

    private static Vertex scaled(Vertex v, double x, double y, double z, double scale) {
        return new Vertex((float) ((v.x - x) * scale), (float) ((v.y - y) * scale),
                (float) ((v.z - z) * scale), v.u, v.v);
    }

    private static double distance(Vertex a, Vertex b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }

    /**
     * Multiplies each channel and divides by 255, so an opaque white tint leaves a colour
     * unchanged, and a channel of 200 tinted by 128 gives 100.
     */
    private static int multiply(int a, int b) {
        return (a >>> 24) * (b >>> 24) / 255 << 24
                | (a >> 16 & 255) * (b >> 16 & 255) / 255 << 16
                | (a >> 8 & 255) * (b >> 8 & 255) / 255 << 8
                | (a & 255) * (b & 255) / 255;
    }

    /**
     * Mixes the linear channels into three responses, takes cube roots, and mixes again into a
     * lightness and two opposing axes. White gives about (1, 0, 0) and black gives (0, 0, 0);
     * alpha is ignored.
     */
    public static double[] colorSpace(int argb) {
        double r = linear(argb >> 16 & 255), g = linear(argb >> 8 & 255), b = linear(argb & 255);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new double[]{0.2104542553 * l + 0.793617785 * m - 0.0040720468 * s,
                1.9779984951 * l - 2.428592205 * m + 0.4505937099 * s,
                0.0259040371 * l + 0.7827717662 * m - 0.808675766 * s};
    }

    /**
     * Undoes the sRGB transfer curve: 128 becomes 0.502 and then about 0.216.
     */
    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
