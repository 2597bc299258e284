// Stand-in for Minecraft's ProtoChunk: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ProtoChunk extends net.minecraft.world.level.chunk.ChunkAccess {

    /**
     * Only the position is kept; the other arguments are ignored.
     */
    public ProtoChunk(net.minecraft.world.level.ChunkPos pos, net.minecraft.world.level.chunk.UpgradeData upgrade, net.minecraft.world.level.LevelHeightAccessor height,
                      net.minecraft.world.level.chunk.PalettedContainerFactory containers, Object blending) {
        super(pos);
    }

    public static short packOffsetCoordinates(net.minecraft.core.BlockPos pos) {
        return (short) ((pos.getX() & 15) | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
    }

    protected ProtoChunk() {
        super();
    }
}
