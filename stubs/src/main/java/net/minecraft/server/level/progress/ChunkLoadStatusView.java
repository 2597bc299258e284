// Stand-in for Minecraft's ChunkLoadStatusView: only what Sanctuary calls.
package net.minecraft.server.level.progress;

public class ChunkLoadStatusView {
    public int radius() {
        return 0;
    }
}
