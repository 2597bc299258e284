// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl: the client's connection during configuration.
package net.minecraft.client.multiplayer;

public class ClientConfigurationPacketListenerImpl {
}
