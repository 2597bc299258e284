/*
 * Wraps one LostCityUnderground15.Module as a structure piece whose box is the module's bounds. It
 * saves the module to NBT and rebuilds it on load, so generation can resume after a restart.
 * postProcess passes the module to LostCityUnderground15.render with a writer. That writer shifts
 * local coordinates by the module's minimum corner and only places blocks and chests inside both
 * the piece box and the current clip.
 */
package fr.ixrerix.sanctuary.worldgen.city;

import java.util.ArrayList;
import java.util.List;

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

/** Restart-safe immutable underground module. */
public final class LostCityUndergroundPiece15 extends StructurePiece {
	private final LostCityUnderground15.Module module;

	public LostCityUndergroundPiece15(LostCityUnderground15.Module module) {
		// Generation depth is 0 and the box comes from the module bounds; a null orientation makes
		// placeBlock use positions as given.
		super(LostCityStructures.UNDERGROUND15, 0, bounds(module));
		this.module = module;
		setOrientation(null);
	}

	/**
	 * Only schema 1 loads, and every required key must be present, since each lookup's orElseThrow
	 * fails on a missing or mistyped entry.
	 */
	public LostCityUndergroundPiece15(StructurePieceSerializationContext context, CompoundTag tag) {
		super(LostCityStructures.UNDERGROUND15, tag);
		if (tag.getInt("SanctuarySchema").orElseThrow() != 1)
			throw new IllegalArgumentException("Unsupported underground piece schema");
		List<LostCityUnderground15.Support> supports = new ArrayList<>();
		ListTag nested = tag.getList("Supports").orElseThrow();
		// The support list is capped at 128 entries before any entry is parsed.
		if (nested.size() > 128)
			throw new IllegalArgumentException("Too many underground supports");
		for (Tag element : nested) {
			if (!(element instanceof CompoundTag value))
				throw new IllegalArgumentException("Invalid support");
			// An unknown type name fails in valueOf, just as a missing key does.
			supports.add(new LostCityUnderground15.Support(
					LostCityUnderground15.Type.valueOf(value.getString("Type").orElseThrow()),
					value.getInt("X").orElseThrow(),
					value.getInt("MinY").orElseThrow(),
					value.getInt("Z").orElseThrow(),
					value.getInt("MaxY").orElseThrow()));
		}
		module = new LostCityUnderground15.Module(
				LostCityUnderground15.Kind.valueOf(tag.getString("Kind").orElseThrow()),
				tag.getInt("MinX").orElseThrow(),
				tag.getInt("MinY").orElseThrow(),
				tag.getInt("MinZ").orElseThrow(),
				tag.getInt("Width").orElseThrow(),
				tag.getInt("Height").orElseThrow(),
				tag.getInt("Depth").orElseThrow(),
				tag.getInt("Openings").orElseThrow(),
				tag.getLong("ModuleSeed").orElseThrow(),
				supports);
		// The box the superclass restored must equal the one recomputed from the loaded fields, so
		// saved data whose box and geometry disagree is refused.
		if (!getBoundingBox().equals(bounds(module)))
			throw new IllegalArgumentException("Underground bounds disagree with saved geometry");
		setOrientation(null);
	}

	public LostCityUnderground15.Module module() {
		return module;
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		// Writes exactly the keys the loading constructor reads; a change on one side needs the
		// same change on the other, and a layout change needs a new schema number.
		tag.putInt("SanctuarySchema", 1);
		tag.putString("Kind", module.kind().name());
		tag.putInt("MinX", module.minX());
		tag.putInt("MinY", module.minY());
		tag.putInt("MinZ", module.minZ());
		tag.putInt("Width", module.width());
		tag.putInt("Height", module.height());
		tag.putInt("Depth", module.depth());
		tag.putInt("Openings", module.openings());
		tag.putLong("ModuleSeed", module.seed());
		ListTag supports = new ListTag();
		for (LostCityUnderground15.Support support : module.supports()) {
			CompoundTag value = new CompoundTag();
			value.putString("Type", support.type().name());
			value.putInt("X", support.x());
			value.putInt("MinY", support.minY());
			value.putInt("Z", support.z());
			value.putInt("MaxY", support.maxY());
			supports.add(value);
		}
		tag.put("Supports", supports);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
			RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
		LostCityStructures.placing(() -> LostCityUnderground15.render(module,
				new LostCityRenderer.BlockWriter() {
					// Render coordinates are relative to the module's minimum corner.
					private BlockPos world(int x, int y, int z) {
						return new BlockPos(module.minX() + x, module.minY() + y, module.minZ() + z);
					}

					@Override
					public void set(int x, int y, int z, BlockState state) {
						BlockPos position = world(x, y, z);
						// Writes outside the piece box or the clip are dropped, so each chunk's
						// pass places only its own share.
						if (!getBoundingBox().isInside(position) || !clip.isInside(position))
							return;
						placeBlock(level, state, position.getX(), position.getY(), position.getZ(), clip);
					}

					@Override
					public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
						BlockPos position = world(x, y, z);
						if (!getBoundingBox().isInside(position) || !clip.isInside(position))
							return;
						// The chest's own seed, not the passed random, drives the loot, so the
						// chest rolls the same contents whichever pass places it.
						createChest(level, clip, RandomSource.create(seed), position, table, null);
					}
				}));
	}

	/**
	 * Both construction and the load-time consistency check use this box built from the module's
	 * bounds fields.
	 */
	public static BoundingBox bounds(LostCityUnderground15.Module module) {
		return new BoundingBox(module.boundsMinX(), module.boundsMinY(), module.boundsMinZ(),
				module.boundsMaxX(), module.boundsMaxY(), module.boundsMaxZ());
	}
}
