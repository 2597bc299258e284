// Stand-in for Minecraft's Difficulty: only what Sanctuary calls.
package net.minecraft.world;

public class Difficulty {
}
