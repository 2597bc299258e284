// Stand-in for Minecraft's SimpleRegionStorage: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class SimpleRegionStorage {
}
