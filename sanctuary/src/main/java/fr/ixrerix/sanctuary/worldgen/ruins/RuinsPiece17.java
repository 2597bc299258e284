/*
 * Wraps one RuinsPlan17.Room as a structure piece whose bounding box, locator, save data and
 * placement all come from that room. encodeRoom saves the room under "SanctuaryRoom" and
 * decodeRoom reads it back, demanding exact key sets and tag types, schema 1 and at most 64
 * supports. The loading constructor then requires the saved box to equal the one bounds
 * recomputes. postProcess runs RuinsRenderer17 inside RuinsStructures17.placing, with a writer
 * that maps room-local coordinates to world positions and drops any outside the piece and clip
 * boxes.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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

/** Structure piece holding one forgotten ruins room. The room data determines its bounds and locator. */
public final class RuinsPiece17 extends StructurePiece {
    /**
     * Exact key sets that encodeRoom writes; decodeRoom rejects a tag with any key missing or
     * extra.
     */
    private static final Set<String> ROOM_KEYS = Set.of("Schema", "Kind", "MinX", "MinY", "MinZ", "Width", "Height", "Depth", "Openings", "RoomSeed", "Supports");
    private static final Set<String> SUPPORT_KEYS = Set.of("X", "MinY", "Z", "MaxY");

    private final RuinsPlan17.Room room;

    /**
     * A null orientation makes StructurePiece's coordinate helpers pass positions through
     * unchanged and apply no rotation or mirror, so postProcess can give them world coordinates.
     */
    public RuinsPiece17(RuinsPlan17.Room room) {
        super(RuinsStructures17.PIECE, 0, bounds(room));
        this.room = room;
        setOrientation(null);
    }

    /**
     * The superclass restores the saved bounding box; a room whose recomputed bounds differ is
     * refused rather than loaded with a box that does not fit it.
     */
    public RuinsPiece17(StructurePieceSerializationContext context, CompoundTag tag) {
        super(RuinsStructures17.PIECE, tag);
        this.room = decodeRoom(tag.getCompound("SanctuaryRoom").orElseThrow(() -> new IllegalArgumentException("Missing saved forgotten room")));
        if (!getBoundingBox().equals(bounds(room))) {
            throw new IllegalArgumentException("Forgotten room disagrees with its saved native bounding box");
        }
        setOrientation(null);
    }

    public RuinsPlan17.Room room() { return room; }

    @Override public BlockPos getLocatorPosition() { return locator(room); }

    /**
     * X and Z are the centre by integer division; Y is two under the top for ACCESS rooms, else
     * one above the floor. minX 100 and width 9 give X 104; an ACCESS room at minY 40 with height
     * 6 gets Y 44.
     */
    public static BlockPos locator(RuinsPlan17.Room room) {
        return new BlockPos(room.minX() + room.width() / 2,
                room.kind() == RuinsPlan17.Kind.ACCESS ? room.minY() + room.height() - 2 : room.floorY() + 1,
                room.minZ() + room.depth() / 2);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.put("SanctuaryRoom", encodeRoom(room));
    }

