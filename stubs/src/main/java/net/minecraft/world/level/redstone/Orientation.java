// Stand-in for Minecraft's Orientation: only what Sanctuary calls.
package net.minecraft.world.level.redstone;

public class Orientation {
}
