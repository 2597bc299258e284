// Stand-in for Minecraft's WorldlyContainer: only what Sanctuary calls.
package net.minecraft.world;

public interface WorldlyContainer {
}
