// Stand-in for Minecraft's DfRewriteRule: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DfRewriteRule {
    DfRewriteRule INLINE_REFERENCE = function -> function;

    DensityFunction rewrite(DensityFunction function);
}
