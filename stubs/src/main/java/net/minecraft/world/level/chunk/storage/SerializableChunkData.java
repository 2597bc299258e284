// Stand-in for Minecraft's SerializableChunkData: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class SerializableChunkData {
}
