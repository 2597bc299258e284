// Stand-in for Minecraft's DfRewriteRule: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DfRewriteRule {
}
