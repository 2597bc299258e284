// Stand-in for Minecraft's ServerLevelAccessor: only what Sanctuary calls.
package net.minecraft.world.level;

public class ServerLevelAccessor {
}
