/*
 * A structure piece for a cavern built from a list of boxes, with a floor height and an entrance.
 * Its bounding box encloses every box. roofAt gives an uneven roof height for each column.
 * terrainOverride turns that into stone below the floor, dirt just under it and cave air up to the
 * roof. postProcess writes those blocks into the part of the chunk being generated. The piece
 * saves as schema 1, and the load constructor checks the same limits and that the saved bounds
 * match the boxes.
 */
package fr.ixrerix.sanctuary.worldgen.underground306;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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

public final class VillageCavern306 extends StructurePiece {
    private final int floorY;
    private final long seed;
    private final BlockPos entrance;
    private final List<BoundingBox> volumes;

    /**
     * bounds throws on an empty list, before validate can report it. The list is copied, so later
     * changes to the caller's list do not reach this piece.
     */
    public VillageCavern306(int floorY, long seed, BlockPos entrance, List<BoundingBox> volumes) {
        super(Village306.PIECE, 0, bounds(volumes));
        this.floorY = floorY;
        this.seed = seed;
        this.entrance = entrance.immutable();
        this.volumes = List.copyOf(volumes);
        // With no orientation, placeBlock uses x and z unchanged.
        setOrientation(null);
        validate();
    }

    public VillageCavern306(StructurePieceSerializationContext context, CompoundTag tag) {
        super(Village306.PIECE, tag);
        // A missing Schema reads as 0 and is rejected like an unknown one. Every other field is
        // required; orElseThrow fails on any that is absent.
        if (tag.getIntOr("Schema", 0) != 1) throw new IllegalArgumentException("Unknown underground306 piece schema");
        this.floorY = tag.getInt("Floor").orElseThrow();
        this.seed = tag.getLong("Seed").orElseThrow();
        this.entrance = new BlockPos(tag.getInt("EntryX").orElseThrow(), tag.getInt("EntryY").orElseThrow(),
                tag.getInt("EntryZ").orElseThrow());
        List<BoundingBox> decoded = new ArrayList<>();
        ListTag list = tag.getList("Volumes").orElseThrow();
        if (list.isEmpty() || list.size() > 512) throw new IllegalArgumentException("Invalid underground306 volume count");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i).orElseThrow();
            decoded.add(new BoundingBox(t.getInt("x0").orElseThrow(), t.getInt("y0").orElseThrow(),
                    t.getInt("z0").orElseThrow(), t.getInt("x1").orElseThrow(), t.getInt("y1").orElseThrow(),
                    t.getInt("z1").orElseThrow()));
        }
        this.volumes = List.copyOf(decoded);
        setOrientation(null);
        validate();
        // The stored box must equal the box around the decoded volumes, so a tag with edited
        // volumes or bounds fails to load.
        if (!getBoundingBox().equals(bounds(volumes))) throw new IllegalArgumentException("Underground306 piece bounds mismatch");
    }

    private void validate() {
        // Limits: floor 3 to 345, 1 to 512 volumes, at most 256 blocks wide on x and z, and Y
        // between 1 and 358.
        if (floorY < 3 || floorY > 345 || volumes.isEmpty() || volumes.size() > 512
                || getBoundingBox().getXSpan() > 256 || getBoundingBox().getZSpan() > 256
                || getBoundingBox().minY() < 1 || getBoundingBox().maxY() > 358) {
            throw new IllegalArgumentException("Invalid underground306 geometry");
        }
    }

    public static BoundingBox bounds(List<BoundingBox> volumes) {
        return BoundingBox.encapsulatingBoxes(volumes).orElseThrow();
    }

    public int floorY() { return floorY; }
    public long seed() { return seed; }
    public List<BoundingBox> volumes() { return volumes; }
    @Override public BlockPos getLocatorPosition() { return entrance; }
    /**
     * True where the roof is at least two blocks above the floor, leaving room for the floor level
     * and the one above.
     */
    public boolean projects(int x, int z) { return roofAt(x, z) >= floorY + 2; }

    /**
     * For each box, dx and dz measure, in units of 8 blocks, how far the column lies beyond the
     * box inset by 8. edge is their squared sum, and a box is skipped when edge is above 1. The
     * roof is maxY - 3 + round(ripple - 5·edge). The ripple stays within ±2 and shifts with the
     * seed's low byte. The highest result over all boxes wins, and -1 means no box covers the
     * column. Example: box x 0..40, maxY 100, column x=4 inside z, ripple 0 gives dx=0.5,
     * edge=0.25, roof 97+round(-1.25)=96.
     */
    public int roofAt(int x, int z) {
        int roof = -1;
        for (BoundingBox b : volumes) {
            double dx = Math.max(0, Math.max(b.minX() + 8 - x, x - (b.maxX() - 8))) / 8.0;
            double dz = Math.max(0, Math.max(b.minZ() + 8 - z, z - (b.maxZ() - 8))) / 8.0;
            double edge = dx * dx + dz * dz;
            if (edge > 1.0) continue;
            double ripple = Math.sin((x + (seed & 0xFFL)) * 0.071) * Math.cos(z * 0.063) * 2.0;
            roof = Math.max(roof, b.maxY() - 3 + (int) Math.round(ripple - edge * 5.0));
        }
        return roof;
    }

    public BlockState terrainOverride(int x, int y, int z) {
        // Null means the terrain is left alone: outside the bounds, without headroom, or above the
        // roof.
        if (!getBoundingBox().isInside(x, y, z) || roofAt(x, z) < floorY + 2 || y > roofAt(x, z)) return null;
        if (y < floorY - 1) return Blocks.STONE.defaultBlockState();
        if (y == floorY - 1) return Blocks.DIRT.defaultBlockState();
        return Blocks.CAVE_AIR.defaultBlockState();
    }

    /**
     * Writes the same keys the load constructor reads; volumes are stored as min and max corners.
     */
    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Schema", 1);
        tag.putInt("Floor", floorY);
        tag.putLong("Seed", seed);
        tag.putInt("EntryX", entrance.getX());
        tag.putInt("EntryY", entrance.getY());
        tag.putInt("EntryZ", entrance.getZ());
        ListTag list = new ListTag();
        for (BoundingBox b : volumes) {
            CompoundTag t = new CompoundTag();
            t.putInt("x0", b.minX());
            t.putInt("y0", b.minY());
            t.putInt("z0", b.minZ());
            t.putInt("x1", b.maxX());
            t.putInt("y1", b.maxY());
            t.putInt("z1", b.maxZ());
            list.add(t);
        }
        tag.put("Volumes", list);
    }

    @Override public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        BoundingBox b = getBoundingBox();
        // Visits only the columns where the piece's bounds meet the clip box, through the full
        // height of the piece.
        for (int z = Math.max(b.minZ(), clip.minZ()); z <= Math.min(b.maxZ(), clip.maxZ()); z++) {
            for (int x = Math.max(b.minX(), clip.minX()); x <= Math.min(b.maxX(), clip.maxX()); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    BlockState block = terrainOverride(x, y, z);
                    // The dirt layer and the air at and above it are always written. Stone below
                    // is written only where the current block is not solid, so it fills gaps
                    // without replacing existing rock.
                    if (block != null && (y >= floorY - 1 || !level.getBlockState(new BlockPos(x, y, z)).isSolid())) {
                        placeBlock(level, block, x, y, z, clip);
                    }
                }
            }
        }
    }
}
