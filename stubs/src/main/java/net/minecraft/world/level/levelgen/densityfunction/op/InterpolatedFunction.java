// Stand-in for Minecraft's InterpolatedFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // Samples the input directly, whereas Minecraft interpolates across cells.
        return input.compileSampler(context);
    }
}
