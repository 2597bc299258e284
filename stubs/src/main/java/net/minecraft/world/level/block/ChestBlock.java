// Stand-in for Minecraft's ChestBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class ChestBlock {
}
