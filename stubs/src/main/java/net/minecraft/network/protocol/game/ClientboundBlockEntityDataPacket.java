// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
