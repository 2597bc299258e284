// Stand-in for Minecraft's SwampHutPiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

public abstract class SwampHutPiece extends net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece {
    protected SwampHutPiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
        super(type, genDepth, boundingBox);
    }
}
