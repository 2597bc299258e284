// Stand-in for Minecraft's ClientboundSoundPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
