// Stand-in for Minecraft's SliceFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

public class SliceFunction {
}
