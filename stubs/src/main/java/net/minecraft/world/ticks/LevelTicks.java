// Stand-in for Minecraft's LevelTicks: only what Sanctuary calls.
package net.minecraft.world.ticks;

public class LevelTicks<T> {
}
