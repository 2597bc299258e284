// Stand-in for Minecraft's SlabBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SlabBlock {
}
