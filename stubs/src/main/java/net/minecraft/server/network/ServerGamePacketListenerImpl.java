// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what Sanctuary calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
