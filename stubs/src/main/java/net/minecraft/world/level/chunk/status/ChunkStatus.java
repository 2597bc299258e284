// Stand-in for Minecraft's ChunkStatus: only what Sanctuary calls.
package net.minecraft.world.level.chunk.status;

import com.mojang.serialization.Codec;

/**
 * Only three statuses exist here, while Minecraft also defines the steps between them.
 */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus FULL = new ChunkStatus("full", 11);
    public static final Codec<ChunkStatus> CODEC = Codec.of("chunk_status");

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public String toString() {
        return name;
    }
}
