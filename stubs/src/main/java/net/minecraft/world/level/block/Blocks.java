// Stand-in for Minecraft's Blocks: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class Blocks {
}
