// Stand-in for Minecraft's DensityFunctions: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;

public class DensityFunctions {
    public static DensityFunction zero() {
        return new ConstantFunction(0.0F);
    }

    public static DensityFunction constant(float value) {
        return new ConstantFunction(value);
    }
}
