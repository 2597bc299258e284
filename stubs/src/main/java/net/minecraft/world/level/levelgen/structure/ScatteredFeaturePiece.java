// Stand-in for Minecraft's ScatteredFeaturePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class ScatteredFeaturePiece {
}
