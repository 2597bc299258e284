// Stand-in for Minecraft's BaseSpawner: only what Sanctuary calls.
package net.minecraft.world.level;

public class BaseSpawner {
}
