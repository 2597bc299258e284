// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
}
