// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetCarriedItemPacket {
}
