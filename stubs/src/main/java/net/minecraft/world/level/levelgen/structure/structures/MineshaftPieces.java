// Stand-in for Minecraft's MineshaftPieces: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Both classes here extend StructurePiece directly, whereas Minecraft's extend an intermediate
 * mineshaft piece class.
 */
public class MineshaftPieces {
    public abstract static class MineShaftCorridor extends StructurePiece {
        protected MineShaftCorridor(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth,
                                    net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
            super(type, genDepth, boundingBox);
        }
    }

    public abstract static class MineShaftCrossing extends StructurePiece {
        protected MineShaftCrossing(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth,
                                    net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
            super(type, genDepth, boundingBox);
        }
    }
}
