// Stand-in for Minecraft's Climate: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** Climate noise sampler; kept only as an object to pass along. */
    /** One climate noise, sampled at a block position. */
    @FunctionalInterface
    public interface Field {
        float sampleValue(int x, int y, int z);
    }

    public static class Sampler {
        /**
         * Every position samples 0 here, unlike Minecraft's sampler, which reads its temperature
         * noise.
         */
        public Field temperature() {
            return (x, y, z) -> 0.0F;
        }

        public Field humidity() {
            return (x, y, z) -> 0.0F;
        }
    }
}
