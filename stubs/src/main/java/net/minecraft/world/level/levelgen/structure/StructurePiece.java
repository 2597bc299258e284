// Stand-in for Minecraft's StructurePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    private final net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;
    private net.minecraft.core.Direction orientation;

    protected StructurePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Reads back the box ("BB") and depth ("GD") that the host saves with every piece. */
    protected StructurePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, net.minecraft.nbt.CompoundTag tag) {
        this(type, tag.getIntOr("GD", 0), box(tag.getIntArray("BB").orElseThrow()));
    }

    private static BoundingBox box(int[] values) {
        return new BoundingBox(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    protected abstract void addAdditionalSaveData(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context, net.minecraft.nbt.CompoundTag tag);

    public abstract void postProcess(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random, BoundingBox chunkBox, net.minecraft.world.level.ChunkPos chunkPos, net.minecraft.core.BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public net.minecraft.core.BlockPos getLocatorPosition() {
        return boundingBox.getCenter();
    }

    public net.minecraft.core.Direction getOrientation() {
        return orientation;
    }

    /**
     * Only stores the direction, while Minecraft also derives the piece's mirror and rotation from
     * it.
     */
    public void setOrientation(net.minecraft.core.Direction orientation) {
        this.orientation = orientation;
    }

    public void move(int x, int y, int z) {
        boundingBox.move(x, y, z);
    }

    /** Host placement; nothing is written here (no world simulation). */
    protected void placeBlock(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.block.state.BlockState state, int x, int y, int z, BoundingBox chunkBox) {
    }

    /** Host chest placement; nothing is written here (no world simulation). */
    protected boolean createChest(net.minecraft.world.level.ServerLevelAccessor level, BoundingBox chunkBox, net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos, net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable, net.minecraft.world.level.block.state.BlockState state) {
        return false;
    }
}
