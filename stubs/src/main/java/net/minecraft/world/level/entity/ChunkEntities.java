// Stand-in for Minecraft's ChunkEntities: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class ChunkEntities<T> {

    public net.minecraft.world.level.ChunkPos getPos() {
        // Always chunk zero, where Minecraft returns the stored position.
        return net.minecraft.world.level.ChunkPos.ZERO;
    }

    public boolean isEmpty() {
        return true;
    }
}
