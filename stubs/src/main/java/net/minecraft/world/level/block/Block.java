// Stand-in for Minecraft's Block: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class Block {
}
