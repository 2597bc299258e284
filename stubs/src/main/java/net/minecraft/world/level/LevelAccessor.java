// Stand-in for Minecraft's LevelAccessor: only what Sanctuary calls.
package net.minecraft.world.level;

public class LevelAccessor {
}
