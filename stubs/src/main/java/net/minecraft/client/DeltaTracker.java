// Stand-in for Minecraft's DeltaTracker: only what Sanctuary calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() { };
    default float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 1.0F; }
    default float getGameTimeDeltaTicks() { return 1.0F; }
    default float getRealtimeDeltaTicks() { return 1.0F; }
}
