// Stand-in for Minecraft's UnaryFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

public class UnaryFunction {
}
