// Stand-in for Minecraft's MinecraftServer: only what Sanctuary calls.
package net.minecraft.server;

public class MinecraftServer {
}
