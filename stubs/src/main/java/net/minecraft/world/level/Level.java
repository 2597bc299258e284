// Stand-in for Minecraft's Level: only what Sanctuary calls.
package net.minecraft.world.level;

public class Level {
}
