// Stand-in for Minecraft's ChunkGeneratorStructureState: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
