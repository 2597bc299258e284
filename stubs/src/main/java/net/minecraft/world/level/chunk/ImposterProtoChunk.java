// Stand-in for Minecraft's ImposterProtoChunk: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ImposterProtoChunk {
}
