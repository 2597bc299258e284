/*
 * Keeps one statue's sculpture on a statuary block, saved under the "sculpture" key as a schema-1
 * tag that encode writes and decode reads. A tag that fails to load is kept as-is in opaque and
 * written back unchanged, so unreadable data survives saving. The item methods and
 * sculpture(ItemStack) carry the same tag layout onto and off item stacks.
 */
package fr.ixrerix.sanctuary.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class StatuaryEntity extends BlockEntity {
    /**
     * After a load, at most one of sculpture and opaque is non-null, and both are null when no tag
     * was stored.
     */
    private VoxelSculpture sculpture;
    private CompoundTag opaque;

    public StatuaryEntity(BlockPos pos, BlockState state) {
        super(Statuary.TYPE, pos, state);
    }

    public VoxelSculpture sculpture() {
        return sculpture;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Raw unreadable data takes precedence and is written back exactly as it was read.
        if (opaque != null) {
            out.store("sculpture", CompoundTag.CODEC, opaque);
            return;
        }
        if (sculpture == null) return;
        out.store("sculpture", CompoundTag.CODEC, encode(sculpture));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Both fields are cleared first, so a reload without a sculpture tag leaves no stale
        // state.
        sculpture = null;
        opaque = null;
        CompoundTag data = in.read("sculpture", CompoundTag.CODEC).orElse(null);
        if (data == null) return;
        try {
            // Only IllegalArgumentException falls back to opaque; any other exception from
            // decoding propagates.
            if (data.getIntOr("schema", -1) != 1) throw new IllegalArgumentException("schema");
            sculpture = decode(data);
        } catch (IllegalArgumentException ignored) {
            opaque = data.copy();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * A decoded sculpture gives a named stack through the static item. Otherwise, while the entity
     * is in a level, the raw data is copied onto the stack so it survives being broken and placed
     * again.
     */
    public ItemStack item() {
        if (sculpture != null) return item(sculpture);
        ItemStack item = new ItemStack(Statuary.ITEM);
        if (level != null && (sculpture != null || opaque != null)) {
            item.set(DataComponents.BLOCK_ENTITY_DATA,
                    TypedEntityData.of(Statuary.TYPE, saveWithoutMetadata(level.registryAccess())));
        }
        return item;
    }

    public static CompoundTag encode(VoxelSculpture sculpture) {
        CompoundTag data = new CompoundTag();
        data.putInt("schema", 1);
        data.putString("model", sculpture.modelId());
        data.putString("name", sculpture.name());
        data.putInt("width", sculpture.width());
        data.putInt("height", sculpture.height());
        data.putInt("depth", sculpture.depth());
        data.putIntArray("voxels", sculpture.packed());
        return data;
    }

    /**
     * Missing fields fall back to empty strings, zero sizes and an empty voxel array; whether
     * those are accepted is left to VoxelSculpture.unpack.
     */
    public static VoxelSculpture decode(CompoundTag data) {
        if (data.getIntOr("schema", -1) != 1) throw new IllegalArgumentException("schema");
        return VoxelSculpture.unpack(data.getStringOr("model", ""), data.getStringOr("name", ""),
                data.getIntOr("width", 0), data.getIntOr("height", 0), data.getIntOr("depth", 0),
                data.getIntArray("voxels").orElse(new int[0]));
    }

    /**
     * Nests the tag under "sculpture", the layout loadAdditional reads, so placing the stack
     * restores the sculpture; the stack is named after it.
     */
    public static ItemStack item(VoxelSculpture sculpture) {
        ItemStack item = new ItemStack(Statuary.ITEM);
        CompoundTag tag = new CompoundTag();
        tag.put("sculpture", encode(sculpture));
        item.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(Statuary.TYPE, tag));
        item.set(DataComponents.ITEM_NAME, Component.literal(sculpture.name()));
        return item;
    }

    public static VoxelSculpture sculpture(ItemStack item) {
        TypedEntityData<BlockEntityType<?>> data = item.get(DataComponents.BLOCK_ENTITY_DATA);
        // Returns null for other items, stacks without block entity data, data for another type, a
        // missing "sculpture" compound, or any decode failure.
        if (!item.is(Statuary.ITEM) || data == null || data.type() != Statuary.TYPE) return null;
        try {
            return decode(data.getUnsafe().getCompound("sculpture").orElseThrow());
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
