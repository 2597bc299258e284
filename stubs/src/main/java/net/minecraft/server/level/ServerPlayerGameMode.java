// Stand-in for Minecraft's ServerPlayerGameMode: only what Sanctuary calls.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
}
