// Stand-in for Minecraft's LevelLoadTracker: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
}
