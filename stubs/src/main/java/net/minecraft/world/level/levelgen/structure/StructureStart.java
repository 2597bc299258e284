// Stand-in for Minecraft's StructureStart: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final net.minecraft.world.level.levelgen.structure.Structure structure;

    private final net.minecraft.world.level.ChunkPos chunkPos;

    private int references;

    private final net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer pieceContainer;

    public StructureStart(net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.ChunkPos chunkPos, int references, net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public net.minecraft.world.level.ChunkPos getChunkPos() {
        return chunkPos;
    }

    public int getReferences() {
        return references;
    }

    public net.minecraft.world.level.levelgen.structure.Structure getStructure() {
        return structure;
    }

    public java.util.List<net.minecraft.world.level.levelgen.structure.StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public net.minecraft.nbt.CompoundTag createTag(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context, net.minecraft.world.level.ChunkPos chunk) {
        // Always an empty tag, while Minecraft writes the structure id, chunk, references and
        // pieces.
        return new net.minecraft.nbt.CompoundTag();
    }

    public static StructureStart loadStaticStart(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context, net.minecraft.nbt.CompoundTag tag, long seed) {
        // Always null, while Minecraft rebuilds the start from such a tag.
        return null;
    }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        // Recomputed on each call, whereas Minecraft caches this box.
        return BoundingBox.encapsulatingBoxes(getPieces().stream().map(StructurePiece::getBoundingBox).toList()).orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public boolean canBeReferenced() {
        return references < 1;
    }
}
