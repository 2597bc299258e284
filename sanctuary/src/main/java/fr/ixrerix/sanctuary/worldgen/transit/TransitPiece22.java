/*
 * Holds one transit module and leaves box, locator and save format to TransitPiece21's static
 * helpers, so its SanctuaryModule compound passes the same strict key, type and schema checks.
 * postProcess writes each block or chest only where both the piece box and the current clip box
 * contain it.
 */
package fr.ixrerix.sanctuary.worldgen.transit;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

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

/** A saved transit room piece drawn by TransitRenderer21. */
public final class TransitPiece22 extends StructurePiece {
  /**
   * Planned or decoded module; the box, the locator and every render read from it.
   */
  private final TransitPlan21.Module room;

  public TransitPiece22(TransitPlan21.Module room) {
    // Shares the module data, box and save format of TransitPiece21 but is registered as PIECE22
    // and drawn by TransitRenderer21.
    super(TransitStructures21.PIECE22, 0, TransitPiece21.bounds(room));
    this.room = room;
    setOrientation(null);
  }

  /**
   * StructurePiece restores the box from the base tag; the module comes from SanctuaryModule.
   */
  public TransitPiece22(StructurePieceSerializationContext context, CompoundTag tag) {
    super(TransitStructures21.PIECE22, tag);
    this.room = TransitPiece21.decodeModule(tag.getCompound("SanctuaryModule")
      .orElseThrow(() -> new IllegalArgumentException("Missing saved transit22 room")));
    // A saved box that differs from the recomputed one means the tag and the module disagree, so
    // loading fails.
    if (!getBoundingBox().equals(TransitPiece21.bounds(room))) {
      throw new IllegalArgumentException("Transit22 room disagrees with its saved native bounding box");
    }
    setOrientation(null);
  }

  public TransitPlan21.Module module() { return room; }

  @Override public BlockPos getLocatorPosition() { return TransitPiece21.locator(room); }

  @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context,
      CompoundTag tag) {
    // Same key and encoding as TransitPiece21, so both piece types store identical module data.
    tag.put("SanctuaryModule", TransitPiece21.encodeModule(room));
  }

  @Override public void postProcess(WorldGenLevel level, StructureManager manager,
      ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk,
      BlockPos pivot) {
    // Renderer coordinates are module-local and are shifted by the min corner into world
    // coordinates.
    TransitStructures21.placing(() -> TransitRenderer21.render(room,
      new LostCityRenderer.BlockWriter() {
        private BlockPos world(int x, int y, int z) {
          return new BlockPos(room.minX() + x, room.minY() + y, room.minZ() + z);
        }
        @Override public void set(int x, int y, int z, BlockState block) {
          BlockPos pos = world(x, y, z);
          if (TransitPiece22.this.getBoundingBox().isInside(pos) && clip.isInside(pos))
            TransitPiece22.this.placeBlock(level, block, pos.getX(), pos.getY(),
              pos.getZ(), clip);
        }
        // Each chest draws from a random created from its own seed, independent of the pass
        // random.
        @Override public void chest(int x, int y, int z,
            ResourceKey<LootTable> loot, long seed) {
          BlockPos pos = world(x, y, z);
          if (TransitPiece22.this.getBoundingBox().isInside(pos) && clip.isInside(pos))
            TransitPiece22.this.createChest(level, clip,
              RandomSource.create(seed), pos, loot, null);
        }
      }));
  }
}
