// Stand-in for Minecraft's BinaryFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

public class BinaryFunction {
}
