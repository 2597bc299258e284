// Stand-in for Minecraft's AABB: only what Sanctuary calls.
package net.minecraft.world.phys;

public class AABB {
}
