// Stand-in for Minecraft's RegionStorageInfo: only what Sanctuary calls.
package net.minecraft.world.level.chunk.storage;

public class RegionStorageInfo {
}
