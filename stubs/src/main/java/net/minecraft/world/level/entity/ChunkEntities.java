// Stand-in for Minecraft's ChunkEntities: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class ChunkEntities<T> {
}
