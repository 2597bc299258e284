/*
 * Builds a structure piece for one city parcel and writes its blocks and loot chests into the
 * world chunk by chunk, drawing them from LostCitySurface16. The piece is created from a new
 * parcel or restored from NBT, and its box comes from bounds() either way. On load, the restored
 * box must match the one bounds() recomputes. In postProcess, parcel-relative positions pass
 * through world() into world coordinates, and only those inside both the piece box and the chunk
 * clip are placed.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.Arrays;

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

public final class LostCityPiece16 extends StructurePiece {
	private static final int SCHEMA = 1;

	private final LostCityPlan.Parcel parcel;

	public LostCityPiece16(LostCityPlan.Parcel parcel) {
		super(LostCityStructures.PIECE16, 0, bounds(parcel));
		this.parcel = parcel;
		// With the orientation cleared, placeBlock does not offset or rotate the coordinates it
		// receives, and those are already world positions.
		this.setOrientation(null);
	}

	public LostCityPiece16(StructurePieceSerializationContext context, CompoundTag tag) {
		super(LostCityStructures.PIECE16, tag);
		// A tag missing any key throws through orElseThrow, and an unknown Kind name throws in
		// valueOf.
		int schema = tag.getInt("SanctuarySchema").orElseThrow();
		if (schema != SCHEMA) throw new IllegalArgumentException("Unsupported Lost City piece schema");
		this.parcel = new LostCityPlan.Parcel(
			LostCityPlan.Kind.valueOf(tag.getString("Kind").orElseThrow()),
			tag.getInt("MinX").orElseThrow(),
			tag.getInt("MinZ").orElseThrow(),
			tag.getInt("Width").orElseThrow(),
			tag.getInt("Depth").orElseThrow(),
			tag.getInt("FloorY").orElseThrow(),
			tag.getInt("Floors").orElseThrow(),
			tag.getInt("Facing").orElseThrow(),
			tag.getLong("ParcelSeed").orElseThrow(),
			tag.getInt("FoundationDepth").orElseThrow(),
			tag.getIntArray("SurfaceHeights").orElseThrow()
		);
		// The box read by super(...) is compared with the one rebuilt from the parcel; a mismatch
		// means the saved fields disagree, so the load fails.
		if (!this.getBoundingBox().equals(bounds(this.parcel))) {
			throw new IllegalArgumentException("Lost City parcel disagrees with its saved native bounding box");
		}
		this.setOrientation(null);
	}

	public LostCityPlan.Parcel parcel() {
		return this.parcel;
	}

	@Override
	public BlockPos getLocatorPosition() {
		// Integer division selects the middle column, e.g. width 12 gives x 6.
		int x = this.parcel.width() / 2;
		int z = this.parcel.depth() / 2;
		return new BlockPos(this.parcel.minX() + x, this.parcel.surfaceY(x, z) + 1, this.parcel.minZ() + z);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		// Keys and types written here must stay in step with those the load constructor reads.
		tag.putInt("SanctuarySchema", SCHEMA);
		tag.putString("Kind", this.parcel.kind().name());
		tag.putInt("MinX", this.parcel.minX());
		tag.putInt("MinZ", this.parcel.minZ());
		tag.putInt("Width", this.parcel.width());
		tag.putInt("Depth", this.parcel.depth());
		tag.putInt("FloorY", this.parcel.floorY());
		tag.putInt("Floors", this.parcel.floors());
		tag.putInt("Facing", this.parcel.facing());
		tag.putLong("ParcelSeed", this.parcel.seed());
		tag.putInt("FoundationDepth", this.parcel.foundationDepth());
		tag.putIntArray("SurfaceHeights", this.parcel.surfaceHeights());
	}

	@Override
	public void postProcess(
		WorldGenLevel level,
		StructureManager structures,
		ChunkGenerator generator,
		RandomSource random,
		BoundingBox chunkClip,
		ChunkPos chunkPos,
		BlockPos pivot
	) {
		// Each call places only the part of the parcel within this chunk's clip, so a parcel
		// spanning chunks is finished over several calls.
		LostCityStructures.placing(() -> render(this.parcel, new LostCityRenderer.BlockWriter() {
			@Override
			public void set(int x, int y, int z, BlockState block) {
				BlockPos pos = world(x, y, z);
				// Blocks the renderer emits outside the piece box or the chunk clip are ignored.
				if (getBoundingBox().isInside(pos) && chunkClip.isInside(pos)) {
					placeBlock(level, block, pos.getX(), pos.getY(), pos.getZ(), chunkClip);
				}
			}

			@Override
			public void chest(int x, int y, int z, ResourceKey<LootTable> loot, long seed) {
				BlockPos pos = world(x, y, z);
				if (getBoundingBox().isInside(pos) && chunkClip.isInside(pos)) {
					// The chest's random is seeded from the renderer's value, not from the
					// postProcess random, so its loot seed depends on that value only.
					createChest(level, chunkClip, RandomSource.create(seed), pos, loot, null);
				}
			}
		}));
	}

	/**
	 * Hands the parcel and writer unchanged to LostCitySurface16.render.
	 */
	private static void render(LostCityPlan.Parcel parcel, LostCityRenderer.BlockWriter writer) {
		LostCitySurface16.render(parcel, writer);
	}

	private BlockPos world(int x, int y, int z) {
		return new BlockPos(this.parcel.minX() + x, this.parcel.floorY() + y, this.parcel.minZ() + z);
	}

	// Reaches the foundation below the lowest ground and at least five blocks above the highest ground.
	private static BoundingBox bounds(LostCityPlan.Parcel parcel) {
		// Example: floorY 60, heights 58 to 61, foundationDepth 5 and maxY 62 give low 53 and high
		// max(62, 66) = 66.
		int low = Math.min(parcel.floorY(), Arrays.stream(parcel.surfaceHeights()).min().orElse(parcel.floorY()))
			- parcel.foundationDepth();
		int high = Math.max(
			parcel.maxY(),
			Arrays.stream(parcel.surfaceHeights()).max().orElse(parcel.floorY()) + 5
		);
		return new BoundingBox(parcel.minX(), low, parcel.minZ(), parcel.maxX(), high, parcel.maxZ());
	}
}
