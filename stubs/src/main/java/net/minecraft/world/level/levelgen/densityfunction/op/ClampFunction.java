// Stand-in for Minecraft's ClampFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

public class ClampFunction {
}
