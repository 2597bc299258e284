// Stand-in for Minecraft's ChunkLoadStatusView: only what Sanctuary calls.
package net.minecraft.server.level.progress;

public class ChunkLoadStatusView {
}
