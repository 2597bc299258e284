// Stand-in for Minecraft's DensitySampler: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    default void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
        sampleVolumeNaive(context, buffer, volume, this);
    }

    /** Samples every point of the volume one by one into the buffer, x slowest and z fastest. */
    static void sampleVolumeNaive(SamplerContext context, DensityBuffer buffer, DensityVolume volume, DensitySampler sampler) {
        int index = 0;
        for (int i = 0; i < volume.sizeX(); i++) {
            for (int j = 0; j < volume.sizeY(); j++) {
                for (int k = 0; k < volume.sizeZ(); k++) {
                    buffer.set(index++, sampler.sampleValue(context, volume.originX() + i * volume.stepX(),
                            volume.originY() + j * volume.stepY(), volume.originZ() + k * volume.stepZ()));
                }
            }
        }
    }
}
