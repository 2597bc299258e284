// Stand-in for Minecraft's PiecesContainer: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class PiecesContainer {
}
