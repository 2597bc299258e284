// Stand-in for Minecraft's SliceFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record SliceFunction(DensityFunction input) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return input.compileSampler(context);
    }
}
