// Stand-in for Minecraft's SerializableChunkData: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class SerializableChunkData {

    public static SerializableChunkData copyOf(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return new SerializableChunkData();
    }

    /**
     * This is always null, where Minecraft parses the tag.
     */
    public static SerializableChunkData parse(net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.chunk.PalettedContainerFactory containers, net.minecraft.nbt.CompoundTag tag) {
        return null;
    }

    /**
     * This is always EMPTY, whatever the tag holds.
     */
    public static net.minecraft.world.level.chunk.status.ChunkStatus getChunkStatusFromTag(net.minecraft.nbt.CompoundTag tag) {
        return net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY;
    }

    public net.minecraft.nbt.CompoundTag write() {
        return new net.minecraft.nbt.CompoundTag();
    }
}
