// Stand-in for Minecraft's FlatLevelSource: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource {
}
