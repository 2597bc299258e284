/*
 * Holds a placed statue's sculpture and converts it to and from tag data for saving, client sync
 * and item stacks. loadAdditional decodes the sculpture tag, or keeps the raw tag in opaque when
 * decoding fails, and saveAdditional writes whichever one is present back under the same key.
 * shape builds the collision box through SculptureGeometry and caches it per sculpture and block
 * state, while the static item and sculpture helpers carry the same encoding on stacks.
 */
package fr.ixrerix.sanctuary.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StatuaryEntity extends BlockEntity {
	private VoxelSculpture sculpture;
	private CompoundTag opaque;
	// Last computed shape, reused while the sculpture and block state stay the same.
	private volatile ShapeCache shapeCache;

	/**
	 * Checked by reference equality on both the sculpture and the state; loadAdditional clears it.
	 */
	private record ShapeCache(VoxelSculpture sculpture, BlockState state, VoxelShape shape) {
	}

	/**
	 * A 4-pixel cube centred on the block floor, used while no sculpture is decoded.
	 */
	private static final VoxelShape MISSING_SHAPE = Block.box(6.0D, 0.0D, 6.0D, 10.0D, 4.0D, 10.0D);

	public StatuaryEntity(BlockPos position, BlockState state) {
		super(Statuary.TYPE, position, state);
	}

	public VoxelSculpture sculpture() {
		return sculpture;
	}

	public VoxelShape shape(BlockState state) {
		// Fields are read once into locals, so the check, the computation and the cache entry all
		// see the same values.
		VoxelSculpture sculpture = this.sculpture;
		if (sculpture == null) {
			return MISSING_SHAPE;
		}
		ShapeCache cached = shapeCache;
		if (cached != null
			&& cached.sculpture() == sculpture
			&& cached.state() == state) {
			return cached.shape();
		}
		VoxelShape shape = SculptureGeometry.shape(
			sculpture,
			state.getValue(Statuary.FACING),
			state.getValue(Statuary.ANCHOR),
			state.getValue(Statuary.HEIGHT));
		shapeCache = new ShapeCache(sculpture, state, shape);
		return shape;
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// opaque takes precedence; loadAdditional sets at most one of the two.
		if (opaque != null) {
			// Write undecodable data back unchanged.
			output.store("sculpture", CompoundTag.CODEC, opaque);
		} else if (sculpture != null) {
			output.store("sculpture", CompoundTag.CODEC, encode(sculpture));
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// All three are reset first, so a tag without a sculpture clears an earlier one and a
		// stale shape is not reused.
		sculpture = null;
		opaque = null;
		shapeCache = null;
		CompoundTag data = input.read("sculpture", CompoundTag.CODEC).orElse(null);
		if (data == null) {
			return;
		}
		try {
			// A missing or different schema is kept as opaque like any other
			// IllegalArgumentException from decoding; other exception types are not caught.
			if (data.getIntOr("schema", -1) != 1) {
				throw new IllegalArgumentException("schema");
			}
			sculpture = decode(data);
		} catch (IllegalArgumentException invalid) {
			// Keep data that cannot be decoded as it is.
			opaque = data.copy();
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The client gets the full saved data, including the sculpture, so it can compute the same
		// shape.
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	public ItemStack item() {
		// A decoded sculpture is re-encoded; otherwise undecodable data is copied onto the stack
		// as the entity's whole saved data, which needs a level for registry access, and with
		// neither the item is plain.
		if (sculpture != null) {
			return item(sculpture);
		}
		ItemStack stack = new ItemStack(Statuary.ITEM);
		if (level != null && (sculpture != null || opaque != null)) {
			stack.set(
				DataComponents.BLOCK_ENTITY_DATA,
				TypedEntityData.of(Statuary.TYPE, saveWithoutMetadata(level.registryAccess())));
		}
		return stack;
	}

	public static CompoundTag encode(VoxelSculpture sculpture) {
		CompoundTag root = new CompoundTag();
		// Schema 1 is the only version that decode and loadAdditional accept.
		root.putInt("schema", 1);
		root.putString("model", sculpture.modelId());
		root.putString("name", sculpture.name());
		root.putInt("width", sculpture.width());
		root.putInt("height", sculpture.height());
		root.putInt("depth", sculpture.depth());
		root.putIntArray("voxels", sculpture.packed());
		return root;
	}

	public static VoxelSculpture decode(CompoundTag data) {
		if (data.getIntOr("schema", -1) != 1) {
			throw new IllegalArgumentException("schema");
		}
		// Missing fields default to empty strings, zeros and an empty array before unpack.
		return VoxelSculpture.unpack(
			data.getStringOr("model", ""),
			data.getStringOr("name", ""),
			data.getIntOr("width", 0),
			data.getIntOr("height", 0),
			data.getIntOr("depth", 0),
			data.getIntArray("voxels").orElse(new int[0]));
	}

	/** Creates a statuary item carrying the given sculpture as block-entity data. */
	public static ItemStack item(VoxelSculpture sculpture) {
		ItemStack stack = new ItemStack(Statuary.ITEM);
		CompoundTag data = new CompoundTag();
		// Nested under the same sculpture key that loadAdditional reads, so an entity placed from
		// this stack loads the sculpture.
		data.put("sculpture", encode(sculpture));
		stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(Statuary.TYPE, data));
		return stack;
	}

	public static VoxelSculpture sculpture(ItemStack stack) {
		TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		// Returns null for another item, no data, data of another entity type, a missing sculpture
		// tag (orElseThrow throws, caught below) or a failed decode.
		if (!stack.is(Statuary.ITEM) || data == null || data.type() != Statuary.TYPE) {
			return null;
		}
		try {
			return decode(data.getUnsafe().getCompound("sculpture").orElseThrow());
		} catch (RuntimeException invalid) {
			// Invalid data reads as no sculpture.
			return null;
		}
	}
}
