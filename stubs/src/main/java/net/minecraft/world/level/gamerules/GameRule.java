// Stand-in for Minecraft's GameRule: only what Sanctuary calls.
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
}
