// Stand-in for Minecraft's Pose: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Pose {
}
