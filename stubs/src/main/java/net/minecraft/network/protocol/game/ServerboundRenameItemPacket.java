// Stand-in for Minecraft's ServerboundRenameItemPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundRenameItemPacket {
}
