// Stand-in for Minecraft's IntegratedServer: only what Sanctuary calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
