// Stand-in for Minecraft's StructurePiecesBuilder: collects the pieces a structure adds.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePiecesBuilder {
    private final java.util.List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = new java.util.ArrayList<>();

    public void addPiece(net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        pieces.add(piece);
    }

    public PiecesContainer build() {
        return new PiecesContainer(java.util.List.copyOf(pieces));
    }
}
