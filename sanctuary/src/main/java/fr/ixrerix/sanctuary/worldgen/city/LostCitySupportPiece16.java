/*
 * Fills a planned city support volume block by block and round-trips it through structure save
 * data. A piece is built either from a planner Support or from a saved tag. The tag path rebuilds
 * the Support and checks it against the saved bounding box. addAdditionalSaveData writes the same
 * keys that constructor reads. postProcess fills only the slice of the support inside the chunk
 * being generated, so a support spanning several chunks is finished over several calls. The shared
 * seed and support-relative offsets keep those slices consistent with each other.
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

/**
 * Structure piece that fills a city support volume with masonry, capped top and
 * bottom with smooth stone.
 */
public final class LostCitySupportPiece16 extends StructurePiece {

    /**
     * Holds the planner's geometry and seed; bounds, saving, the locator and placement all read
     * from this one value.
     */
    private final LostCityPlanner16.Support support;

    public LostCitySupportPiece16(LostCityPlanner16.Support support) {
        // The box is derived from the support, so it covers exactly the volume postProcess fills.
        super(LostCityStructures.SUPPORT16, 0, bounds(support));
        this.support = support;
        // Clearing the orientation lets placeBlock use the loop's world coordinates without
        // rotation or mirroring.
        this.setOrientation(null);
    }

    public LostCitySupportPiece16(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LostCityStructures.SUPPORT16, tag);
        // Each orElseThrow makes a missing key fail the load instead of producing a default, and
        // only schema 1 is accepted.
        int schema = tag.getInt("SanctuarySchema").orElseThrow();
        if (schema != 1) {
            throw new IllegalArgumentException("Unsupported city support schema");
        }
        // Arguments follow the order addAdditionalSaveData writes them: start chunk, inclusive min
        // corner, inclusive max corner, then seed.
        this.support = new LostCityPlanner16.Support(
                tag.getInt("StartX").orElseThrow(),
                tag.getInt("StartZ").orElseThrow(),
                tag.getInt("MinX").orElseThrow(),
                tag.getInt("MinY").orElseThrow(),
                tag.getInt("MinZ").orElseThrow(),
                tag.getInt("MaxX").orElseThrow(),
                tag.getInt("MaxY").orElseThrow(),
                tag.getInt("MaxZ").orElseThrow(),
                tag.getLong("SupportSeed").orElseThrow()
        );
        // The superclass reads the box from the tag, so a tag whose box and saved corners have
        // drifted apart is rejected here.
        if (!this.getBoundingBox().equals(bounds(this.support))) {
            throw new IllegalArgumentException("City support bounds disagree with its saved geometry");
        }
        this.setOrientation(null);
    }

    public LostCityPlanner16.Support support() {
        return this.support;
    }

    @Override
    public BlockPos getLocatorPosition() {
        // Uses the horizontal centre, two blocks above the top cap; integer division truncates
        // toward zero, so minX -5 and maxX 2 give x -1.
        return new BlockPos(
                (this.support.minX() + this.support.maxX()) / 2,
                this.support.maxY() + 2,
                (this.support.minZ() + this.support.maxZ()) / 2
        );
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // The keys and the schema number must stay in step with the tag constructor.
        tag.putInt("SanctuarySchema", 1);
        tag.putInt("StartX", this.support.startChunkX());
        tag.putInt("StartZ", this.support.startChunkZ());
        tag.putInt("MinX", this.support.minX());
        tag.putInt("MinY", this.support.minY());
        tag.putInt("MinZ", this.support.minZ());
        tag.putInt("MaxX", this.support.maxX());
        tag.putInt("MaxY", this.support.maxY());
        tag.putInt("MaxZ", this.support.maxZ());
        tag.putLong("SupportSeed", this.support.seed());
    }

    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox chunkBox,
            ChunkPos chunkPos,
            BlockPos referencePos
    ) {
        LostCityStructures.placing(() -> {
            // Clips the support to the chunk box on each axis; with no overlap some min exceeds
            // its max, and the loops below never run.
            int minX = Math.max(chunkBox.minX(), this.support.minX());
            int maxX = Math.min(chunkBox.maxX(), this.support.maxX());
            int minZ = Math.max(chunkBox.minZ(), this.support.minZ());
            int maxZ = Math.min(chunkBox.maxZ(), this.support.maxZ());
            int minY = Math.max(chunkBox.minY(), this.support.minY());
            int maxY = Math.min(chunkBox.maxY(), this.support.maxY());

            for (int x = minX; x <= maxX; ++x) {
                for (int z = minZ; z <= maxZ; ++z) {
                    for (int y = minY; y <= maxY; ++y) {
                        // The caps test the support's own min and max Y, not the clipped range, so
                        // a chunk box that cuts the support vertically gets smooth stone only
                        // where it holds the true top or bottom layer.
                        BlockState state = y == this.support.minY() || y == this.support.maxY()
                                ? Blocks.SMOOTH_STONE.defaultBlockState()
                                : LostCityPalette.masonry(
                                        this.support.seed(),
                                        x - this.support.minX(),
                                        y - this.support.minY(),
                                        z - this.support.minZ()
                                );
                        // placeBlock also skips any position outside chunkBox.
                        this.placeBlock(level, state, x, y, z, chunkBox);
                    }
                }
            }
        });
    }

    /**
     * BoundingBox corners are inclusive, so a support from minY 10 to maxY 20 is eleven blocks
     * tall.
     */
    public static BoundingBox bounds(LostCityPlanner16.Support support) {
        return new BoundingBox(
                support.minX(),
                support.minY(),
                support.minZ(),
                support.maxX(),
                support.maxY(),
                support.maxZ()
        );
    }
}
