// Stand-in for Minecraft's RandomizableContainer: only what Sanctuary calls.
package net.minecraft.world;

public class RandomizableContainer {
}
