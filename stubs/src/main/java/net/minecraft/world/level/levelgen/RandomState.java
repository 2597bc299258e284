// Stand-in for Minecraft's RandomState: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
