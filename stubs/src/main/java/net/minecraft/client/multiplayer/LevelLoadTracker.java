// Stand-in for Minecraft's LevelLoadTracker: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
    public net.minecraft.server.level.progress.ChunkLoadStatusView statusView() {
        return null;
    }
}
