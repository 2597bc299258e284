// Stand-in for Minecraft's Rotation: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class Rotation {
}
