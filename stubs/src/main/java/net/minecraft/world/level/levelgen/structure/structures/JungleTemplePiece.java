// Stand-in for Minecraft's JungleTemplePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.structures;

/**
 * Unlike Minecraft's, this piece ignores the random, has no piece type, and postProcess places no
 * blocks.
 */
public class JungleTemplePiece extends net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece {
    public JungleTemplePiece(net.minecraft.util.RandomSource random, int x, int z) {
        super(null, 0, new net.minecraft.world.level.levelgen.structure.BoundingBox(x, 64, z, x + 20, 78, z + 20));
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context, net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    public void postProcess(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random, net.minecraft.world.level.levelgen.structure.BoundingBox chunkBox, net.minecraft.world.level.ChunkPos chunkPos, net.minecraft.core.BlockPos pivot) {
    }
}
