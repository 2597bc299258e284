// Stand-in for Minecraft's StructurePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
