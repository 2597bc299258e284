// Stand-in for Minecraft's ServerPlayer: only what Sanctuary calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
