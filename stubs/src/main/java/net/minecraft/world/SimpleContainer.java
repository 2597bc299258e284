// Stand-in for Minecraft's SimpleContainer: only what Sanctuary calls.
package net.minecraft.world;

public class SimpleContainer {
}
