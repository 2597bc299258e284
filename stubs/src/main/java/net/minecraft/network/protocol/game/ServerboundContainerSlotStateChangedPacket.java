// Stand-in for Minecraft's ServerboundContainerSlotStateChangedPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundContainerSlotStateChangedPacket {
}
