// Stand-in for Minecraft's Vec3: only what Sanctuary calls.
package net.minecraft.world.phys;

public class Vec3 {
}
