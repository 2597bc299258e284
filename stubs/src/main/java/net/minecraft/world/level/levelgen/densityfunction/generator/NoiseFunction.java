// Stand-in for Minecraft's NoiseFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.generator;

public class NoiseFunction {
}
