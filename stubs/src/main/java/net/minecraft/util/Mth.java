// Stand-in for Minecraft's Mth: the math helpers Sanctuary uses, computed for real.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    private Mth() {
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int ceil(float v) {
        return (int) Math.ceil(v);
    }

    public static long lfloor(double v) {
        return (long) Math.floor(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static long clamp(long v, long min, long max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float sin(double v) {
        return (float) Math.sin(v);
    }

    public static float cos(double v) {
        return (float) Math.cos(v);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static float abs(float v) {
        return Math.abs(v);
    }

    public static int abs(int v) {
        return Math.abs(v);
    }

    public static int square(int v) {
        return v * v;
    }

    public static float square(float v) {
        return v * v;
    }

    public static double square(double v) {
        return v * v;
    }

    public static double lengthSquared(double x, double y) {
        return x * x + y * y;
    }

    public static double length(double x, double y) {
        return Math.sqrt(lengthSquared(x, y));
    }

    public static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    public static double length(double x, double y, double z) {
        return Math.sqrt(lengthSquared(x, y, z));
    }

    public static int positiveModulo(int v, int m) {
        return Math.floorMod(v, m);
    }

    public static float positiveModulo(float v, float m) {
        return (v % m + m) % m;
    }

    public static double positiveModulo(double v, double m) {
        return (v % m + m) % m;
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int wrapDegrees(int degrees) {
        int d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float degreesDifference(float from, float to) {
        return wrapDegrees(to - from);
    }

    public static float rotLerp(float t, float from, float to) {
        return from + t * wrapDegrees(to - from);
    }

    public static double rotLerp(double t, double from, double to) {
        return from + t * wrapDegrees(to - from);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static int lerpInt(float t, int a, int b) {
        return a + (int) Math.floor(t * (b - a));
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

    public static double inverseLerp(double v, double a, double b) {
        return (v - a) / (b - a);
    }

    public static float inverseLerp(float v, float a, float b) {
        return (v - a) / (b - a);
    }

    public static double clampedLerp(double t, double a, double b) {
        return t < 0.0 ? a : t > 1.0 ? b : lerp(t, a, b);
    }

    public static float clampedLerp(float t, float a, float b) {
        return t < 0.0F ? a : t > 1.0F ? b : lerp(t, a, b);
    }

    public static double map(double v, double fromA, double fromB, double toA, double toB) {
        return lerp(inverseLerp(v, fromA, fromB), toA, toB);
    }

    public static double clampedMap(double v, double fromA, double fromB, double toA, double toB) {
        return clampedLerp(inverseLerp(v, fromA, fromB), toA, toB);
    }

    public static double smoothstep(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    public static int sign(double v) {
        return v == 0.0 ? 0 : v > 0.0 ? 1 : -1;
    }

    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < 1.0E-5;
    }

    public static boolean equal(float a, float b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    public static int ceillog2(int v) {
        int n = v <= 1 ? 1 : Integer.highestOneBit(v - 1) << 1;
        return Integer.numberOfTrailingZeros(n);
    }

    public static int smallestEncompassingPowerOfTwo(int v) {
        return v <= 1 ? 1 : Integer.highestOneBit(v - 1) << 1;
    }

    public static long getSeed(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    public static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    public static double frac(double v) {
        return v - Math.floor(v);
    }

    public static int nextInt(RandomSource random, int min, int max) {
        return min >= max ? min : random.nextInt(max - min + 1) + min;
    }

    public static float nextFloat(RandomSource random, float min, float max) {
        return min >= max ? min : random.nextFloat() * (max - min) + min;
    }

    public static double nextDouble(RandomSource random, double min, double max) {
        return min >= max ? min : random.nextDouble() * (max - min) + min;
    }

    public static int hsvToRgb(float hue, float saturation, float value) {
        java.awt.Color c = java.awt.Color.getHSBColor(hue, saturation, value);
        return c.getRGB() & 0xFFFFFF;
    }
}
