/*
 * Places one city parcel into the world as a structure piece, built either from a fresh plan
 * parcel or from saved chunk data. Its bounding box is derived from the parcel alone. Saving
 * therefore writes every parcel field, and loading recomputes the box and rejects a mismatch.
 * During generation, postProcess hands a block writer to the surface renderer. The writer maps
 * parcel-local coordinates to world positions and drops anything outside either the piece box or
 * the current chunk's clip, so each chunk pass writes only its own share.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LostCityPiece21 extends StructurePiece {
    /**
     * Stored under SanctuarySchema; loading any other value throws rather than reading a tag whose
     * layout may differ.
     */
    private static final int SCHEMA = 1;
    private final LostCityPlan.Parcel parcel;

    public LostCityPiece21(final LostCityPlan.Parcel parcel) { super(LostCityStructures.PIECE21, 0, bounds(parcel)); this.parcel = parcel; setOrientation(null); }

    public LostCityPiece21(final StructurePieceSerializationContext context, final CompoundTag tag) {
        super(LostCityStructures.PIECE21, tag);
        if (tag.getInt("SanctuarySchema").orElseThrow() != SCHEMA) throw new IllegalArgumentException("Unsupported Lost City piece schema");
        // Every read uses orElseThrow, so a tag missing any key fails to load instead of yielding
        // a default parcel, and the Parcel constructor then re-checks all ranges.
        parcel = new LostCityPlan.Parcel(LostCityPlan.Kind.valueOf(tag.getString("Kind").orElseThrow()), tag.getInt("MinX").orElseThrow(), tag.getInt("MinZ").orElseThrow(), tag.getInt("Width").orElseThrow(), tag.getInt("Depth").orElseThrow(), tag.getInt("FloorY").orElseThrow(), tag.getInt("Floors").orElseThrow(), tag.getInt("Facing").orElseThrow(), tag.getLong("ParcelSeed").orElseThrow(), tag.getInt("FoundationDepth").orElseThrow(), tag.getIntArray("SurfaceHeights").orElseThrow());
        // Rejects a parcel whose saved box no longer matches the box that bounds derives from its
        // fields.
        if (!getBoundingBox().equals(bounds(parcel))) throw new IllegalArgumentException("Lost City parcel disagrees with its saved native bounding box");
        setOrientation(null);
    }

    public LostCityPlan.Parcel parcel() { return parcel; }

    @Override
    public BlockPos getLocatorPosition() {
        // Uses the middle column: for width 5 and depth 4 this is local (2, 2), whose height comes
        // from surfaceHeights index 2*5+2 = 12, and the locator sits one block above it.
        final int x = parcel.width() / 2;
        final int z = parcel.depth() / 2;
        return new BlockPos(parcel.minX() + x, parcel.surfaceY(x, z) + 1, parcel.minZ() + z);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        // Keys must match the names read by the loading constructor, or reloading throws.
        tag.putInt("SanctuarySchema", SCHEMA);
        tag.putString("Kind", parcel.kind().name());
        tag.putInt("MinX", parcel.minX()); tag.putInt("MinZ", parcel.minZ()); tag.putInt("Width", parcel.width()); tag.putInt("Depth", parcel.depth());
        tag.putInt("FloorY", parcel.floorY()); tag.putInt("Floors", parcel.floors()); tag.putInt("Facing", parcel.facing());
        tag.putLong("ParcelSeed", parcel.seed()); tag.putInt("FoundationDepth", parcel.foundationDepth()); tag.putIntArray("SurfaceHeights", parcel.surfaceHeights());
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structures, final ChunkGenerator generator, final RandomSource random, final BoundingBox chunkClip, final ChunkPos chunkPos, final BlockPos pivot) {
        LostCityStructures.placing(() -> render(parcel, new LostCityRenderer.BlockWriter() {
            @Override public void set(final int x, final int y, final int z, final BlockState block) {
                final BlockPos pos = world(x, y, z);
                // Both tests are needed: the piece box limits writes to the parcel's volume, and
                // the chunk clip limits this call to the chunk being generated.
                if (getBoundingBox().isInside(pos) && chunkClip.isInside(pos)) placeBlock(level, block, pos.getX(), pos.getY(), pos.getZ(), chunkClip);
            }
            @Override public void chest(final int x, final int y, final int z, final ResourceKey<LootTable> loot, final long seed) {
                final BlockPos pos = world(x, y, z);
                // The chest's random source is built from the supplied seed rather than the pass's
                // random, so its loot does not depend on which chunk pass places it.
                if (getBoundingBox().isInside(pos) && chunkClip.isInside(pos)) createChest(level, chunkClip, RandomSource.create(seed), pos, loot, null);
            }
        }));
    }

    private static void render(final LostCityPlan.Parcel parcel, final LostCityRenderer.BlockWriter writer) {
            LostCitySurface21.render(parcel, writer);
    }

    /**
     * Local y is measured from floorY, not from the surface heights.
     */
    private BlockPos world(final int x, final int y, final int z) { return new BlockPos(parcel.minX() + x, parcel.floorY() + y, parcel.minZ() + z); }

    private static BoundingBox bounds(final LostCityPlan.Parcel parcel) {
        // Example: floorY 64, surface heights from 62 to 70 and foundation depth 3 give low = 62 -
        // 3 = 59; with no heights the floor itself is used.
        final int low = Math.min(parcel.floorY(), Arrays.stream(parcel.surfaceHeights()).min().orElse(parcel.floorY())) - parcel.foundationDepth();
        // With those heights and 2 floors, maxY is 70 + max(8, 15) = 85, which beats 70 + 5, so
        // high is 85.
        final int high = Math.max(parcel.maxY(), Arrays.stream(parcel.surfaceHeights()).max().orElse(parcel.floorY()) + 5);
        return new BoundingBox(parcel.minX(), low, parcel.minZ(), parcel.maxX(), high, parcel.maxZ());
    }
}
