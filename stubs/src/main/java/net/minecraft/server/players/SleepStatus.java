// Stand-in for Minecraft's SleepStatus: only what Sanctuary calls.
package net.minecraft.server.players;

public class SleepStatus {
    /**
     * Always false here; the game counts sleeping players.
     */
    public boolean areEnoughSleeping(int percentage) { return false; }
}
