// Stand-in for Minecraft's LevelHeightAccessor: only what Sanctuary calls.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
