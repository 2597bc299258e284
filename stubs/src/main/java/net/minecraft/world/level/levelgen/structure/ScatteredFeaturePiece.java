// Stand-in for Minecraft's ScatteredFeaturePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class ScatteredFeaturePiece extends net.minecraft.world.level.levelgen.structure.StructurePiece {
    protected ScatteredFeaturePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
        super(type, genDepth, boundingBox);
    }
    /**
     * Starts at 0 here, while Minecraft starts it at -1.
     */
    protected int heightPosition;
}
