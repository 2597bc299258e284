// Stand-in for Minecraft's LevelChunk: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {

    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() {
        return java.util.Map.of();
    }

    public java.util.Set<net.minecraft.core.BlockPos> getBlockEntitiesPos() {
        return java.util.Set.of();
    }

    /**
     * There is no owning level here: this is always null, unlike a loaded chunk.
     */
    public net.minecraft.world.level.Level getLevel() {
        return null;
    }
    public net.minecraft.world.level.gameevent.GameEventListenerRegistry getListenerRegistry(int sectionY) { return net.minecraft.world.level.gameevent.GameEventListenerRegistry.NOOP; }
}
