// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: only what Sanctuary calls.
package net.minecraft.server.network;

public class ServerConfigurationPacketListenerImpl {
}
