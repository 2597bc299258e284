// Stand-in for Minecraft's Container: only what Sanctuary calls.
package net.minecraft.world;

public interface Container {
}
