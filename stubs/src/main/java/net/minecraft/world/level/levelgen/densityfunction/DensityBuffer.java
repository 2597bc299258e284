// Stand-in for Minecraft's DensityBuffer: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public float get(int index) {
        return values[index];
    }

    public void set(int index, float value) {
        values[index] = value;
    }
}
