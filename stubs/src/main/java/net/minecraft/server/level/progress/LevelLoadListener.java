// Stand-in for Minecraft's LevelLoadListener: only what Sanctuary calls.
package net.minecraft.server.level.progress;

public class LevelLoadListener {
}
