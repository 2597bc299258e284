// Stand-in for Minecraft's VineBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class VineBlock {
}
