// Stand-in for Minecraft's ClientboundSetExperiencePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetExperiencePacket {
}
