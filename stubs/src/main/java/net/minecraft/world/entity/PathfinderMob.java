// Stand-in for Minecraft's PathfinderMob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class PathfinderMob {
}
