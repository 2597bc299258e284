// Stand-in for Minecraft's ServerboundJigsawGeneratePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundJigsawGeneratePacket {
}
