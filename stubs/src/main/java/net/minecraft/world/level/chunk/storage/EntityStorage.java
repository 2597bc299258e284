// Stand-in for Minecraft's EntityStorage: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class EntityStorage {
    protected net.minecraft.world.level.chunk.storage.SimpleRegionStorage simpleRegionStorage;
}
