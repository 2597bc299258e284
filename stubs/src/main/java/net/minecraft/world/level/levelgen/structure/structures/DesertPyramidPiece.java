// Stand-in for Minecraft's DesertPyramidPiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class DesertPyramidPiece {
}