    public static CompoundTag encodeRoom(RuinsPlan17.Room room) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putString("Kind", room.kind().name());
        tag.putInt("MinX", room.minX());
        tag.putInt("MinY", room.minY());
        tag.putInt("MinZ", room.minZ());
        tag.putInt("Width", room.width());
        tag.putInt("Height", room.height());
        tag.putInt("Depth", room.depth());
        tag.putInt("Openings", room.openings());
        tag.putLong("RoomSeed", room.seed());
        ListTag supports = new ListTag();
        for (RuinsPlan17.Support support : room.supports()) {
            CompoundTag value = new CompoundTag();
            value.putInt("X", support.x());
            value.putInt("MinY", support.minY());
            value.putInt("Z", support.z());
            value.putInt("MaxY", support.maxY());
            supports.add(value);
        }
        tag.put("Supports", supports);
        return tag;
    }

    /**
     * Checks run in order: key set, schema, kind, seed and list types, support count, then each
     * support. An unknown kind name makes Kind.valueOf throw IllegalArgumentException as well.
     */
    public static RuinsPlan17.Room decodeRoom(CompoundTag tag) {
        if (!tag.keySet().equals(ROOM_KEYS)) throw new IllegalArgumentException("Incomplete or unknown forgotten room fields");
        if (integer(tag, "Schema") != 1) throw new IllegalArgumentException("Unsupported forgotten room schema");
        RuinsPlan17.Kind kind = RuinsPlan17.Kind.valueOf(tag.getString("Kind").orElseThrow(() -> new IllegalArgumentException("Missing room kind")));
        type(tag, "RoomSeed", Tag.TAG_LONG);
        type(tag, "Supports", Tag.TAG_LIST);
        ListTag saved = tag.getList("Supports").orElseThrow();
        if (saved.size() > 64) throw new IllegalArgumentException("Too many saved forgotten room supports");
        ArrayList<RuinsPlan17.Support> supports = new ArrayList<>();
        for (Tag entry : saved) {
            if (!(entry instanceof CompoundTag value) || !value.keySet().equals(SUPPORT_KEYS)) {
                throw new IllegalArgumentException("Invalid forgotten room support fields");
            }
            supports.add(new RuinsPlan17.Support(integer(value, "X"), integer(value, "MinY"), integer(value, "Z"), integer(value, "MaxY")));
        }
        return new RuinsPlan17.Room(kind, integer(tag, "MinX"), integer(tag, "MinY"), integer(tag, "MinZ"), integer(tag, "Width"), integer(tag, "Height"), integer(tag, "Depth"), integer(tag, "Openings"), tag.getLong("RoomSeed").orElseThrow(), supports);
    }

    /**
     * The type check comes first, so a number saved as another numeric type, such as a long, is
     * rejected rather than converted.
     */
    private static int integer(CompoundTag tag, String key) {
        type(tag, key, Tag.TAG_INT);
        return tag.getInt(key).orElseThrow();
    }

    private static void type(CompoundTag tag, String key, byte id) {
        if (tag.get(key) == null || tag.get(key).getId() != id) {
            throw new IllegalArgumentException("Invalid saved forgotten room field: " + key);
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        RuinsStructures17.placing(() -> RuinsRenderer17.render(room, new LostCityRenderer.BlockWriter() {
            // Adds room-local offsets to the room's minimum corner: local (2, 0, 3) in a room at
            // (100, 40, 200) is world (102, 40, 203).
            private BlockPos world(int x, int y, int z) {
                return new BlockPos(room.minX() + x, room.minY() + y, room.minZ() + z);
            }

            @Override public void set(int x, int y, int z, BlockState block) {
                BlockPos pos = world(x, y, z);
                // Writes only inside both the piece box and the clip box, so each call fills only
                // the part of the room within the area it is given.
                if (getBoundingBox().isInside(pos) && clip.isInside(pos)) {
                    placeBlock(level, block, pos.getX(), pos.getY(), pos.getZ(), clip);
                }
            }

            @Override public void chest(int x, int y, int z, ResourceKey<LootTable> loot, long seed) {
                BlockPos pos = world(x, y, z);
                if (getBoundingBox().isInside(pos) && clip.isInside(pos)) {
                    // The chest's random is built from the renderer's seed, not from the
                    // postProcess random.
                    createChest(level, clip, RandomSource.create(seed), pos, loot, null);
                }
            }
        }));
    }

    /**
     * Y widens to cover every support: minY 40 with height 6 spans 40..45, and a support from 30
     * to 44 makes it 30..45. X and Z come from width and depth alone; addExact throws
     * ArithmeticException on int overflow.
     */
    public static BoundingBox bounds(RuinsPlan17.Room room) {
        int minY = room.minY(), maxY = Math.addExact(room.minY(), room.height() - 1);
        for (RuinsPlan17.Support support : room.supports()) {
            minY = Math.min(minY, support.minY());
            maxY = Math.max(maxY, support.maxY());
        }
        return new BoundingBox(room.minX(), minY, room.minZ(), Math.addExact(room.minX(), room.width() - 1), maxY, Math.addExact(room.minZ(), room.depth() - 1));
    }
}
