// Stand-in for Minecraft's CakeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CakeBlock {
}
