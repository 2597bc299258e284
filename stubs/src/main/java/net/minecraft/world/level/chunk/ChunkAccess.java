// Stand-in for Minecraft's ChunkAccess: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess implements net.minecraft.world.level.BlockGetter {
    private final net.minecraft.world.level.ChunkPos chunkPos;

    public ChunkAccess() {
        this(net.minecraft.world.level.ChunkPos.ZERO);
    }

    protected ChunkAccess(net.minecraft.world.level.ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public net.minecraft.world.level.ChunkPos getPos() {
        return chunkPos;
    }

    /**
     * Height and minimum Y are fixed at zero here instead of following the level.
     */
    @Override public int getHeight() { return 0; }
    @Override public int getMinY() { return 0; }
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) { return null; }
    /**
     * This is always air; a real chunk returns the state placed at the position.
     */
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return getMinY();
    }

    public net.minecraft.world.level.chunk.LevelChunkSection[] getSections() {
        return new net.minecraft.world.level.chunk.LevelChunkSection[0];
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    /**
     * With no sections here, any index throws, while a real chunk holds a section for each slice
     * of its height.
     */
    public net.minecraft.world.level.chunk.LevelChunkSection getSection(int index) {
        return getSections()[index];
    }

    public void markPosForPostProcessing(net.minecraft.core.BlockPos pos) {
    }

    /**
     * This stores nothing and returns null, so later reads still give air.
     */
    public net.minecraft.world.level.block.state.BlockState setBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return null;
    }

    public it.unimi.dsi.fastutil.shorts.ShortList[] getPostProcessing() {
        return new it.unimi.dsi.fastutil.shorts.ShortList[0];
    }

    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() {
        return java.util.Map.of();
    }

    // Fabric's attachment API (injected into chunks by Fabric): values are kept per chunk.
    private final java.util.Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <A> A getAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @SuppressWarnings("unchecked")
    public <A> A setAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <A> A removeAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) {
        return (A) attachments.remove(type);
    }

    public void markUnsaved() {
    }
}
