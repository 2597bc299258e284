// Stand-in for Minecraft's ShipwreckPieces: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;

public class ShipwreckPieces {
    public abstract static class ShipwreckPiece extends TemplateStructurePiece {
        protected ShipwreckPiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth,
                                 net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
            super(type, genDepth, boundingBox);
        }

        /**
         * Returns lowestY as is; Minecraft's version derives the height from the terrain.
         */
        public int calculateBeachedPosition(int lowestY, net.minecraft.util.RandomSource random) {
            return lowestY;
        }

        public void adjustPositionHeight(int height) {
            this.templatePosition = this.templatePosition.atY(height);
        }
    }
}
