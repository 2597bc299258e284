// Stand-in for Minecraft's DeltaTracker: only what Sanctuary calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() { };
}
