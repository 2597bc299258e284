// Stand-in for Minecraft's Path: only what Sanctuary calls.
package net.minecraft.world.level.pathfinder;

public class Path {
}
