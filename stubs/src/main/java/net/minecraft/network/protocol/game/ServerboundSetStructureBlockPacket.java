// Stand-in for Minecraft's ServerboundSetStructureBlockPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetStructureBlockPacket {
}
