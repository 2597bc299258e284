// Stand-in for Minecraft's LevelData: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class LevelData {
}
