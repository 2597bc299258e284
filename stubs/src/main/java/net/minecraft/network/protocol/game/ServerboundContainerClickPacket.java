// Stand-in for Minecraft's ServerboundContainerClickPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClickPacket {
}
