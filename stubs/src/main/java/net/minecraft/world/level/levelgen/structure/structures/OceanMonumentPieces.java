// Stand-in for Minecraft's OceanMonumentPieces: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

/**
 * childPieces stays empty here; Minecraft's monument fills it with rooms.
 */
public class OceanMonumentPieces {
    public abstract static class MonumentBuilding extends net.minecraft.world.level.levelgen.structure.StructurePiece {
        private final java.util.List<net.minecraft.world.level.levelgen.structure.StructurePiece> childPieces = new java.util.ArrayList<>();
        protected MonumentBuilding(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
            super(type, genDepth, boundingBox);
        }
    }
}
