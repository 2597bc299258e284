/*
 * Keeps one shadow camera's state between frames: the last distance, map size and camera position,
 * plus the sub-texel phase on the map's two axes. matrix updates this state on each call, and
 * reset makes the next call start again from zero phase.
 */
package fr.ixrerix.sanctuary.client.shader;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Builds the sun's orthographic shadow projection and keeps its texel grid fixed in world space
// by carrying the sub-texel part of the camera movement between calls.
final class ShadowProjection {
    private boolean initialized;
    private int distance;
    private int size;
    private double x;
    private double y;
    private double z;
    private double phaseX;
    private double phaseY;

    Matrix4f matrix(Vector3f sun, int distance, int size, double x, double y, double z, boolean zeroToOne) {
        // The light sits range, four times radius, from the origin, and the far plane is twice
        // that, so the box reaches range past the origin.
        float radius = distance + 16;
        float range = 4 * (distance + 16);
        Matrix4f shadowView = new Matrix4f()
            .lookAt(
                sun.x * range,
                sun.y * range,
                sun.z * range,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                1.0F
            );
        // World units per shadow map texel: distance 64 and size 2048 give 2 × 80 / 2048 =
        // 0.078125.
        double texel = 2.0 * radius / size;

        if (!initialized || this.distance != distance || this.size != size) {
            phaseX = 0.0;
            phaseY = 0.0;
        } else if (this.x != x || this.y != y || this.z != z) {
            // Project the movement into shadow view space and keep only the remainder within one texel.
            double dx = x - this.x;
            double dy = y - this.y;
            double dz = z - this.z;

            // IEEEremainder keeps the phase within half a texel of zero. With that texel, a move
            // of 0.1 along the map's x axis leaves 0.1 − 0.078125 = 0.021875.
            phaseX = Math.IEEEremainder(
                phaseX
                    + shadowView.m00() * dx
                    + shadowView.m10() * dy
                    + shadowView.m20() * dz,
                texel
            );
            phaseY = Math.IEEEremainder(
                phaseY
                    + shadowView.m01() * dx
                    + shadowView.m11() * dy
                    + shadowView.m21() * dz,
                texel
            );
        }

        initialized = true;
        this.distance = distance;
        this.size = size;
        this.x = x;
        this.y = y;
        this.z = z;

        Matrix4f projection = new Matrix4f()
            .setOrtho(-radius, radius, -radius, radius, 0.1F, range * 2.0F, zeroToOne)
            .mul(shadowView);

        // The ortho box maps radius to 1, so dividing by radius turns the world-space phase into a
        // clip-space shift of the translation column.
        projection.m30(projection.m30() + (float) (phaseX / radius));
        projection.m31(projection.m31() + (float) (phaseY / radius));
        return projection;
    }

    void reset() {
        initialized = false;
    }
}
