// Stand-in for Minecraft's PoolElementStructurePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class PoolElementStructurePiece extends net.minecraft.world.level.levelgen.structure.StructurePiece {
    protected PoolElementStructurePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
        super(type, genDepth, boundingBox);
    }

    /**
     * Starts null here, while Minecraft sets it through its constructor.
     */
    protected net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement element;

    public net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement getElement() {
        return element;
    }
}
