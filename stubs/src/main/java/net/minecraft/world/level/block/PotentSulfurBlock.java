// Stand-in for Minecraft's PotentSulfurBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class PotentSulfurBlock {
}
