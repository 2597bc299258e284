// Stand-in for Minecraft's WorldGenLevel: only what Sanctuary calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends net.minecraft.world.level.ServerLevelAccessor {
}
