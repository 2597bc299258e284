// Stand-in for Minecraft's LevelReader: only what Sanctuary calls.
package net.minecraft.world.level;

public class LevelReader {
}
