/*
 * Wraps one mineral chamber as a saved structure piece. The constructor that takes a chamber sets
 * the piece box from the chamber's bounds. The tag constructor rebuilds the chamber from a nested
 * compound and refuses it when its bounds differ from the saved box. encode and decode map a
 * chamber to a strict compound and back. During generation, postProcess hands the renderer a
 * writer that turns chamber-local offsets into world positions, together with the clip box
 * converted to local x/z limits.
 */
package fr.ixrerix.sanctuary.worldgen.mineral;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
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

public final class MineralSanctuaryPiece23 extends StructurePiece {
  private final MineralSanctuaryPlan23.Chamber chamber;

  public MineralSanctuaryPiece23(MineralSanctuaryPlan23.Chamber chamber) {
    super(MineralSanctuaryStructures23.PIECE, 0, chamber.bounds());
    this.chamber = chamber;
    // With a null orientation, placeBlock uses its x, y and z unchanged as world coordinates,
    // which the writer in postProcess relies on.
    this.setOrientation(null);
  }

  public MineralSanctuaryPiece23(StructurePieceSerializationContext ignored, CompoundTag tag) {
    super(MineralSanctuaryStructures23.PIECE, tag);
    // orElseThrow makes loading fail when the nested "SanctuaryMineral" compound is absent.
    this.chamber = decode(tag.getCompound("SanctuaryMineral").orElseThrow());
    // A saved box that disagrees with the chamber's own bounds aborts loading, so blocks are never
    // placed against a box other than the one the chamber describes.
    if (!this.getBoundingBox().equals(this.chamber.bounds())) {
      throw new IllegalArgumentException("Mineral piece bounding box mismatch");
    }
    // Reset after the parent constructor, so a loaded piece also places blocks at unrotated world
    // coordinates.
    this.setOrientation(null);
  }

  public MineralSanctuaryPlan23.Chamber chamber() {
    return this.chamber;
  }

  public static CompoundTag encode(MineralSanctuaryPlan23.Chamber c) {
    CompoundTag tag = new CompoundTag();
    tag.putInt("Schema", 1);
    tag.putInt("X", c.minX());
    tag.putInt("Y", c.minY());
    tag.putInt("Z", c.minZ());
    tag.putInt("Width", c.width());
    tag.putInt("Height", c.height());
    tag.putInt("Depth", c.depth());
    tag.putInt("Facing", c.facing());
    tag.putLong("Seed", c.seed());
    return tag;
  }

  public static MineralSanctuaryPlan23.Chamber decode(CompoundTag tag) {
    // Set equality requires exactly these nine keys, so one missing or extra key fails before any
    // value is read.
    if (!tag.keySet().equals(Set.of("Schema", "X", "Y", "Z", "Width", "Height", "Depth", "Facing", "Seed"))) {
      throw new IllegalArgumentException("Unexpected mineral piece fields");
    }
    // Each field must be stored as an int tag; a number saved as another tag type is rejected
    // rather than converted.
    for (String key : new String[]{"Schema", "X", "Y", "Z", "Width", "Height", "Depth", "Facing"}) {
      if (!(tag.get(key) instanceof IntTag)) {
        throw new IllegalArgumentException("Expected integer mineral field: " + key);
      }
    }
    if (!(tag.get("Seed") instanceof LongTag)) {
      throw new IllegalArgumentException("Expected long mineral seed");
    }
    // Only schema 1 is accepted.
    if (tag.getInt("Schema").orElse(-1) != 1) {
      throw new IllegalArgumentException("Unsupported mineral piece schema");
    }
    // The Chamber constructor reruns its geometry checks, so a well-formed tag with impossible
    // sizes still throws.
    return new MineralSanctuaryPlan23.Chamber(
        tag.getInt("X").orElseThrow(),
        tag.getInt("Y").orElseThrow(),
        tag.getInt("Z").orElseThrow(),
        tag.getInt("Width").orElseThrow(),
        tag.getInt("Height").orElseThrow(),
        tag.getInt("Depth").orElseThrow(),
        tag.getInt("Facing").orElseThrow(),
        tag.getLong("Seed").orElseThrow());
  }

  @Override
  public BlockPos getLocatorPosition() {
    return this.chamber.locator();
  }

  @Override
  protected void addAdditionalSaveData(StructurePieceSerializationContext ignored, CompoundTag tag) {
    // Stored under the same key that the tag constructor reads back.
    tag.put("SanctuaryMineral", encode(this.chamber));
  }

  @Override
  public void postProcess(
      WorldGenLevel level,
      StructureManager ignoredStructures,
      ChunkGenerator ignoredChunk,
      RandomSource ignoredRandom,
      BoundingBox clip,
      ChunkPos ignoredChunkPos,
      BlockPos ignoredPos) {
    MineralSanctuaryStructures23.placing(() -> MineralSanctuaryRenderer23.render(
        this.chamber,
        new LostCityRenderer.BlockWriter() {
          @Override
          public void set(int x, int y, int z, BlockState state) {
            // Renderer coordinates are offsets from the chamber's min corner, so local (0,0,0)
            // becomes (minX, minY, minZ).
            BlockPos pos = new BlockPos(
                MineralSanctuaryPiece23.this.chamber.minX() + x,
                MineralSanctuaryPiece23.this.chamber.minY() + y,
                MineralSanctuaryPiece23.this.chamber.minZ() + z);
            // Blocks outside the piece box or the clip box of the current call are dropped.
            if (MineralSanctuaryPiece23.this.boundingBox.isInside(pos) && clip.isInside(pos)) {
              MineralSanctuaryPiece23.this.placeBlock(level, state, pos.getX(), pos.getY(), pos.getZ(), clip);
            }
          }

          @Override
          public void chest(int x, int y, int z, ResourceKey<LootTable> ignoredTable, long ignoredSeed) {
            // A chest request from the renderer aborts generation with this exception.
            throw new IllegalStateException("Mineral sanctuary contains natural veins, not loot containers");
          }
        },
        clip.minX() - this.chamber.minX(),
        clip.minZ() - this.chamber.minZ(),
        clip.maxX() - this.chamber.minX(),
        clip.maxZ() - this.chamber.minZ()));
  }
}
