// Stand-in for Minecraft's SwampHutPiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class SwampHutPiece {
}
