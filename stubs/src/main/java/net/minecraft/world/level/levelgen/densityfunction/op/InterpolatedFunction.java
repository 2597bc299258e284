// Stand-in for Minecraft's InterpolatedFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

public class InterpolatedFunction {
}
