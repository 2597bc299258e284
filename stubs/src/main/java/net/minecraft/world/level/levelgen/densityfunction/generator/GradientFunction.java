// Stand-in for Minecraft's GradientFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.generator;

public class GradientFunction {
}
