// Stand-in for Minecraft's Avatar: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Avatar {
}
