// Stand-in for Minecraft's StructurePieceSerializationContext: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceSerializationContext {
}
