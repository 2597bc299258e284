/*
 * Column probes over a density sampler where a value above zero is solid. highestNaturalSurface
 * scans down from 383 to 24 and returns the first solid y, or -1. isLowerTerrace accepts a bed
 * between 32 and 312 with three solid blocks at and below it, two open blocks above, and a surface
 * at least 8 higher.
 */
package fr.ixrerix.sanctuary.worldgen;

/**
 * Shared column checks for ecology on a lower-valley terrace.
 */
public final class LowerTerraceEcology {
    private LowerTerraceEcology() {
    }

    @FunctionalInterface
    public interface Sampler {
        float sample(int x, int y, int z);
    }

    public static int highestNaturalSurface(Sampler sampler, int x, int z) {
        for (int y = 383; y >= 24; y--) {
            if (sampler.sample(x, y, z) > 0.0F) {
                return y;
            }
        }
        return -1;
    }

    public static boolean isLowerTerrace(Sampler sampler, int x, int bedY, int z,
            int highestNaturalSurface) {
        // Example: bed 60 with surface 67 is rejected, while surface 68 passes this step.
        if (bedY < 32 || bedY > 312
                || highestNaturalSurface < bedY + 8) {
            return false;
        }
        for (int y = bedY - 2; y <= bedY; y++) {
            if (sampler.sample(x, y, z) <= 0.0F) {
                return false;
            }
        }
        return sampler.sample(x, bedY + 1, z) <= 0.0F
                && sampler.sample(x, bedY + 2, z) <= 0.0F;
    }
}
