// Stand-in for Minecraft's Mth: the math helpers Sanctuary uses, computed for real.
package net.minecraft.util;

/**
 * Math helpers that compute as the game does; wrapDegrees maps into [-180, 180), so rotLerp(0.5,
 * 350, 10) wraps -340 to 20 and gives 360.
 */
public final class Mth {
    private Mth() {
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float rotLerp(float t, float from, float to) {
        return from + t * wrapDegrees(to - from);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static double lerp2(double tx, double ty, double v00, double v10, double v01, double v11) {
        return lerp(ty, lerp(tx, v00, v10), lerp(tx, v01, v11));
    }

    public static double lerp3(double tx, double ty, double tz, double v000, double v100, double v010, double v110,
                               double v001, double v101, double v011, double v111) {
        return lerp(tz, lerp2(tx, ty, v000, v100, v010, v110), lerp2(tx, ty, v001, v101, v011, v111));
    }

    public static float lerp3(float tx, float ty, float tz, float v000, float v100, float v010, float v110,
                              float v001, float v101, float v011, float v111) {
        return (float) lerp3((double) tx, ty, tz, v000, v100, v010, v110, v001, v101, v011, v111);
    }

    public static long getSeed(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
