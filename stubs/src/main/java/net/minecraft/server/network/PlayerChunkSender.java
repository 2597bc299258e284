// Stand-in for Minecraft's PlayerChunkSender: only what Sanctuary calls.
package net.minecraft.server.network;

public class PlayerChunkSender {
}
