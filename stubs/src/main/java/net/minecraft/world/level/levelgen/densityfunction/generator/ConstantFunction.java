// Stand-in for Minecraft's ConstantFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.generator;

public class ConstantFunction {
}
