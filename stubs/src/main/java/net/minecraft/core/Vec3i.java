// Stand-in for Minecraft's Vec3i: only what Sanctuary calls.
package net.minecraft.core;

public class Vec3i {
}
