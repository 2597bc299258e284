// Stand-in for Minecraft's ClientPacketListener: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
