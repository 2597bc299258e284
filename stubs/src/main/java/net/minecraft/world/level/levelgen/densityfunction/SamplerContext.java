// Stand-in for Minecraft's SamplerContext: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class SamplerContext {
}
