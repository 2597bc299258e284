// Stand-in for Minecraft's ProtoChunk: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ProtoChunk {
}
