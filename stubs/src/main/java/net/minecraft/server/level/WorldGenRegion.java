// Stand-in for Minecraft's WorldGenRegion: only what Sanctuary calls.
package net.minecraft.server.level;

public class WorldGenRegion {
}
