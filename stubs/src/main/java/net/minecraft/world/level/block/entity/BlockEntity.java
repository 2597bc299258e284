// Stand-in for Minecraft's BlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    protected net.minecraft.core.BlockPos worldPosition;

    private net.minecraft.world.level.block.entity.BlockEntityType<?> type;

    private net.minecraft.world.level.block.state.BlockState blockState;

    protected net.minecraft.world.level.Level level;

    protected boolean remove;

    protected BlockEntity() {
    }

    public BlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public net.minecraft.world.level.block.entity.BlockEntityType<?> getType() {
        return type;
    }

    public net.minecraft.core.BlockPos getBlockPos() {
        return worldPosition;
    }

    public net.minecraft.world.level.block.state.BlockState getBlockState() {
        return blockState;
    }

    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    public boolean isRemoved() {
        return remove;
    }

    /**
     * Does nothing here; Minecraft marks the chunk as needing a save and updates comparators.
     */
    public void setChanged() {
    }

    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
    }

    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
    }

    /**
     * Always an empty tag here; Minecraft fills it from saveAdditional.
     */
    public net.minecraft.nbt.CompoundTag saveWithoutMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        return new net.minecraft.nbt.CompoundTag();
    }

    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return new net.minecraft.nbt.CompoundTag();
    }

    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return null;
    }
    /**
     * Always null here; Minecraft builds the entity from the tag.
     */
    public static BlockEntity loadStatic(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { return null; }
    /**
     * Adds no id or position, unlike Minecraft.
     */
    public net.minecraft.nbt.CompoundTag saveWithFullMetadata(net.minecraft.core.HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    public void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {}
    public net.minecraft.core.component.DataComponentMap collectComponents() { return net.minecraft.core.component.DataComponentMap.EMPTY; }
    public net.minecraft.core.component.DataComponentMap components() { return storedComponents; }
    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {}
    // Fabric's attachment API (injected by Fabric): values are kept per target.
    private final java.util.Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <A> A getAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return (A) attachments.get(type); }
    @SuppressWarnings("unchecked")
    public <A> A setAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, A value) { return (A) (value == null ? attachments.remove(type) : attachments.put(type, value)); }
    @SuppressWarnings("unchecked")
    public <A> A removeAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return (A) attachments.remove(type); }
    public void loadWithComponents(net.minecraft.world.level.storage.ValueInput input) { }
    /**
     * Ignores the state here, so getBlockState keeps the old one; Minecraft replaces it.
     */
    public void setBlockState(net.minecraft.world.level.block.state.BlockState state) { }
    public boolean triggerEvent(int id, int data) { return false; }
    private net.minecraft.core.component.DataComponentMap storedComponents = net.minecraft.core.component.DataComponentMap.EMPTY;
    public void setComponents(net.minecraft.core.component.DataComponentMap components) { storedComponents = components; }
}
