// Stand-in for Minecraft's LerpFunction: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

public class LerpFunction {
}
