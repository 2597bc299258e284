// Stand-in for Minecraft's CloudStatus: only what Sanctuary calls.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY;
}
