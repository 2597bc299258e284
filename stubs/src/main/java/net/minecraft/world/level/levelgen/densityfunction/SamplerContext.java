// Stand-in for Minecraft's SamplerContext: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext();

    public static Builder builder() {
        return new Builder();
    }

    public ScopedDensityBuffer acquireBuffer(DensityVolume volume) {
        return new ScopedDensityBuffer(volume.size());
    }

    public static class Builder {
        public Builder enableCaches() {
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext();
        }
    }
}
