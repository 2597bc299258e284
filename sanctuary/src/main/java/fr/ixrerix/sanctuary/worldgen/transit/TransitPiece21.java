/*
 * A structure piece holding one transit module: its bounding box spans the module and all its
 * supports, it saves the module as a strict NBT compound under SanctuaryModule, and
 * post-processing draws it through TransitRenderer21 inside TransitStructures21.placing. Loading
 * throws IllegalArgumentException when the key set, tag types, schema or support count differ from
 * what encodeModule writes, or when the recomputed bounds differ from the saved box. The static
 * encode, decode, bounds and locator helpers are also used by TransitPiece22.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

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

public final class TransitPiece21 extends StructurePiece {
  /**
   * Must equal the keys encodeModule writes; a field added on one side without the other makes
   * every load fail.
   */
  private static final Set<String> MODULE_KEYS = Set.of("Schema", "Kind", "MinX", "MinY",
    "MinZ", "Width", "Height", "Depth", "Facing", "Openings", "ModuleSeed", "Supports");
  private static final Set<String> SUPPORT_KEYS = Set.of("X", "MinY", "Z", "MaxY");

  private final TransitPlan21.Module room;

  /**
   * A null orientation leaves StructurePiece coordinates unrotated and unmirrored, so module
   * coordinates are used as world coordinates.
   */
  public TransitPiece21(TransitPlan21.Module room) {
    super(TransitStructures21.PIECE, 0, bounds(room));
    this.room = room; setOrientation(null);
  }

  public TransitPiece21(StructurePieceSerializationContext context, CompoundTag tag) {
    super(TransitStructures21.PIECE, tag);
    this.room = decodeModule(tag.getCompound("SanctuaryModule").orElseThrow(() ->
      new IllegalArgumentException("Missing saved transit room")));
    // The box read from the base tag must match the box recomputed from the decoded module.
    if (!getBoundingBox().equals(bounds(room))) throw new IllegalArgumentException(
      "Transit room disagrees with its saved native bounding box");
    setOrientation(null);
  }

  public TransitPlan21.Module module() { return room; }
  @Override public BlockPos getLocatorPosition() { return locator(room); }

  public static BlockPos locator(TransitPlan21.Module room) {
    // X is the module's centre column: minX 100 and width 9 give 104.
    return new BlockPos(room.minX() + room.width() / 2,
      // Access rooms point just above the surface at their edge; other rooms at their floor centre.
      room.kind() == TransitPlan21.Kind.ACCESS ? room.surfaceY() + 1 : room.floorY() + 1,
      room.kind() == TransitPlan21.Kind.ACCESS ? room.minZ()
        : room.minZ() + room.depth() / 2);
  }

  @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context,
      CompoundTag tag) { tag.put("SanctuaryModule", encodeModule(room)); }

  public static CompoundTag encodeModule(TransitPlan21.Module room) {
    CompoundTag tag = new CompoundTag();
    // Schema 1 is the only version decodeModule accepts.
    tag.putInt("Schema", 1); tag.putString("Kind", room.kind().name());
    tag.putInt("MinX", room.minX()); tag.putInt("MinY", room.minY());
    tag.putInt("MinZ", room.minZ()); tag.putInt("Width", room.width());
    tag.putInt("Height", room.height()); tag.putInt("Depth", room.depth());
    tag.putInt("Facing", room.facing()); tag.putInt("Openings", room.openings());
    tag.putLong("ModuleSeed", room.seed());
    ListTag supports = new ListTag();
    for (TransitPlan21.Support support : room.supports()) {
      CompoundTag value = new CompoundTag();
      value.putInt("X", support.x()); value.putInt("MinY", support.minY());
      value.putInt("Z", support.z()); value.putInt("MaxY", support.maxY());
      supports.add(value);
    }
    tag.put("Supports", supports);
    return tag;
  }

  public static TransitPlan21.Module decodeModule(CompoundTag tag) {
    // Exact key-set equality rejects missing and extra keys alike.
    if (!tag.keySet().equals(MODULE_KEYS)) throw new IllegalArgumentException(
      "Incomplete or unknown transit room fields");
    if (integer(tag, "Schema") != 1) throw new IllegalArgumentException(
      "Unsupported transit room schema");
    TransitPlan21.Kind kind = TransitPlan21.Kind.valueOf(tag.getString("Kind")
      .orElseThrow(() -> new IllegalArgumentException("Missing room kind")));
    // Tag ids 4 and 9 are the NBT long and list types; ints are checked against id 3 in integer.
    type(tag, "ModuleSeed", (byte) 4); type(tag, "Supports", (byte) 9);
    ListTag saved = tag.getList("Supports").orElseThrow();
    if (saved.size() > 64) throw new IllegalArgumentException(
      "Too many saved transit room supports");
    ArrayList<TransitPlan21.Support> supports = new ArrayList<>();
    for (Tag entry : saved) {
      // Every support entry must be a compound with exactly the four int keys.
      if (!(entry instanceof CompoundTag value) || !value.keySet().equals(SUPPORT_KEYS))
        throw new IllegalArgumentException("Invalid transit room support fields");
      supports.add(new TransitPlan21.Support(integer(value, "X"), integer(value, "MinY"),
        integer(value, "Z"), integer(value, "MaxY")));
    }
    return new TransitPlan21.Module(kind, integer(tag, "MinX"), integer(tag, "MinY"),
      integer(tag, "MinZ"), integer(tag, "Width"), integer(tag, "Height"),
      integer(tag, "Depth"), integer(tag, "Facing"), integer(tag, "Openings"),
      tag.getLong("ModuleSeed").orElseThrow(), supports);
  }

  private static int integer(CompoundTag tag, String key) {
    // Checking the id first rejects a value stored as another numeric tag type instead of
    // converting it.
    type(tag, key, (byte) 3); return tag.getInt(key).orElseThrow();
  }
  private static void type(CompoundTag tag, String key, byte id) {
    if (tag.get(key) == null || tag.get(key).getId() != id)
      throw new IllegalArgumentException("Invalid saved transit room field: " + key);
  }

  @Override public void postProcess(WorldGenLevel level, StructureManager manager,
      ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk,
      BlockPos pivot) {
    // The renderer writes in module-local coordinates offset by the min corner. A block or chest
    // is kept only inside both the piece box and clip, the part being generated in this pass, so a
    // module crossing chunks is completed chunk by chunk.
    TransitStructures21.placing(() -> TransitRenderer21.render(room,
      new LostCityRenderer.BlockWriter() {
        private BlockPos world(int x, int y, int z) {
          return new BlockPos(room.minX() + x, room.minY() + y, room.minZ() + z);
        }
        @Override public void set(int x, int y, int z, BlockState block) {
          BlockPos position = world(x, y, z);
          if (TransitPiece21.this.getBoundingBox().isInside(position) && clip.isInside(position))
            TransitPiece21.this.placeBlock(level, block, position.getX(), position.getY(),
              position.getZ(), clip);
        }
        // Chest contents use a random built from the renderer's seed rather than the pass's
        // random, so they do not depend on which chunk places the chest.
        @Override public void chest(int x, int y, int z,
            ResourceKey<LootTable> loot, long seed) {
          BlockPos position = world(x, y, z);
          if (TransitPiece21.this.getBoundingBox().isInside(position) && clip.isInside(position))
            TransitPiece21.this.createChest(level, clip, RandomSource.create(seed),
              position, loot, null);
        }
      }));
  }

  /**
   * The vertical span covers the room and every support range. For example, minY 40 and height 6
   * with a support from 30 to 41 give y 30 to 45, while minX 100 and width 9 give x 100 to 108.
   * addExact throws ArithmeticException on int overflow.
   */
  public static BoundingBox bounds(TransitPlan21.Module room) {
    int minY = room.minY();
    int maxY = Math.addExact(room.minY(), room.height() - 1);
    for (TransitPlan21.Support support : room.supports()) {
      minY = Math.min(minY, support.minY());
      maxY = Math.max(maxY, support.maxY());
    }
    return new BoundingBox(room.minX(), minY, room.minZ(),
      Math.addExact(room.minX(), room.width() - 1), maxY,
      Math.addExact(room.minZ(), room.depth() - 1));
  }
}
