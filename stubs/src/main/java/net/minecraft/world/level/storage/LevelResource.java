// Stand-in for Minecraft's LevelResource: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
