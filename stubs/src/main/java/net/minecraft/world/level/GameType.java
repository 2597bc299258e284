// Stand-in for Minecraft's GameType: only what Sanctuary calls.
package net.minecraft.world.level;

public class GameType {
}
