// Stand-in for Minecraft's ScopedDensityBuffer: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    public ScopedDensityBuffer(int size) {
        super(size);
    }

    @Override
    public void close() {
    }
}
