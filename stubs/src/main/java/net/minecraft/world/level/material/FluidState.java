// Stand-in for Minecraft's FluidState: only what Sanctuary calls.
package net.minecraft.world.level.material;

/**
 * Always answers as empty, whatever fluid is placed.
 */
public class FluidState {
    public boolean isEmpty() {
        return true;
    }

    public boolean isSource() {
        return false;
    }

    public Fluid getType() {
        return Fluids.EMPTY;
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return false;
    }
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return 0.0F; }
}
