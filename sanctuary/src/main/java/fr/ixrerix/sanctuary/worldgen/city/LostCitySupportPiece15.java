/*
 * Structure piece that fills one city support box with solid masonry, using smooth stone for its
 * bottom and top layers. It can be built from a planner support or read back from saved data, and
 * its bounding box always equals the support's box. Block placement is clipped to the chunk being
 * processed and runs inside LostCityStructures.placing.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class LostCitySupportPiece15 extends StructurePiece {
    private final LostCityPlanner15.Support support;

    public LostCitySupportPiece15(LostCityPlanner15.Support support) {
        // Generation depth 0 and bounds taken from the support; a null orientation makes
        // placeBlock treat the given coordinates as world coordinates.
        super(LostCityStructures.SUPPORT15, 0, bounds(support));
        this.support = support;
        this.setOrientation(null);
    }

    public LostCitySupportPiece15(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LostCityStructures.SUPPORT15, tag);
        // Only schema 1 loads; any missing key makes orElseThrow fail the load.
        if (tag.getInt("SanctuarySchema").orElseThrow() != 1) throw new IllegalArgumentException("Unsupported city support schema");
        support = new LostCityPlanner15.Support(tag.getInt("StartX").orElseThrow(), tag.getInt("StartZ").orElseThrow(), tag.getInt("MinX").orElseThrow(), tag.getInt("MinY").orElseThrow(), tag.getInt("MinZ").orElseThrow(), tag.getInt("MaxX").orElseThrow(), tag.getInt("MaxY").orElseThrow(), tag.getInt("MaxZ").orElseThrow(), tag.getLong("SupportSeed").orElseThrow());
        // The box the base constructor read from the tag must equal the box rebuilt from the saved
        // support fields.
        if (!getBoundingBox().equals(bounds(support))) throw new IllegalArgumentException("City support bounds disagree with its saved geometry");
        // Set again after loading so saved pieces place blocks at world coordinates just like new
        // ones.
        this.setOrientation(null);
    }

    public LostCityPlanner15.Support support() {
        return support;
    }

    @Override
    public BlockPos getLocatorPosition() {
        // Centre of the footprint, two blocks above the top layer; integer division rounds toward
        // zero.
        return new BlockPos((support.minX() + support.maxX()) / 2, support.maxY() + 2, (support.minZ() + support.maxZ()) / 2);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Keys and schema number must match what the loading constructor reads.
        tag.putInt("SanctuarySchema", 1);
        tag.putInt("StartX", support.startChunkX());
        tag.putInt("StartZ", support.startChunkZ());
        tag.putInt("MinX", support.minX());
        tag.putInt("MinY", support.minY());
        tag.putInt("MinZ", support.minZ());
        tag.putInt("MaxX", support.maxX());
        tag.putInt("MaxY", support.maxY());
        tag.putInt("MaxZ", support.maxZ());
        tag.putLong("SupportSeed", support.seed());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                            BoundingBox clip, ChunkPos chunk, net.minecraft.core.BlockPos pivot) {
        LostCityStructures.placing(() -> {
        // Each axis runs over the overlap of the support and the clip box, so each call fills only
        // the part inside the current chunk; an empty overlap skips the loop.
        for (int x = Math.max(clip.minX(), support.minX()); x <= Math.min(clip.maxX(), support.maxX()); x++)
            for (int z = Math.max(clip.minZ(), support.minZ()); z <= Math.min(clip.maxZ(), support.maxZ()); z++)
                for (int y = Math.max(clip.minY(), support.minY()); y <= Math.min(clip.maxY(), support.maxY()); y++) {
                    // Masonry is picked from the support seed and the offset from the support's
                    // minimum corner.
                    BlockState block = y == support.minY() || y == support.maxY()
                            ? Blocks.SMOOTH_STONE.defaultBlockState()
                            : LostCityPalette.masonry(support.seed(), x - support.minX(), y - support.minY(), z - support.minZ());
                    placeBlock(level, block, x, y, z, clip);
                }
        });
    }

    /**
     * Inclusive box spanning the support's min and max corners.
     */
    public static BoundingBox bounds(LostCityPlanner15.Support support) {
        return new BoundingBox(support.minX(), support.minY(), support.minZ(), support.maxX(), support.maxY(), support.maxZ());
    }
}
