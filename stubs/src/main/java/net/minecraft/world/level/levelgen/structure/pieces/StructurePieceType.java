// Stand-in for Minecraft's StructurePieceType: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public interface StructurePieceType {
    net.minecraft.world.level.levelgen.structure.StructurePiece load(StructurePieceSerializationContext context, net.minecraft.nbt.CompoundTag tag);
}
