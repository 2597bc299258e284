// Stand-in for Minecraft's PiecesContainer: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public record PiecesContainer(java.util.List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces) {
    public boolean isEmpty() {
        return pieces.isEmpty();
    }
}
