// Stand-in for Minecraft's RandomSource: seeded randomness (java.util.Random underneath), real values.
package net.minecraft.util;

import java.util.Random;

/**
 * Seeded random numbers drawn from a java.util.Random.
 */
public interface RandomSource {
    static RandomSource create() {
        return new Simple(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new Simple(seed);
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    /**
     * Returns min when min >= maxExclusive, where the game's RandomSource throws
     * IllegalArgumentException.
     */
    default int nextInt(int min, int maxExclusive) {
        return min >= maxExclusive ? min : min + nextInt(maxExclusive - min);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
