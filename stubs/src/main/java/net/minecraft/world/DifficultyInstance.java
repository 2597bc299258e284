// Stand-in for Minecraft's DifficultyInstance: only what Sanctuary calls.
package net.minecraft.world;

public class DifficultyInstance {
}
