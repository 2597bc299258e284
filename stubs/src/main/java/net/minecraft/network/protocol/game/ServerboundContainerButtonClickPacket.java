// Stand-in for Minecraft's ServerboundContainerButtonClickPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundContainerButtonClickPacket {
}
