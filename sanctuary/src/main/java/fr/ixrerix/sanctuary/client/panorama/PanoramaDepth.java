/*
 * Turns one face's depth array into three files: raw float32 depth, a 16-bit distance PNG and a
 * 16-bit fog opacity PNG. Each pixel is unprojected with the inverse view-projection matrix to get
 * a camera-relative point, which gives both the distance and the fog estimate. Fog copies the
 * renderer's fog values when the face is captured, so the IO thread works from fixed numbers.
 */
package fr.ixrerix.sanctuary.client.panorama;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.fog.FogData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PanoramaDepth {
    /**
     * Holds the fog ranges in blocks and the fog colour as an RGBA array; write uses color[3] as
     * the fog strength multiplier.
     */
    public record Fog(float environmentalStart, float environmentalEnd, float renderStart, float renderEnd, float skyEnd, float cloudEnd, float[] color) {
        public static Fog of(FogData data) {
            return new Fog(
                    data.environmentalStart,
                    data.environmentalEnd,
                    data.renderDistanceStart,
                    data.renderDistanceEnd,
                    data.skyEnd,
                    data.cloudEnd,
                    new float[]{data.color.x, data.color.y, data.color.z, data.color.w}
            );
        }
    }

    public static Vector3f position(Matrix4f inverseProjection, float xNdc, float yNdc, float depth, boolean zeroToOne) {
        // transformProject divides by w. On a -1 to 1 clip range, depth is remapped first, so 0.25
        // becomes -0.5.
        return inverseProjection.transformProject(new Vector3f(xNdc, yNdc, zeroToOne ? depth : depth * 2.0F - 1.0F));
    }

    public static float linear(float distance, float start, float end) {
        // Linear ramp from 0 at start to 1 at end: with start 10 and end 30, a distance of 20
        // gives 0.5. When start equals end, one of the first two branches always applies, so no
        // division by zero happens.
        return distance <= start ? 0.0F : distance >= end ? 1.0F : (distance - start) / (end - start);
    }

    public static float fog(Vector3f direction, Fog fog) {
        float spherical = direction.length();
        // Environmental fog uses the straight-line distance. Render-distance fog uses a cylinder:
        // the larger of the horizontal distance and the vertical offset. The denser of the two
        // results wins.
        float cylindrical = Math.max((float) Math.hypot(direction.x, direction.z), Math.abs(direction.y));
        return Math.max(
                linear(spherical, fog.environmentalStart, fog.environmentalEnd),
                linear(cylindrical, fog.renderStart, fog.renderEnd)
        );
    }

    public static void write(Path directory, int face, int size, float[] depth, Matrix4f inverseProjection, boolean zeroToOne, float far, Fog fog, boolean realFog) throws IOException {
        BufferedImage distance = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
        BufferedImage fogImage = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
        ByteBuffer buffer = ByteBuffer.allocate(size * size * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float z = depth[x + y * size];
                buffer.putFloat(z);
                // Samples pixel centres, with the y axis flipped because row 0 is the top. For
                // size 4, pixel (0, 0) maps to NDC (-0.75, 0.75).
                Vector3f position = position(inverseProjection, 2.0F * (x + 0.5F) / size - 1.0F, 1.0F - 2.0F * (y + 0.5F) / size, z, zeroToOne);
                // A depth of zero or below means no surface, so that pixel gets the far distance
                // and full fog, and both PNGs show it as white. When realFog is false, every fog
                // sample is 0.
                float length = z <= 0.0F ? far : position.length();
                float density = z <= 0.0F ? 1.0F : fog(position, fog) * fog.color[3];
                // Distance is divided by the face's far value and clamped: with far 256, a
                // distance of 64 gives 0.25, stored as 16384.
                distance.getRaster().setSample(x, y, 0, Math.round(Math.clamp(length / far, 0.0F, 1.0F) * 65535.0F));
                fogImage.getRaster().setSample(x, y, 0, Math.round(Math.clamp(realFog ? density : 0.0F, 0.0F, 1.0F) * 65535.0F));
            }
        }

        Files.write(directory.resolve("depth_" + face + ".f32"), buffer.array(), StandardOpenOption.CREATE_NEW);
        // ImageIO returns false when no PNG writer exists, and that becomes an IOException. If the
        // first write returns false, the fog image is not attempted.
        if (!ImageIO.write(distance, "PNG", directory.resolve("depth_" + face + ".png").toFile())
                || !ImageIO.write(fogImage, "PNG", directory.resolve("fog_" + face + ".png").toFile())) {
            throw new IOException("PNG writer unavailable");
        }
    }
}
