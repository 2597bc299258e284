// Stand-in for Minecraft's ServerLevel: only what Sanctuary calls.
package net.minecraft.server.level;

public class ServerLevel {
}
